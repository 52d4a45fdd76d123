package lu.fenvorix.nexu.flow.card;

/**
 * The card drivers; name() is the key of the driver in CardApi.
 */
public enum CardType {
	/** NFQES card, through the ID Prime PKCS#11 driver */
	GEMALTO,
	/** eID card, through the eID client's PKCS#11 driver */
	EID
}
