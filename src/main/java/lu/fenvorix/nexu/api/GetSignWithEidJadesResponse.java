package lu.fenvorix.nexu.api;

import java.util.Map;

/**
 * Response of the "verifyIdCard" flow: the JWS in JSON serialization (container, and the same as
 * text in token) over the base64url payload.
 */
public class GetSignWithEidJadesResponse {

	private String status;
	private String message;
	private String originalPayload;
	private String payload;
	private Map<String, Object> container;
	private String token;

	public void setStatus(String status) {
		this.status = status;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setOriginalPayload(String originalPayload) {
		this.originalPayload = originalPayload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	public void setContainer(Map<String, Object> container) {
		this.container = container;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
