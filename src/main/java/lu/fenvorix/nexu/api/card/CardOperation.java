package lu.fenvorix.nexu.api.card;

/**
 * The card management operations of a CardRequest.
 */
public enum CardOperation {
	INFO,
	GENERATE_CSR,
	UPLOAD_CERT,
	LIST_CERT,
	REMOVE_CERT,
	LIST_KEYS,
	GENERATE_KEY,
	GENERATE_AND_STORE_KEY,
	REMOVE_KEY
}
