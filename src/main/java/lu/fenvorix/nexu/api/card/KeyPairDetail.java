package lu.fenvorix.nexu.api.card;

/**
 * A key pair on the card: its position in the listing, slot, token label and both keys.
 */
public class KeyPairDetail {

	private final int index;
	private final Integer slot;
	private final String label;
	private final KeyInfo infoPublic;
	private final KeyInfo infoPrivate;

	public KeyPairDetail(int index, Integer slot, String label, KeyInfo infoPublic, KeyInfo infoPrivate) {
		this.index = index;
		this.slot = slot;
		this.label = label;
		this.infoPublic = infoPublic;
		this.infoPrivate = infoPrivate;
	}

	public KeyInfo getInfoPublic() {
		return infoPublic;
	}
}
