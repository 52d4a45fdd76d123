package lu.fenvorix.nexu.flow.operation;

import java.util.Map;

import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.api.flow.OperationResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports a token that was set up by hand, so that the product can be supported directly later.
 * Parameters: the API and the map of CreateTokenOperation.
 */
public class AdvancedCreationFeedbackOperation extends AbstractCompositeOperation<Void> {

	private static final Logger logger = LoggerFactory.getLogger(AdvancedCreationFeedbackOperation.class);

	private NexuAPI api;
	private Map<TokenOperationResultKey, Object> map;

	@Override
	@SuppressWarnings("unchecked")
	public void setParams(Object... params) {
		api = (NexuAPI) params[0];
		map = (Map<TokenOperationResultKey, Object>) params[1];
	}

	@Override
	public OperationResult<Void> perform() {
		logger.info("Token set up by hand on " + api.getEnvironmentInfo().getOs() + ": product "
				+ map.get(TokenOperationResultKey.SELECTED_PRODUCT) + ", adapter "
				+ map.get(TokenOperationResultKey.SELECTED_PRODUCT_ADAPTER));
		return new OperationResult<>((Void) null);
	}
}
