/*
 * Card adapter that claims smart cards by exact ATR match and opens them through a PKCS#11 library
 * whose path comes from a product database file under the home directory. getDatabase reloads that
 * file on each call, fills in an OS-specific default path when none is stored, and moves one old
 * macOS path to its newer location. Keys can be narrowed by certificate key usage according to the
 * filter's purpose. A systray item opens the configuration dialog and passes it a freshly loaded
 * database. Identity info and digest algorithm queries are not supported and throw.
 */
package lu.fenvorix.nexu.luxtrust;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.KeyUsageBit;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.PasswordInputCallback;
import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import lu.fenvorix.dss.sscd.eid.Purpose;
import lu.fenvorix.nexu.ProductDatabaseLoader;
import lu.fenvorix.nexu.api.AbstractCardProductAdapter;
import lu.fenvorix.nexu.api.CertificateFilter;
import lu.fenvorix.nexu.api.DetectedCard;
import lu.fenvorix.nexu.api.EnvironmentInfo;
import lu.fenvorix.nexu.api.GetIdentityInfoResponse;
import lu.fenvorix.nexu.api.MessageDisplayCallback;
import lu.fenvorix.nexu.api.NexUProAppConfig;
import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.api.OS;
import lu.fenvorix.nexu.api.SystrayMenuItem;
import lu.fenvorix.nexu.api.flow.FutureOperationInvocation;
import lu.fenvorix.nexu.generic.Pkcs11SignatureTokenAdapter;
import lu.fenvorix.nexu.view.core.NonBlockingUIOperation;
import lu.fenvorix.nexu.view.core.UIOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LuxtrustCardAdapter extends AbstractCardProductAdapter {

	private static final Logger logger = LoggerFactory.getLogger(LuxtrustCardAdapter.class.getName());

	private final NexuAPI api;

	public LuxtrustCardAdapter(NexuAPI api) {
		this.api = api;
	}

	@Override
	protected boolean accept(DetectedCard detectedCard) {
		// Matches only when the detected ATR string equals one of five fixed values exactly; any
		// other ATR, or a null one, yields false.
		return "3B7D94000080318065B0831100C883009000".equals(detectedCard.getAtr())	// Luxtrust for rsa digest
				|| "3B7D96000080318065B0830201F383009000".equals(detectedCard.getAtr())	// Ancert for rsa digest algos
				|| "3B8F800180318065B0850300EF120FFF82900073".equals(detectedCard.getAtr()) // Ancert luxtrust for sign
				|| "3B7F96000080318065B085050011120FFF829000".equals(detectedCard.getAtr()) // Ancert DNIe with luxtrust app
				|| "3B88800100883C1F77819500C1".equals(detectedCard.getAtr()); // Luxtrust USB token new form factor
	}

	@Override
	protected String getLabel(NexuAPI api, DetectedCard detectedCard, PasswordInputCallback callback) {
		return detectedCard.getLabel();
	}

	@Override
	protected String getLabel(NexuAPI api, DetectedCard detectedCard, PasswordInputCallback callback,
							  MessageDisplayCallback messageDisplayCallback) {
		return detectedCard.getLabel();
	}

	@Override
	protected boolean supportMessageDisplayCallback(NexuAPI api, DetectedCard detectedCard) {
		// Every accepted card also supports the message display callback.
		return accept(detectedCard);
	}

	@Override
	protected SignatureTokenConnection connect(NexuAPI api, DetectedCard detectedCard,
			PasswordInputCallback passwordInputCallback) {
		// Same as the four-argument connect, but with no message display callback.
		return new Pkcs11SignatureTokenAdapter(getPkcs11LibPath(), passwordInputCallback, detectedCard, null);
	}

	@Override
	protected SignatureTokenConnection connect(NexuAPI api, DetectedCard detectedCard,
			PasswordInputCallback passwordInputCallback, MessageDisplayCallback messageDisplayCallback) {
		return new Pkcs11SignatureTokenAdapter(getPkcs11LibPath(), passwordInputCallback, detectedCard, messageDisplayCallback);
	}

	@Override
	protected boolean canReturnIdentityInfo(DetectedCard detectedCard) {
		return false;
	}

	@Override
	public GetIdentityInfoResponse getIdentityInfo(SignatureTokenConnection token) {
		throw new IllegalStateException("This card adapter cannot return identity information.");
	}

	@Override
	protected boolean supportCertificateFilter(DetectedCard token) {
		return true;
	}

	@Override
	public List<DSSPrivateKeyEntry> getKeys(SignatureTokenConnection token, CertificateFilter certificateFilter) {
		// The filter must not be null, since its purpose is read at once.
		final List<DSSPrivateKeyEntry> keys = token.getKeys();

		final Purpose purpose = certificateFilter.getPurpose();
		// Without a purpose every key from the token is returned unfiltered.
		if (purpose == null) {
			return keys;
		}

		switch (purpose) {
			case SIGNATURE:
				// Signature keys are those whose certificate has the non-repudiation bit;
				// authentication keys need the digital-signature bit.
				return getKeysByKeyUsage(keys, KeyUsageBit.NON_REPUDIATION);
			case AUTHENTICATION:
				return getKeysByKeyUsage(keys, KeyUsageBit.DIGITAL_SIGNATURE);
			default:
				throw new IllegalArgumentException("Unknown purpose: " + purpose);
		}
	}

	/**
	 * Builds a new list and keeps the token's order. A null or empty input gives an empty list,
	 * and a key is kept only when its certificate has the requested usage bit.
	 */
	private List<DSSPrivateKeyEntry> getKeysByKeyUsage(final List<DSSPrivateKeyEntry> keys, final KeyUsageBit keyUsage) {
		List<DSSPrivateKeyEntry> result = new ArrayList<>();

		if ((keys != null) && (!keys.isEmpty())) {
			for (DSSPrivateKeyEntry currentPKE : keys) {
				CertificateToken currentCert = currentPKE.getCertificate();
				if (currentCert.checkKeyUsage(keyUsage)) {
					result.add(currentPKE);
				}

			}
		}

		return result;
	}

	@Override
	protected boolean canReturnSupportedDigestAlgorithms(DetectedCard detectedCard) {
		return false;
	}

	@Override
	protected List<DigestAlgorithm> getSupportedDigestAlgorithms(DetectedCard detectedCard) {
		throw new IllegalStateException("This card adapter cannot return list of supported digest algorithms.");
	}

	@Override
	protected DigestAlgorithm getPreferredDigestAlgorithm(DetectedCard detectedCard) {
		throw new IllegalStateException("This card adapter cannot return list of supported digest algorithms.");
	}

	@Override
	public SystrayMenuItem getExtensionSystrayMenuItem() {
		return new SystrayMenuItem() {
			
			@Override
			public String getLabel() {
				return ResourceBundle.getBundle("bundles/luxtrust").getString("systray.menu.configure.luxtrust");
			}
			
			@Override
			public FutureOperationInvocation<Void> getFutureOperationInvocation() {
				OS os = api.getEnvironmentInfo().getOs();
				// Arguments after the FXML path reach the dialog's init as params[0] to params[3],
				// in this order.
				return UIOperation.getFutureOperationInvocation(
						NonBlockingUIOperation.class,
						((NexUProAppConfig)api.getAppConfig()).getFxmlConfigureLuxtrust(),
						getDatabase(),
						os.getNativeLibraryFileExtensionDescription(),
						os.getNativeLibraryFileExtension(),
						api.getAppConfig().getApplicationName());
			}
		};
	}
	
	private File getPkcs11LibPath() {
		// The stored path is read on each call, so a path saved through the dialog takes effect on
		// the next connect.
		return new File(getDatabase().getPkcs11LibPath());
	}
	
	private LuxTrustDatabase getDatabase() {
		final LuxTrustDatabase database = ProductDatabaseLoader.load(
				LuxTrustDatabase.class,
				new File(api.getAppConfig().getNexuHome(), "luxtrust-database.xml"));
		// A missing path is replaced by the platform default, which throws
		// UnsupportedOperationException on an unsupported OS or architecture.
		if(database.getPkcs11LibPath() == null) {
			database.setPkcs11LibPath(getDefaultPkcs11LibPath());
		} else if("/usr/lib/ClassicClient/libgclib.dylib".equals(database.getPkcs11LibPath())
				&& new File("/usr/local/lib/ClassicClient/libgclib.dylib").exists()) {
			// Upgrade database with values from the old database format
			database.setPkcs11LibPath("/usr/local/lib/ClassicClient/libgclib.dylib");
		}
		return database;
	}

	private String getDefaultPkcs11LibPath() {
		final EnvironmentInfo env = api.getEnvironmentInfo();
		switch(env.getOs()) {
		case MACOSX:
			// On macOS the /usr/local location wins when its file exists; otherwise the /usr/lib
			// path is used even if it is also absent.
			if(!(new File("/usr/local/lib/ClassicClient/libgclib.dylib")).exists()) {
				return "/usr/lib/ClassicClient/libgclib.dylib";
			} else {
				return "/usr/local/lib/ClassicClient/libgclib.dylib";
			}
		case LINUX:
			return "/usr/lib/ClassicClient/libgclib.so";
		case WINDOWS:
			// On Windows the folder follows the JVM architecture: AMD64 uses Program Files, X86
			// uses Program Files (x86).
			switch(env.getArch()) {
			case AMD64:
				return "C:\\Program Files\\Gemalto\\Classic Client\\BIN\\gclib.dll";
			case X86:
				return "C:\\Program Files (x86)\\Gemalto\\Classic Client\\BIN\\gclib.dll";
			default:
				logger.warn("No support for arch " + env.getArch());
				throw new UnsupportedOperationException("No support for arch " + env.getArch());
			}
		default:
			logger.warn("No support for OS " + env.getOs());
			throw new UnsupportedOperationException("No support for OS" + env.getOs());
		}
	}
}
