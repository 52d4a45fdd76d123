/*
 * User preferences extended with a tri-state auto-update setting that is stored under one key. The
 * value is read once in the constructor and cached, and the setter writes both the store and the
 * cache.
 */
package lu.fenvorix.nexu;

public class NexUProUserPreferences extends UserPreferences {

	private static final String AUTO_UPDATE_ENABLED = "fenvorix.nexu.autoUpdateEnabled";

	private Boolean autoUpdateEnabled;

	public NexUProUserPreferences(String applicationName) {
		super(applicationName);

		String autoUpdateEnabledStr = prefs.get(AUTO_UPDATE_ENABLED, null);
		// Boolean.valueOf gives true only for the text "true", ignoring case. Any other stored
		// text becomes false, and an absent key stays null.
		autoUpdateEnabled = autoUpdateEnabledStr != null ? Boolean.valueOf(autoUpdateEnabledStr) : null;
	}

	public void setAutoUpdateEnabled(Boolean autoUpdateEnabled) {
		if (autoUpdateEnabled != null) {
			prefs.putBoolean(AUTO_UPDATE_ENABLED, autoUpdateEnabled);
		} else {
			// Removing the key instead of storing false keeps "no choice" distinct from "disabled"
			// the next time this class reads it.
			prefs.remove(AUTO_UPDATE_ENABLED);
		}
		this.autoUpdateEnabled = autoUpdateEnabled;
	}

	public Boolean isAutoUpdateEnabled() {
		return autoUpdateEnabled;
	}

	@Override
	public void clear() {
		super.clear();
		// Resetting the cached field makes isAutoUpdateEnabled report no choice after clearing.
		this.autoUpdateEnabled = null;
	}
}
