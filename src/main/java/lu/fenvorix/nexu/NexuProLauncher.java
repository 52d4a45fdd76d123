/*
 * Entry point for the pro edition. It prepares AWT and the Bouncy Castle security provider, then
 * hands the arguments to the inherited launch sequence. Before launch, it picks a platform
 * extension for the detected operating system and runs it; for other systems it only logs. It also
 * names NexUProApp as the application class and supplies a NexUProAppConfig backed by a new
 * ConfigurationManager.
 */
package lu.fenvorix.nexu;

import java.awt.Toolkit;
import java.security.Security;

import javafx.application.Application;

import lu.fenvorix.nexu.api.EnvironmentInfo;
import lu.fenvorix.nexu.api.NexUProAppConfig;
import lu.fenvorix.nexu.api.OS;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NexuProLauncher extends NexuLauncher {

	private static final Logger LOGGER = LoggerFactory.getLogger(NexuProLauncher.class);

	public static void main(String[] args) throws Exception {
		// force AWT Toolkit to load
		Toolkit.getDefaultToolkit();
		// The provider is appended to the JCE provider list before launch, so security lookups
		// made later in the run can find it.
		Security.addProvider(new BouncyCastleProvider());
		
		NexuProLauncher launcher = new NexuProLauncher();
		// Launch application
		launcher.launch(args);
	}
	
	@Override
	protected void beforeLaunch(){
		// The operating system is derived from the JVM system properties instead of being passed
		// in.
		final OS os = EnvironmentInfo.buildFromSystemProperties(System.getProperties()).getOs();
		try {
			switch (os) {
			case MACOSX:
				// The class is loaded by name, so it is only loaded and instantiated on the
				// matching system. asSubclass throws ClassCastException if the class does not
				// implement the extension interface.
				final Class<? extends NexuProLauncherPlatformExtension> macExtensionClass = Class.forName("lu.fenvorix.nexu.NexuProLauncherMacExtension").asSubclass(NexuProLauncherPlatformExtension.class);
				final NexuProLauncherPlatformExtension macExtension = macExtensionClass.newInstance();
				macExtension.launchExtension();
				break;
			case WINDOWS:
				final Class<? extends NexuProLauncherPlatformExtension> winExtensionClass = Class.forName("lu.fenvorix.nexu.NexuProLauncherWin32Extension").asSubclass(NexuProLauncherPlatformExtension.class);
				final NexuProLauncherPlatformExtension winExtension = winExtensionClass.newInstance();
				winExtension.launchExtension();
				break;
			default:
				// Systems other than macOS and Windows get no extension, and only a debug line is
				// written.
				LOGGER.debug("No extension for " + os);
			}
		} catch (InstantiationException e) {
			// All three reflective failures are rethrown unchecked, so they propagate out of
			// beforeLaunch.
			throw new IllegalStateException(e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}		
	}

	@Override
	protected Class<? extends Application> getApplicationClass() {
		return NexUProApp.class;
	}

	@Override
	protected NexUProAppConfig createAppConfig() {
		return new NexUProAppConfig(new ConfigurationManager());
	}
}
