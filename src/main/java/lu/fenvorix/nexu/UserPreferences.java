package lu.fenvorix.nexu;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * The user's stored choices for this application, kept in the Java preferences.
 */
public class UserPreferences {

	protected final Preferences prefs;

	public UserPreferences(String applicationName) {
		prefs = Preferences.userNodeForPackage(UserPreferences.class).node(applicationName);
	}

	/**
	 * Forgets every stored choice.
	 */
	public void clear() {
		try {
			prefs.clear();
		} catch (BackingStoreException e) {
			throw new NexuException(e);
		}
	}
}
