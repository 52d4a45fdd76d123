package lu.fenvorix.nexu.flow.operation;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.util.List;

import lu.fenvorix.nexu.api.CertificateFilter;
import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.api.Product;
import lu.fenvorix.nexu.api.ProductAdapter;
import lu.fenvorix.nexu.api.flow.OperationResult;
import lu.fenvorix.nexu.view.core.UIOperation;

/**
 * The key to use: the only one, or the one the user picks. The adapter filters the keys when it
 * supports the filter. Parameters: the token, the API, the product, its adapter and a
 * certificate filter or null.
 */
public class SelectPrivateKeyOperation extends AbstractCompositeOperation<DSSPrivateKeyEntry> {

	private SignatureTokenConnection token;
	private NexuAPI api;
	private Product product;
	private ProductAdapter productAdapter;
	private CertificateFilter certificateFilter;

	@Override
	public void setParams(Object... params) {
		token = (SignatureTokenConnection) params[0];
		api = (NexuAPI) params[1];
		product = (Product) params[2];
		productAdapter = (ProductAdapter) params[3];
		certificateFilter = (CertificateFilter) params[4];
	}

	@Override
	@SuppressWarnings("unchecked")
	public OperationResult<DSSPrivateKeyEntry> perform() {
		final List<DSSPrivateKeyEntry> keys = certificateFilter != null && productAdapter.supportCertificateFilter(product)
				? productAdapter.getKeys(token, certificateFilter) : token.getKeys();
		if (keys.isEmpty()) {
			return new OperationResult<>(CoreOperationStatus.NO_KEY);
		}
		if (keys.size() == 1) {
			return new OperationResult<>(keys.get(0));
		}
		return getOperationFactory().getOperation(UIOperation.class, "/fxml/key-selection.fxml",
				new Object[] { api.getAppConfig().getApplicationName(), keys }).perform();
	}
}
