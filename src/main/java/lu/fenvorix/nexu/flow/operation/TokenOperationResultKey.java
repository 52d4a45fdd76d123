package lu.fenvorix.nexu.flow.operation;

/**
 * Keys of the map that CreateTokenOperation returns.
 */
public enum TokenOperationResultKey {
	TOKEN_ID,
	SELECTED_PRODUCT,
	SELECTED_PRODUCT_ADAPTER,
	/** Boolean: whether the token was set up by hand rather than by a product adapter */
	ADVANCED_CREATION
}
