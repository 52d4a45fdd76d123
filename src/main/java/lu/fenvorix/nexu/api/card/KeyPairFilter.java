package lu.fenvorix.nexu.api.card;

/**
 * Selects key pairs by label and CKA_ID; a null part matches any.
 */
public class KeyPairFilter {

	private String label;
	private byte[] id;

	public String getLabel() {
		return label;
	}

	public byte[] getId() {
		return id;
	}
}
