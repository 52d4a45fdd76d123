/*
 * macOS extension that registers a helper application as a login item, but only when a system
 * property marks the run as a released version. A second system property gives the helper's
 * identifier; when it is missing, or the registration call reports failure, a warning is logged
 * and start-up goes on.
 */
package lu.fenvorix.nexu;

import lu.fenvorix.jna.mac.bindings.ServiceManagementUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NexuProLauncherMacExtension implements NexuProLauncherPlatformExtension {

	private static final Logger LOGGER = LoggerFactory.getLogger(NexuProLauncherMacExtension.class);

	private static final String RELEASED_VERSION_SYSTEM_PROP_NAME = "nexu.pro.released.version";
	private static final String MAC_APP_HELPER_IDENTIFIER_SYSTEM_PROP_NAME = "nexu.pro.mac.app.helper.identifier";

	@Override
	public void launchExtension() {
		/*
		 * Register NexU PRO Mac App Helper as login item.
		 * Do this only for the released version.
		 */ 
		if (Boolean.getBoolean(RELEASED_VERSION_SYSTEM_PROP_NAME)) {
			// Boolean.getBoolean above is true only when the property holds "true", ignoring case.
			final String macAppHelperIdentifier = System.getProperty(MAC_APP_HELPER_IDENTIFIER_SYSTEM_PROP_NAME);
			if (macAppHelperIdentifier == null) {
				LOGGER.warn("No Mac App helper identifier defined.");
			} else {
				// A false return means registration failed; this is only logged and is not thrown.
				if (!ServiceManagementUtil.SMLoginItemSetEnabled(macAppHelperIdentifier, true)) {
					LOGGER.warn("Cannot setup " + macAppHelperIdentifier + " as login item!");
				}
			}
		} else {
			LOGGER.debug("Not released version.");
		}
	}
}
