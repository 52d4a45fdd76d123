package lu.fenvorix.nexu.view.data;

/**
 * A key pair to create: size in bits, label, and CKA_ID and public exponent in hex.
 */
public class KeySpecs {

	private final int size;
	private final String label;
	private final String id;
	private final String exponent;

	public KeySpecs(int size, String label, String id, String exponent) {
		this.size = size;
		this.label = label;
		this.id = id;
		this.exponent = exponent;
	}

	public int getSize() {
		return size;
	}

	public String getLabel() {
		return label;
	}

	public String getId() {
		return id;
	}

	/**
	 * Empty for the default exponent.
	 */
	public String getExponent() {
		return exponent;
	}
}
