/*
 * Immutable row of the card screens' key list: five strings fixed by the constructor, with
 * toString building the text shown for the row.
 */
package lu.fenvorix.nexu.view.data;

/**
 * A key pair in the key list of the card screens.
 */
public class KeyItem {

	private final String id;
	private final String label;
	private final String size;
	private final String cipher;
	private final String details;

	public KeyItem(String id, String label, String size, String cipher, String details) {
		this.id = id;
		this.label = label;
		this.size = size;
		this.cipher = cipher;
		this.details = details;
	}

	/**
	 * CKA_ID in hex.
	 */
	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public String getSize() {
		return size;
	}

	public String getCipher() {
		return cipher;
	}

	public String getDetails() {
		return details;
	}

	@Override
	public String toString() {
		// With label "Sign", cipher "RSA" and size "2048" this gives "Sign (RSA 2048)"; a null
		// part prints as "null".
		return label + " (" + cipher + " " + size + ")";
	}
}
