package lu.fenvorix.nexu.api;

/**
 * <p>Callback to display messages from the plug-ins to the user.</p>
 * 
 *
 */
public interface MessageDisplayCallback {
	
	/**
	 * <p>List of the possible messages that can be displayed to the user.</p>
	 *
	 */
	enum Message {
		INPUT_PINPAD,
		PIN_LOCKED,
		CARD_NOT_AVAILABLE,
		CARD_NOT_EID
	}

	/**
	 * Callers choose one of the fixed constants above; no free-text message is passed.
	 */
	void display(Message message);
	void dispose();
	
}
