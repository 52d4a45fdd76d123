/*
 * Works out on Windows whether the application runs from a per-machine or a per-user install by
 * checking where the working directory is.
 */
package lu.fenvorix.nexu;

import com.sun.jna.platform.win32.Shell32Util;
import com.sun.jna.platform.win32.ShlObj;

import lu.fenvorix.nexu.api.IInstallationTypeFinder;
import lu.fenvorix.nexu.api.InstallationType;
import lu.fenvorix.nexu.api.OS;

public class InstallationTypeFinder implements IInstallationTypeFinder {

	@Override
	public InstallationType findInstallationType(OS os) {
		// Other systems get null instead of an installation type, so callers must handle null.
		if(!os.equals(OS.WINDOWS)) {
			return null;
		}
		
		// A working directory under either Program Files folder counts as per machine. Any other
		// location, such as a user profile folder, counts as per user.
		if((! System.getProperty("user.dir").startsWith(Shell32Util.getFolderPath(ShlObj.CSIDL_PROGRAM_FILES)))
				&& (! System.getProperty("user.dir").startsWith(Shell32Util.getFolderPath(ShlObj.CSIDL_PROGRAM_FILESX86)))) {
			return InstallationType.PER_USER;
		} else {
			return InstallationType.PER_MACHINE;
		}
	}

}
