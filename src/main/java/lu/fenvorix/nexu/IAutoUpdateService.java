/*
 * Contract for detecting a newer version, then downloading and running its installer.
 */
package lu.fenvorix.nexu;

import java.io.IOException;

public interface IAutoUpdateService {
	boolean isNewerVersionAvailable() throws IOException;
	boolean downloadAndRunInstaller() throws IOException;
}
