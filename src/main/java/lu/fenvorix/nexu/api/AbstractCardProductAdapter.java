/*
 * Narrows the ProductAdapter methods that take a Product to DetectedCard. accept filters by type,
 * and the other final methods cast and delegate to protected abstract counterparts that subclasses
 * implement. The casts rely on callers passing only products this adapter accepted; any other
 * Product makes them throw ClassCastException. Subclasses also declare, per card, the labels,
 * identity info, certificate filtering and digest algorithm support.
 */
package lu.fenvorix.nexu.api;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.token.PasswordInputCallback;
import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.util.List;

/**
 * Base of the adapters that serve detected cards; products that are no card are not accepted.
 */
public abstract class AbstractCardProductAdapter implements ProductAdapter {

	@Override
	public final boolean accept(Product product) {
		// A product that is not a card, and null, give false without reaching the subclass.
		return product instanceof DetectedCard && accept((DetectedCard) product);
	}

	@Override
	public final boolean supportMessageDisplayCallback(NexuAPI api, Product product) {
		// Unchecked cast: accept must have returned true for this product first.
		return supportMessageDisplayCallback(api, (DetectedCard) product);
	}

	@Override
	public final SignatureTokenConnection connect(NexuAPI api, Product product, PasswordInputCallback callback) {
		return connect(api, (DetectedCard) product, callback);
	}

	@Override
	public final SignatureTokenConnection connect(NexuAPI api, Product product, PasswordInputCallback callback,
			MessageDisplayCallback messageDisplayCallback) {
		return connect(api, (DetectedCard) product, callback, messageDisplayCallback);
	}

	@Override
	public final boolean supportCertificateFilter(Product product) {
		return supportCertificateFilter((DetectedCard) product);
	}

	protected abstract boolean accept(DetectedCard detectedCard);

	/**
	 * getLabel and connect come in two variants, with and without a MessageDisplayCallback; each
	 * final connect bridge calls the variant with the same parameters.
	 */
	protected abstract String getLabel(NexuAPI api, DetectedCard detectedCard, PasswordInputCallback callback);

	protected abstract String getLabel(NexuAPI api, DetectedCard detectedCard, PasswordInputCallback callback,
			MessageDisplayCallback messageDisplayCallback);

	protected abstract boolean supportMessageDisplayCallback(NexuAPI api, DetectedCard detectedCard);

	protected abstract SignatureTokenConnection connect(NexuAPI api, DetectedCard detectedCard,
			PasswordInputCallback callback);

	protected abstract SignatureTokenConnection connect(NexuAPI api, DetectedCard detectedCard,
			PasswordInputCallback callback, MessageDisplayCallback messageDisplayCallback);

	protected abstract boolean canReturnIdentityInfo(DetectedCard detectedCard);

	public abstract GetIdentityInfoResponse getIdentityInfo(SignatureTokenConnection token);

	protected abstract boolean supportCertificateFilter(DetectedCard detectedCard);

	protected abstract boolean canReturnSupportedDigestAlgorithms(DetectedCard detectedCard);

	protected abstract List<DigestAlgorithm> getSupportedDigestAlgorithms(DetectedCard detectedCard);

	protected abstract DigestAlgorithm getPreferredDigestAlgorithm(DetectedCard detectedCard);
}
