/*
 * Binds the Windows Crypt32 library through JNA so that a certificate context property can be set
 * from a data blob rather than from key provider info.
 */
package sk.evvivan.nexu.win32;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinCrypt;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * Crypt32 library, uses stdcall convention.
 */
public interface MyCrypt32_Friendly extends StdCallLibrary {

	/**
	 * The library is loaded once, when the interface is first initialized, and every call goes
	 * through this shared instance.
	 */
	MyCrypt32_Friendly INSTANCE = Native.load("Crypt32", MyCrypt32_Friendly.class, W32APIOptions.DEFAULT_OPTIONS);

	/**
	 * Returns true on success and false on failure.
	 */
	boolean CertSetCertificateContextProperty(WinCrypt.CERT_CONTEXT pCertContext, int dwPropId, int dwFlags,
			CRYPT_DATA_BLOB pvData);
}
