/*
 * Describes one key with identity fields fixed at construction and a details object set afterwards
 * to match the requested detail level. asMap gathers everything into a string-keyed map.
 */
package lu.fenvorix.nexu.api.card;

import java.util.HashMap;
import java.util.Map;

/**
 * One key of a key pair on the card; details hold what the requested detail level reports.
 */
public class KeyInfo {

	private final String type;
	private final long handle;
	private final String label;
	private final String id;
	private final Integer size;
	private final String cipher;
	private final byte[] idBytes;
	private Object details;

	public KeyInfo(String type, long handle, String label, String id, Integer size, String cipher, byte[] idBytes) {
		this.type = type;
		this.handle = handle;
		this.label = label;
		this.id = id;
		this.size = size;
		this.cipher = cipher;
		this.idBytes = idBytes;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * CKA_ID in hex.
	 */
	public String getId() {
		return id;
	}

	public Integer getSize() {
		return size;
	}

	public String getCipher() {
		return cipher;
	}

	/**
	 * The details as text.
	 */
	public String getDetails() {
		// Returns the toString form of whatever object was set, such as a map or a list. Unset
		// details give null rather than the text "null".
		return details == null ? null : details.toString();
	}

	public void setDetails(Object details) {
		this.details = details;
	}

	public Map<String, Object> asMap() {
		final Map<String, Object> map = new HashMap<>();
		map.put("type", type);
		map.put("handle", handle);
		map.put("label", label);
		map.put("id", id);
		map.put("size", size);
		map.put("cipher", cipher);
		// The raw id bytes are stored beside the hex id. Details go in as the object itself, not
		// as the text that getDetails returns.
		map.put("idBytes", idBytes);
		map.put("details", details);
		return map;
	}
}
