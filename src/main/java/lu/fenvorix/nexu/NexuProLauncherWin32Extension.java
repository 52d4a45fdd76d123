/*
 * Windows extension that starts the Win32 message pump on a background thread when the launcher's
 * configuration enables it.
 */
package lu.fenvorix.nexu;

import lu.fenvorix.nexu.api.NexUProAppConfig;

/**
 * <p>Win32 specific information</p>
 * 
 */
public class NexuProLauncherWin32Extension implements NexuProLauncherPlatformExtension {
	@Override
	public void launchExtension() {
		if (((NexUProAppConfig)NexuProLauncher.getConfig()).isEnableWindowsMessagePump()) {
			final Thread win32MessagePumpThread = new Thread(new Win32MessagePump());
			// A daemon thread does not keep the JVM alive when other threads finish.
			win32MessagePumpThread.setDaemon(true);
			win32MessagePumpThread.start();
		}		
	}
}
