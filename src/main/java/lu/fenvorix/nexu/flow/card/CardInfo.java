/*
 * Immutable value: every field is final and is set once by the constructor.
 */
package lu.fenvorix.nexu.flow.card;

/**
 * A card as its PKCS#11 token describes it.
 */
public class CardInfo {

	private final String manufacturer;
	private final String model;
	private final String serialNumber;
	/**
	 * Boxed Long, so the constructor accepts null for either PIN length bound.
	 */
	private final Long pinLengthMin;
	private final Long pinLengthMax;
	private final CardType cardType;
	/**
	 * label, slotIndex and details have no getter and appear only in toString.
	 */
	private final String label;
	private final int slotIndex;
	private final CardDetail details;

	public CardInfo(String manufacturer, String model, String serialNumber, Long pinLengthMin, Long pinLengthMax,
			CardType cardType, String label, int slotIndex, CardDetail details) {
		this.manufacturer = manufacturer;
		this.model = model;
		this.serialNumber = serialNumber;
		this.pinLengthMin = pinLengthMin;
		this.pinLengthMax = pinLengthMax;
		this.cardType = cardType;
		this.label = label;
		this.slotIndex = slotIndex;
		this.details = details;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getModel() {
		return model;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public Long getPinLengthMin() {
		return pinLengthMin;
	}

	public Long getPinLengthMax() {
		return pinLengthMax;
	}

	public CardType getCardType() {
		return cardType;
	}

	@Override
	public String toString() {
		// details is printed through CardDetail.toString, nested inside this text; if details is
		// null, the text shows "null".
		return "CardInfo{" + manufacturer + " " + model + " " + serialNumber + ", type=" + cardType + ", label=" + label
				+ ", slot=" + slotIndex + ", " + details + "}";
	}
}
