package lu.fenvorix.nexu.api.card;

import lu.fenvorix.nexu.api.NexuRequest;

/**
 * Request of the "cardrequest" flow: the operation and what it works on.
 */
public class CardRequest extends NexuRequest {

	private CardOperation operation;
	private String details;
	private KeyPairSpec keyspec;
	private KeyPairFilter filter;
	private CertFilter cert;
	/** DER or PEM, one certificate or a chain starting with the user's */
	private byte[] certificate;
	private UserData userData;
	private String userSubject;

	public CardOperation getOperation() {
		return operation;
	}

	public String getDetails() {
		return details;
	}

	public KeyPairSpec getKeyspec() {
		return keyspec;
	}

	public KeyPairFilter getFilter() {
		return filter;
	}

	public CertFilter getCert() {
		return cert;
	}

	public byte[] getCertificate() {
		return certificate;
	}

	public UserData getUserData() {
		return userData;
	}

	public String getUserSubject() {
		return userSubject;
	}
}
