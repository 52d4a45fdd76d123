package lu.fenvorix.nexu.api;

public interface NexuProAPI extends NexuAPI {

	/**
	 * Looks for a newer version in the background and offers to install it.
	 */
	void checkForUpdate();
}
