package lu.fenvorix.nexu.api.card;

/**
 * How much of a key is reported: its attributes, the whole object, the attribute list as text, or
 * nothing.
 */
public enum Details {
	ATTRIBUTES,
	DETAILED,
	BRIEF,
	NONE
}
