package lu.fenvorix.nexu.api.plugin;

/**
 * A message a plugin reports from its initialization; the program logs it.
 */
public class InitializationMessage {

	private final String message;

	public InitializationMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return message;
	}
}
