package lu.fenvorix.nexu.api;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.model.ToBeSigned;

/**
 * Request of the "signature" flow: the token and key of a certificate response, and the data.
 */
public class SignatureRequest extends NexuRequest {

	private TokenId tokenId;
	private String keyId;
	private ToBeSigned toBeSigned;
	private DigestAlgorithm digestAlgorithm;

	public TokenId getTokenId() {
		return tokenId;
	}

	public String getKeyId() {
		return keyId;
	}

	public ToBeSigned getToBeSigned() {
		return toBeSigned;
	}

	public DigestAlgorithm getDigestAlgorithm() {
		return digestAlgorithm;
	}
}
