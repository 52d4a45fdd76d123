package lu.fenvorix.nexu.api;

/**
 * Request of the "verifyIdCard" flow: the card signs transactionId + "+" + challenge.
 */
public class GetVerifyWithEidRequest extends NexuRequest {

	private String transactionId;
	private String challenge;

	public String getTransactionId() {
		return transactionId;
	}

	public String getChallenge() {
		return challenge;
	}

	@Override
	public String toString() {
		return "GetVerifyWithEidRequest{transactionId='" + transactionId + "', challenge='" + challenge + "'}";
	}
}
