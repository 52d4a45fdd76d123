package sk.evvivan.nexu.win32;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinCrypt;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * Crypt32 library, uses stdcall convention.
 */
public interface MyCrypt32 extends StdCallLibrary {

	MyCrypt32 INSTANCE = Native.load("Crypt32", MyCrypt32.class, W32APIOptions.DEFAULT_OPTIONS);

	/**
	 * pvData is typed as CRYPT_KEY_PROV_INFO, so dwPropId must name a property whose data is that
	 * structure.
	 */
	boolean CertSetCertificateContextProperty(WinCrypt.CERT_CONTEXT pCertContext, int dwPropId, int dwFlags,
			WinCrypt.CRYPT_KEY_PROV_INFO pvData);
	
	/**
	 * Returns null on failure, and cbCertEncoded must not exceed the length of pbCertEncoded.
	 */
	WinCrypt.CERT_CONTEXT.ByReference CertCreateCertificateContext(int dwCertEncodingType, byte[] pbCertEncoded, int cbCertEncoded);
	
	/**
	 * The CertAddCertificateContextToStore function creates a duplicate of the
	 * certificate context and adds the copy to the specified store. Returns
	 * true on success, false otherwise
	 *
	 * @param hCertStore
	 * @param pCertContext
	 * @param dwAddDisposition
	 * @param ppStoreContext
	 * @return Returns true on success, false otherwise
	 */
	boolean CertAddCertificateContextToStore(Pointer hCertStore, WinCrypt.CERT_CONTEXT pCertContext,
			int dwAddDisposition, WinCrypt.CERT_CONTEXT.ByReference ppStoreContext);
}
