package lu.fenvorix.nexu.view.data;

import java.util.List;

import javafx.util.Pair;

/**
 * A certificate in the certificate list of the card screens.
 */
public class CertItem {

	private final String id;
	private final String label;
	private final String type;
	private final boolean valid;
	private final List<Pair<String, String>> info;

	public CertItem(String id, String label, String type, boolean valid, List<Pair<String, String>> info) {
		this.id = id;
		this.label = label;
		this.type = type;
		this.valid = valid;
		this.info = info;
	}

	/**
	 * An item whose validity was not checked; its details are read when shown.
	 */
	public CertItem(String id, String label, String type, List<Pair<String, String>> info) {
		this(id, label, type, true, info);
	}

	/**
	 * CKA_ID in hex, or the serial number in hex.
	 */
	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public String getType() {
		return type;
	}

	public boolean isValid() {
		return valid;
	}

	/**
	 * Label and value rows of the certificate details, or null.
	 */
	public List<Pair<String, String>> getInfo() {
		return info;
	}

	@Override
	public String toString() {
		return label;
	}
}
