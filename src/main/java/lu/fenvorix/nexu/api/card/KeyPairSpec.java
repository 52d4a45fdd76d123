package lu.fenvorix.nexu.api.card;

/**
 * Label, CKA_ID and size of a key pair to create or use; null parts take the defaults.
 */
public class KeyPairSpec {

	private String label;
	private byte[] id;
	private Integer keysize;

	public String getLabel() {
		return label;
	}

	public byte[] getId() {
		return id;
	}

	public Integer getKeysize() {
		return keysize;
	}
}
