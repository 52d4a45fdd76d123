package lu.fenvorix.nexu.api.card;

/**
 * Selects certificates by label and CKA_ID; a null part matches any.
 */
public class CertFilter {

	private String label;
	private byte[] id;

	public String getLabel() {
		return label;
	}

	public byte[] getId() {
		return id;
	}
}
