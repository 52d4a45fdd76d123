package lu.fenvorix.nexu.flow.operation;

import lu.fenvorix.nexu.api.flow.OperationStatus;

public enum CoreOperationStatus implements OperationStatus {
	/** No card in any reader */
	CARD_NOT_AVAILABLE,
	/** The card is not one of the eID cards */
	CARD_NOT_EID,
	/** No product adapter serves the card */
	UNSUPPORTED_PRODUCT,
	/** No open token connection has the requested id */
	NO_TOKEN,
	/** The token has no key, or none with the requested id */
	NO_KEY,
	/** An update is being installed, so new requests are refused */
	UPDATE_IN_PROGRESS
}
