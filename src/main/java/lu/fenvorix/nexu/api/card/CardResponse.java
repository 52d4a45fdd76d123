package lu.fenvorix.nexu.api.card;

import java.util.Map;

/**
 * Response of the "cardrequest" flow: the operation's result map, or the DER of a CSR.
 */
public class CardResponse {

	private final Map<String, Object> result;
	private final byte[] csr;

	public CardResponse(Map<String, Object> result) {
		this.result = result;
		this.csr = null;
	}

	public CardResponse(byte[] csr) {
		this.result = null;
		this.csr = csr;
	}

	public Map<String, Object> getResult() {
		return result;
	}

	public byte[] getCsr() {
		return csr;
	}
}
