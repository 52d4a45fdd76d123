/*
 * Immutable value holding a card's version strings and its PKCS#11 token and slot numbers. It has
 * no getters, so these values appear only through toString, which CardInfo's own text includes.
 */
package lu.fenvorix.nexu.flow.card;

/**
 * Hardware and firmware versions, token and slot of a card.
 */
public class CardDetail {

	private final String hardwareVersion;
	private final String firmwareVersion;
	private final long tokenId;
	private final long slotId;

	public CardDetail(String hardwareVersion, String firmwareVersion, long tokenId, long slotId) {
		this.hardwareVersion = hardwareVersion;
		this.firmwareVersion = firmwareVersion;
		this.tokenId = tokenId;
		this.slotId = slotId;
	}

	@Override
	public String toString() {
		return "CardDetail{hardwareVersion=" + hardwareVersion + ", firmwareVersion=" + firmwareVersion + ", tokenId="
				+ tokenId + ", slotId=" + slotId + "}";
	}
}
