package lu.fenvorix.nexu.api;

/**
 * Base of the REST requests. The secure REST plugin requires a nonce and a seal (see
 * lu.fenvorix.nexu.seal.NexuRequestSeal).
 */
public class NexuRequest {

	private String nonce;
	private String requestSeal;

	public String getNonce() {
		return nonce;
	}

	public String getRequestSeal() {
		return requestSeal;
	}
}
