/*
 * Extends the base configuration with settings that the constructor reads once from
 * ConfigurationManager: auto-update switch and URLs, preference editing, the Windows message pump,
 * the secure REST nonce cache size, and the FXML resources of the dialogs. All values are final
 * and reachable only through getters, so a configuration change needs a new instance.
 */
package lu.fenvorix.nexu.api;

import lu.fenvorix.nexu.ConfigurationManager;

/**
 * The configuration with the auto-update, preferences, secure REST and dialog settings.
 */
public class NexUProAppConfig extends AppConfig {

	private final boolean autoUpdateEnabled;
	private final boolean userPreferencesEditable;
	private final boolean enableWindowsMessagePump;
	private final int signatureRequestValidatorNoncesCacheMaxSize;
	private final String fxmlMessage;
	private final String fxmlConfirmation;
	private final String fxmlProPreferences;
	private final String fxmlAutoUpdateDownload;
	private final String fxmlConfigureLuxtrust;
	private final String autoUpdateCheckLastVersionUrl;
	private final String autoUpdateDownloadUrl;

	public NexUProAppConfig(ConfigurationManager configuration) {
		super(configuration);
		// Boolean.parseBoolean yields true only for "true" in any case, so a missing or misspelt
		// property turns the feature off instead of failing.
		autoUpdateEnabled = Boolean.parseBoolean(configuration.getProperty("auto.update.enabled"));
		userPreferencesEditable = Boolean.parseBoolean(configuration.getProperty("user.preferences.editable"));
		enableWindowsMessagePump = Boolean.parseBoolean(configuration.getProperty("windows.message.pump.enabled"));
		// Unlike the flags, the cache size has no fallback. A missing or non-numeric value makes
		// Integer.parseInt throw NumberFormatException, and the whole constructor fails.
		signatureRequestValidatorNoncesCacheMaxSize = Integer.parseInt(configuration.getProperty("secure.rest.nonces.cache.size"));
		// The FXML names and URLs are kept exactly as getProperty returns them, with no check or
		// default.
		fxmlMessage = configuration.getProperty("fxml.message");
		fxmlConfirmation = configuration.getProperty("fxml.confirmation");
		fxmlProPreferences = configuration.getProperty("fxml.preferences");
		fxmlAutoUpdateDownload = configuration.getProperty("fxml.auto.update.download");
		fxmlConfigureLuxtrust = configuration.getProperty("fxml.configure.luxtrust");
		autoUpdateCheckLastVersionUrl = configuration.getProperty("auto.update.last.version.url");
		autoUpdateDownloadUrl = configuration.getProperty("auto.update.download.url");
	}

	public boolean isAutoUpdateEnabled() {
		return autoUpdateEnabled;
	}

	public boolean isUserPreferencesEditable() {
		return userPreferencesEditable;
	}

	public boolean isEnableWindowsMessagePump() {
		return enableWindowsMessagePump;
	}

	public int getSignatureRequestValidatorNoncesCacheMaxSize() {
		return signatureRequestValidatorNoncesCacheMaxSize;
	}

	public String getFxmlMessage() {
		return fxmlMessage;
	}

	public String getFxmlConfirmation() {
		return fxmlConfirmation;
	}

	public String getFxmlProPreferences() {
		return fxmlProPreferences;
	}

	public String getFxmlAutoUpdateDownload() {
		return fxmlAutoUpdateDownload;
	}

	public String getFxmlConfigureLuxtrust() {
		return fxmlConfigureLuxtrust;
	}

	public String getAutoUpdateCheckLastVersionUrl() {
		return autoUpdateCheckLastVersionUrl;
	}

	public String getAutoUpdateDownloadUrl() {
		return autoUpdateDownloadUrl;
	}
}
