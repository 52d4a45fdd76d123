/*
 * Loads native PKCS#11 driver libraries into modules that CardApi keeps by name, picks a token
 * from a module's slots, and runs key, certificate, card-listing and CSR work on that token. Most
 * public entry points take a CardType, fetch that module by its enum name, choose a token with a
 * selectActiveToken overload, and then call a lookup or write helper. Each helper opens its own
 * read-only or read/write session and ends it through closeSession. Object handles belong to the
 * session that found them, so deleting and signing code looks objects up again in its own session.
 * Results return as maps keyed by the KEY_ constants or as CardInfo lists, and most failures are
 * wrapped in NexuException.
 */
package lu.fenvorix.nexu.flow.card;

import iaik.pkcs.pkcs11.Info;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.Certificate;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.PKCS11Object;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import javax.security.auth.x500.X500Principal;

import lu.fenvorix.nexu.InternalAPI;
import lu.fenvorix.nexu.NexuException;
import lu.fenvorix.nexu.api.AppConfig;
import lu.fenvorix.nexu.api.Arch;
import lu.fenvorix.nexu.api.EidApi;
import lu.fenvorix.nexu.api.EnvironmentInfo;
import lu.fenvorix.nexu.api.OS;
import lu.fenvorix.nexu.api.card.CardRequest;
import lu.fenvorix.nexu.api.card.CertDetail;
import lu.fenvorix.nexu.api.card.CertFilter;
import lu.fenvorix.nexu.api.card.Details;
import lu.fenvorix.nexu.api.card.KeyInfo;
import lu.fenvorix.nexu.api.card.KeyPairDetail;
import lu.fenvorix.nexu.api.card.KeyPairFilter;
import lu.fenvorix.nexu.api.card.KeyPairSpec;
import lu.fenvorix.nexu.api.card.UserData;
import lu.fenvorix.nexu.flow.StageHelper;

import org.apache.commons.lang.StringUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for PKCS#11 card work: loading the drivers, picking a token, listing and removing
 * keys and certificates, generating keys, uploading certificates and building CSRs. Every session
 * these helpers open is closed before they return.
 */
public class CardOperations {

	public static final Logger logger = LoggerFactory.getLogger(CardOperations.class);

	/**
	 * Detail level that printKeysInfo and generateKeys use when the caller passes null details.
	 */
	public static final Details DEFAULT_KEYS_DETAIL = Details.ATTRIBUTES;

	/**
	 * SLF4J log templates shared by the listing and removal methods; each {} is filled with the
	 * next argument given to the logger call.
	 */
	public static final String MSG_MODULE = "Module {}";

	public static final String MSG_SLOT_ID_LABEL = "slot ID: {} label: {}";

	public static final String MSG_TOKEN = "token {}";

	public static final String MSG_SESSION = "session: {}";
	
	public static final String NFQES_ATR = "3B7F96000080318065B0855956FB120FFE829000";

	/**
	 * Object identifier written as the signature algorithm of each CSR built here.
	 * getSignedRequest hashes with SHA-256 so that the signature matches this identifier.
	 */
	public static final String ID_RSA_256_WITH_SHA = "1.2.840.113549.1.1.11";
	
	/**
	 * Hex text that getSignedRequest decodes and places before the SHA-256 hash to form the
	 * DigestInfo. The raw CKM_RSA_PKCS mechanism does no hashing itself, so the prefix has to be
	 * added in software.
	 */
	public static final String MAGIC_RSA_256_WITH_SHA = "3031300d060960864801650304020105000420";

	public static final String ALG_SHA_256 = "SHA-256";

	/**
	 * Keys of the result maps returned to callers; changing a value changes the field names those
	 * callers read.
	 */
	public static final String KEY_CERTS = "certs";

	public static final String KEY_LABEL = "label";

	public static final String KEY_HANDLE = "handle";

	public static final String KEY_TYPE = "type";

	public static final String KEY_ID = "id";

	public static final String KEY_SLOT = "slot";

	public static final String KEY_TOKEN = "token";

	public static final String KEY_OBJECTS = "objects";

	public static final String KEY_TOKENS = "tokens";

	public static final String KEY_MODULE = "module";

	public static final String KEY_REMOVED = "removed";

	public static final String KEY_KEYS = "keys";

	public static final String KEY_INDEX = "index";

	public static final String KEY_PAIR = "pair";

	public static final String KEY_PRIVATE = "private";

	public static final String KEY_PUBLIC = "public";

	/**
	 * Loads both driver modules once and returns at once if CardApi already reports an instanced
	 * module. The GEMALTO load runs first and any exception from it is only logged, so a missing
	 * or broken library there does not stop the EID load. An IOException or TokenException from
	 * the EID load does reach the caller.
	 */
	public static void initializeCardDriver(final AppConfig config) throws IOException, TokenException {
		if (CardApi.isModuleInstanced()) {
			return;
		}
		final OS os = config.getOs();
		// Architecture comes from the JVM system properties, not from config, and decides the
		// library names in both loaders.
		final EnvironmentInfo environmentInfo = EnvironmentInfo.buildFromSystemProperties(System.getProperties());

		try {
			initModuleGemalto(config, os, environmentInfo);
		}
		catch (Exception ex) {
			logger.error(ex.getMessage());
		}

		initModuleEid(config, os, environmentInfo);
	}

	/**
	 * Registers the GEMALTO module under its enum name unless CardApi already holds one. On
	 * Windows and macOS it scans the nexu home directory for the first file whose name starts with
	 * the library prefix and ends with the extension. On other systems, or when no file matches,
	 * nothing is registered and no error is raised.
	 */
	private static void initModuleGemalto(final AppConfig config, final OS os, final EnvironmentInfo environmentInfo) throws IOException, TokenException {
		if (CardApi.getModuleInstance(CardType.GEMALTO.name()) == null) {
			if (os.equals(OS.WINDOWS)) {
				final File nexuHome = config.getNexuHome();
				final String libraryExt = os.getNativeLibraryFileExtensionDescription().toLowerCase();

				final String libraryName;
				// AMD64 JVMs look for the 64-bit library name; any other architecture uses the
				// base name.
				if (environmentInfo.getArch().equals(Arch.AMD64)) {
					libraryName = "IDPrimePKCS1164";
				}
				else {
					libraryName = "IDPrimePKCS11";
				}

				// When several files match, findFirst takes whichever one listFiles returns first,
				// and File.listFiles does not guarantee any order.
				final Optional<File> driver = Arrays.stream(nexuHome.listFiles())
						.filter(f -> f.getName().startsWith(libraryName) && f.getName().endsWith(libraryExt)).findFirst();
				if (driver.isPresent()) {
					// The two-argument getModuleInstance is called for its effect of loading the
					// library under this name; its return value is not used. The rest of the class
					// fetches the module through the one-argument lookup.
					CardApi.getModuleInstance(CardType.GEMALTO.name(),
							driver.get().getAbsolutePath());
				}
			} else if (os.equals(OS.MACOSX)) {
				final File nexuHome = config.getNexuHome();
				final String libraryName = "libIDPrimePKCS11";
				final String libraryExt = "dylib";
				final Optional<File> driver = Arrays.stream(nexuHome.listFiles())
						.filter(f -> f.getName().startsWith(libraryName) && f.getName().endsWith(libraryExt)).findFirst();
				if (driver.isPresent()) {
					CardApi.getModuleInstance(CardType.GEMALTO.name(),
							driver.get().getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Registers the EID module from a fixed install directory for each OS unless one is already
	 * held. A missing directory only leaves the module unregistered, because each branch checks
	 * listFiles for null before scanning. On Linux only the x64 library name is tried, and other
	 * systems register nothing.
	 */
	private static void initModuleEid(final AppConfig config, final OS os, final EnvironmentInfo environmentInfo) throws IOException, TokenException {
		if (CardApi.getModuleInstance(CardType.EID.name()) == null) {
			if (os.equals(OS.WINDOWS)) {
				final String libraryExt = os.getNativeLibraryFileExtensionDescription().toLowerCase();

				// By default Windows looks in the Program Files (x86) tree; an X86 JVM looks in
				// the plain Program Files directory instead.
				File altHome = new File("C:\\Program Files (x86)\\eID_klient\\");
				if (environmentInfo.getArch().equals(Arch.X86)) {
					altHome = new File("C:\\Program Files\\eID_klient\\");
				}

				final String libraryNameAlt;
				// On AMD64 the selected EidApi decides where the library comes from. OPENSC takes
				// it from the nexu home directory and replaces the install path chosen above,
				// while any other choice uses the x64 library in that install path. Non-AMD64 JVMs
				// always use the x86 name.
				if (environmentInfo.getArch().equals(Arch.AMD64)) {
					if (InternalAPI.selectedEidApi.equals(EidApi.OPENSC)) {
						altHome = config.getNexuHome();
						libraryNameAlt = "opensc-pkcs11";
					} else {
						libraryNameAlt = "pkcs11_x64";
					}
				} else {
					libraryNameAlt = "pkcs11_x86";
				}
				// listFiles returns null when the path is not a readable directory, so this guard
				// skips loading instead of streaming a null array.
				if (altHome.listFiles() != null) {
					final Optional<File> driverAlt = Arrays.stream(altHome.listFiles())
							.filter(f -> f.getName().startsWith(libraryNameAlt) && f.getName().endsWith(libraryExt)).findFirst();
					if (driverAlt.isPresent()) {
						CardApi.getModuleInstance(CardType.EID.name(),
								driverAlt.get().getAbsolutePath());
					}
				}
			} else if (os.equals(OS.MACOSX)) {
				final String libraryExt = "dylib";
				final File altHome = new File("/Applications/eID_klient.app/Contents/Frameworks/");
				final String libraryNameAlt = "libPkcs11";

				if (altHome.listFiles() != null) {
					final Optional<File> driverAlt = Arrays.stream(altHome.listFiles())
							.filter(f -> f.getName().startsWith(libraryNameAlt) && f.getName().endsWith(libraryExt)).findFirst();
					if (driverAlt.isPresent()) {
						CardApi.getModuleInstance(CardType.EID.name(),
								driverAlt.get().getAbsolutePath());
					}
				}
			} else if (os.equals(OS.LINUX)) {
				final String libraryExt = "so";
				final File altHome = new File("/usr/lib/eID_klient/");
				final String libraryNameAlt = "libpkcs11_x64";

				if (altHome.listFiles() != null) {
					final Optional<File> driverAlt = Arrays.stream(altHome.listFiles())
							.filter(f -> f.getName().startsWith(libraryNameAlt) && f.getName().endsWith(libraryExt)).findFirst();
					if (driverAlt.isPresent()) {
						CardApi.getModuleInstance(CardType.EID.name(),
								driverAlt.get().getAbsolutePath());
					}
				}
			}
		}
	}

	/**
	 * Each parse helper returns the request's own object when it is set and a fresh default
	 * instance otherwise, so callers never receive null.
	 */
	public static KeyPairFilter parseKeyPairFilter(CardRequest req) {
		return req.getFilter() != null? req.getFilter() : new KeyPairFilter();
	}

	public static CertFilter parseCertFilter(CardRequest req) {
		return req.getCert() != null? req.getCert() : new CertFilter();
	}

	public static KeyPairSpec parseKeyPairSpec(CardRequest req) {
		return req.getKeyspec() != null? req.getKeyspec() : new KeyPairSpec();
	}

	/**
	 * Maps the details string to the Details enum by exact constant name. Null, unknown or wrongly
	 * cased text falls back to ATTRIBUTES because the valueOf exception is swallowed. For example
	 * "BRIEF" gives BRIEF, while "brief" gives ATTRIBUTES.
	 */
	public static Details parseDetailLevel(CardRequest req) {
		Details details = Details.ATTRIBUTES;
		if (req.getDetails() != null) {
			try {
				details = Details.valueOf(req.getDetails());
			}
			catch (Exception e) {
			}
		}
		return details;
	}

	/**
	 * Builds a CertDetail from four values: the certificate's label characters as text, the string
	 * form of its CKA_ID attribute, the readable certificate type name and the object handle.
	 */
	public static CertDetail fillCertsDetail(Certificate cert) {
		return new CertDetail(String.valueOf(cert.getLabel().getCharArrayValue()),
				cert.getAttribute(PKCS11Constants.CKA_ID).toString(),
				Certificate.getCertificateTypeName(cert.getCertificateType().getLongValue()),
				cert.getObjectHandle());
	}

	/**
	 * Builds the result map for one key pair: the index (left out when it is -1), the slot, the
	 * token label, and a KeyPairDetail under KEY_PAIR. Key size and type are read from the public
	 * key only and shared by both KeyInfo entries. A missing attribute gives a size of 0 or an
	 * empty type. The slot string must parse as an int.
	 */
	public static Map<String, Object> fillKeyPairDetail(int index, String slot, String label, KeyPair pair, Details details) {
		final HashMap<String, Object> keysDetails = new HashMap<>();
		if (index != -1) {
			keysDetails.put(KEY_INDEX, index);
		}
		keysDetails.put(KEY_SLOT, slot);
		keysDetails.put(KEY_LABEL, label);

		// The attribute's string form goes straight into Integer.valueOf, so it must be plain
		// decimal text or a NumberFormatException is thrown.
		final int keySize = pair.getPublicKey().getAttribute(PKCS11Constants.CKA_MODULUS_BITS)
				.isPresent()? Integer.valueOf(pair.getPublicKey().getAttribute(PKCS11Constants.CKA_MODULUS_BITS).toString()):0;
		// The CKK_ prefix is stripped from the key type text, so a value printed as CKK_RSA
		// becomes RSA.
		final String keyType = pair.getPublicKey().getAttribute(PKCS11Constants.CKA_KEY_TYPE).isPresent()? pair
				.getPublicKey().getAttribute(PKCS11Constants.CKA_KEY_TYPE).toString().replace("CKK_", ""):"";
		final KeyInfo infoPublic = toKeyInfo(KEY_PUBLIC, pair.getPublicKey(), keySize, keyType);
		final KeyInfo infoPrivate = toKeyInfo(KEY_PRIVATE, pair.getPrivateKey(), keySize, keyType);
		
		// DETAILED stores the IAIK key objects themselves, ATTRIBUTES stores a name-to-value map,
		// and BRIEF stores the attribute listing as one string. NONE and any other value leave the
		// details unset.
		switch (details) {
		case DETAILED:
			infoPublic.setDetails(pair.getPublicKey());
			infoPrivate.setDetails(pair.getPrivateKey());
			break;
		case ATTRIBUTES:
			infoPublic.setDetails(fillAttributeDetails(pair.getPublicKey()));
			infoPrivate.setDetails(fillAttributeDetails(pair.getPrivateKey()));
			break;
		case BRIEF:
			infoPublic.setDetails(pair.getPublicKey().getSetAttributes().toString());
			infoPrivate.setDetails(pair.getPrivateKey().getSetAttributes().toString());
			break;
		default:
			break;
		}
		// Integer.valueOf turns the slot text back into a number; replaceNewlines leaves digits
		// unchanged, so slot IDs pass through intact.
		final KeyPairDetail keyPairDetail = new KeyPairDetail(index, Integer.valueOf(slot), label, infoPublic, infoPrivate);
		final HashMap<String, Object> pairDetail = new HashMap<>();
		pairDetail.put(KEY_PUBLIC, infoPublic.asMap());
		pairDetail.put(KEY_PRIVATE, infoPrivate.asMap());
		keysDetails.put(KEY_PAIR, keyPairDetail);
		return keysDetails;
	}

	/**
	 * Packs one key's handle, label text, id text and raw id bytes, together with the shared size
	 * and cipher, into a KeyInfo.
	 */
	private static KeyInfo toKeyInfo(final String type, final Key key,
			final int keySize, final String cipher) {
		return new KeyInfo(type, key.getObjectHandle(), 
				key.getLabel().toString(), 
				key.getId().toString(),
				Integer.valueOf(keySize), cipher,
				key.getId().getByteArrayValue());
		
	}

	/**
	 * Turns the getSetAttributes listing into a map: it removes every bracket, splits the text on
	 * commas, then splits each piece at its first '='. A listing such as "[Label = k1, Id = 01]"
	 * gives Label→k1 and Id→01. A piece without '=' makes pair[1] throw, and a value that contains
	 * a comma is split into several pieces.
	 */
	private static Map<String, String> fillAttributeDetails(Key key) {
		String formated = key.getSetAttributes().toString().trim().replace("[", "").replace("]", "");
		String[] lines = formated.split(",");
		Map<String, String> entries = new HashMap<>();
		for (String line : lines) {
			final String[] pair = line.split("=", 2);
			// Keys and values are trimmed, and a later duplicate key overwrites the earlier entry.
			entries.put(pair[0].trim(), pair[1].trim());
		}
		return entries;
	}

	/**
	 * Returns true when the given id equals either key's id bytes, or when the label text equals
	 * either key's label. One shared field is enough to count as a clash. Byte ids are compared
	 * with CardApi.isEqual and labels with String.equals on the char array's text.
	 */
	public static boolean isIdOrLabelSame(char[] labelBytes, byte[] idBytes, KeyPair keyPair) {
		return (CardApi.isEqual(idBytes, keyPair.getPublicKey().getId().getByteArrayValue()))
				|| (CardApi.isEqual(idBytes, keyPair.getPrivateKey().getId().getByteArrayValue()))
				|| (String.valueOf(labelBytes).equals(keyPair.getPublicKey().getLabel().toString()))
				|| (String.valueOf(labelBytes).equals(keyPair.getPrivateKey().getLabel().toString()));
	}

	/**
	 * Method selects token on active slot.
	 *
	 * @param pkcs11Module
	 * @return Active token
	 * @throws TokenException
	 */
	public static Token selectActiveToken(final iaik.pkcs.pkcs11.Module pkcs11Module) throws TokenException {
		// getSlotList(false) lists every slot, including ones without a token, so getToken may
		// return null and is checked. The first token whose model passes isGemalto is returned. A
		// slot that throws is logged and also passed to checkForCKR_PIN_INCORRECT. The result is
		// null when nothing matches.
		final Slot[] slotsWithToken = pkcs11Module.getSlotList(false);
		Token token = null;
		for (int i = 0; i < slotsWithToken.length; i++) {
			try {
				// The scan stops at the first match, so slot-list order decides between several
				// matching tokens.
				if (slotsWithToken[i].getToken() != null) {
					Token currentToken = slotsWithToken[i].getToken();
					TokenInfo tokenInfo = currentToken.getTokenInfo();
					if (isGemalto(tokenInfo)) {
						token = currentToken;
						break;
					}
				}		
			} catch (Exception ex) {
				logger.error("Error reading slot {} - {}", i, ex.getMessage());
				checkForCKR_PIN_INCORRECT(ex);
			}
		}

		return token;
	}
    
    /**
     * Acts only on exceptions whose message contains CKR_PIN_INCORRECT, and checks for a null
     * message first. It clears stored PINs through CardApi.resetPinCodes and queues a warning
     * dialog with Platform.runLater, because JavaFX controls must be built on the FX application
     * thread. Any other exception is ignored here.
     */
    private static void checkForCKR_PIN_INCORRECT(Exception ex) {
	    if (ex.getMessage() != null && ex.getMessage().contains("CKR_PIN_INCORRECT")) {
            logger.error("Incorrect (KEP or token) PIN detected. Resetting PIN codes.");
            CardApi.resetPinCodes();
            // The dialog is shown later on the FX thread, so the calling thread carries on without
            // waiting for the user to close it.
            Platform.runLater(() -> {
                final Alert alert = new Alert(Alert.AlertType.WARNING);
    			alert.setTitle(StageHelper.getInstance().getBundle().getString("CKR_PIN_INCORRECT"));
    			alert.setHeaderText(StageHelper.getInstance().getBundle().getString("alert.warning.reset.pin.codes"));
    			alert.setContentText(StageHelper.getInstance().getBundle().getString("alert.warning.reset.pin.codes.due.to.an.incorrect.entry"));
    			alert.showAndWait();
            });
        }
    }

    /**
	 * Method selects token on active slot.
	 *
	 * @param pkcs11Module
	 * @param QSCD if true, only a qualified slot is selected
	 * @return Active token
	 * @throws TokenException
	 */
	public static Token selectActiveToken(final iaik.pkcs.pkcs11.Module pkcs11Module, boolean QSCD) throws TokenException {
	    // Scans slots like the one-argument overload but skips empty slots with continue. With
	    // QSCD true the token must also pass isQualifiedSlot. With QSCD false the qualified check
	    // is dropped, so the first matching token in slot order is returned whether qualified or
	    // not. Exceptions are only logged here, so a wrong PIN does not reset the stored PINs. The
	    // result may be null.
	    final Slot[] slotsWithToken = pkcs11Module.getSlotList(false);
	    Token token = null;
	    logger.debug("Počet dostupných slotov: {}", slotsWithToken.length);

	    for (int i = 0; i < slotsWithToken.length; i++) {
	        try {
	        	if (slotsWithToken[i].getToken() == null) {
	                logger.debug("Slot {} je prázdny alebo neobsahuje token.", i);
	                continue;
	            }
	        	
	            TokenInfo tokenInfo = slotsWithToken[i].getToken().getTokenInfo();
	            if (QSCD) {
	                if (isQualifiedSlot(tokenInfo) && isGemalto(tokenInfo)) {
	                    token = slotsWithToken[i].getToken();
	                    break;
	                }
	            } else {
	                if (isGemalto(tokenInfo))  {
	                    token = slotsWithToken[i].getToken();
	                    break;
	                }
	            }
	        } catch (Exception ex) {
	            logger.error("Chyba pri čítaní slotu {}: {}", i, ex.getMessage());
	        }
	    }

	    if (token == null) {
	        logger.warn("Nebolo možné vybrať žiadny aktívny token.");
	    }

	    return token;
	}
	
	/**
	 * Destroys the public key and then the private key of the pair found under the given pair's
	 * public label and id. If the new lookup finds nothing, get(0) throws an index exception. That
	 * exception and every other failure are rethrown as NexuException, and the session is closed
	 * in either case.
	 */
	public static void deleteKeyPair(Token token, KeyPair matchedPair) throws TokenException {
		Session session = CardApi.openReadWriteSession(token);
		try {
			logger.info(MSG_SESSION, session.getSessionInfo());
			// Handles are valid only in the session that found them: find the pair again in this one.
			matchedPair = CardApi.getStoredKeyPair(session, matchedPair.getPublicKey().getLabel().toString(), matchedPair.getPublicKey().getId().getByteArrayValue()).get(0);
			logger.info("removing public key {}", matchedPair.getPublicKey());
			session.destroyObject(matchedPair.getPublicKey());
			logger.info("removing private key {}", matchedPair.getPrivateKey());
			session.destroyObject(matchedPair.getPrivateKey());
		} catch (Exception ex) {
			throw new NexuException(ex);
		} finally {
			closeSession(session);
		}
	}

	/**
	 * Logs the session out and then closes it. Callers invoke it from finally blocks so that the
	 * login ends even when the operation fails.
	 */
	private static void closeSession(Session session) throws TokenException {
		session.logout();
		session.closeSession();
	}

	/**
	 * Finds the certificate again in a fresh read/write session by its label text and CKA_ID
	 * bytes, then destroys it. The cast relies on CKA_ID being a byte-array attribute, as PKCS#11
	 * defines it. If no match is found, get(0) throws, and that error is wrapped as NexuException
	 * with all the others.
	 */
	public static void deleteCert(Token token, Certificate cert) throws TokenException {
		Session session = CardApi.openReadWriteSession(token);
		try {
			logger.info(MSG_SESSION, session.getSessionInfo());
			cert = CardApi.getStoredCerts(session, cert.getLabel().toString(), ((ByteArrayAttribute) cert.getAttribute(PKCS11Constants.CKA_ID)).getByteArrayValue()).get(0);
			logger.info("removing certificate {}", cert);
			session.destroyObject(cert);
		} catch (Exception ex) {
			throw new NexuException(ex);
		} finally {
			closeSession(session);
		}
	}

	/**
	 * This and the two checks below are case-sensitive substring tests on the token label or
	 * model, so the text may appear anywhere in the field.
	 */
	public static boolean isDigitalSign(TokenInfo tokenInfo) {
		return tokenInfo.getLabel().contains("Sig_EP");
	}

	/**
	 * Marks a token as qualified when its label contains the given text; both selectActiveToken
	 * with QSCD and printCardInfo use this.
	 */
	public static boolean isQualifiedSlot(TokenInfo tokenInfo) {
		return tokenInfo.getLabel().contains("(Digital");
	}

	/**
	 * Used by every token scan in this class to accept a token by its model text.
	 */
	public static boolean isGemalto(TokenInfo tokenInfo) {
		return tokenInfo.getModel().contains("ID Prime");
	}

    /**
	 * Uploads certificates to the token.

	 * If object ID is provided, the certificate will use the given object ID. This allows for
	 * associating the certificate with a private key that is already on the token.
	 *
	 * The newly created certificate is persisted on token.
	 *
	 * @param certChain remaining certificates of the chain, uploaded after the user certificate.
	 * @param x509Certificate the user certificate.
	 * @param publicKey the public key of the user certificate.
	 * @param session an open read/write session to the token.
	 * @param objectID Object-ID. If not provided, the SHA-1 hash of the RSA public key modulus is used.
	 * @param pkcs11Module the PKCS#11 module.
	 * @param QSCD if true, each certificate is added through a new read/write session.
	 * @return a handle to the imported certificate objects.
	 * @throws CertificateEncodingException
	 * @throws NoSuchAlgorithmException
	 * @throws TokenException
	 */
	 public static List<Certificate> uploadCertificatesToToken (Collection<? extends java.security.cert.Certificate> certChain, X509Certificate x509Certificate, PublicKey publicKey, Session session, byte[] objectID, iaik.pkcs.pkcs11.Module pkcs11Module, boolean QSCD) throws NoSuchAlgorithmException, CertificateEncodingException, TokenException {

		// Runs one pass per certificate: first the user certificate, then one entry removed from
		// certChain on each pass, so the caller's collection ends up empty. Only the first pass
		// keeps the given objectID. Later passes clear it and compute a SHA-1 over the modulus of
		// publicKey, which is still the user's key, so each chain entry gets that same computed
		// id.
		logger.info("Create certificate object(s) on token.");
		X509Certificate currentCertificate = x509Certificate;
		boolean importedCompleteChain = false;
		List<Certificate> importedObjects = new ArrayList<>();
		while (!importedCompleteChain) {

			X509PublicKeyCertificate pkcs11X509PublicKeyCertificate = new X509PublicKeyCertificate();

			X500Principal subjectName = currentCertificate.getSubjectX500Principal();
			X500Principal issuerName = currentCertificate.getIssuerX500Principal();

			byte[] encodedSubject = subjectName.getEncoded();
			byte[] encodedIssuer = issuerName.getEncoded();

			String subjectCommonName = CardUtils.getCommonName(subjectName);
			String issuerCommonName = CardUtils.getCommonName(issuerName);

			// The label is the subject CN, then "'s ", then the issuer CN and a space when
			// present, then the hex object id when one is given. A subject CN of User, an issuer
			// CN of Root and objectID {0x0A,0x1B} give "User's Root 0a1b". A null subject CN
			// becomes the text null through string concatenation.
			char[] label = (subjectCommonName + "'s " + (issuerCommonName != null ? issuerCommonName + " " : "")
					+ (objectID != null ? Hex.toHexString(objectID) : "")).toCharArray();

			byte[] newObjectID = null;
			// With no id given and an RSA key, the id is the SHA-1 digest of
			// BigInteger.toByteArray of the modulus. That array carries a leading zero byte when
			// the top bit is set. For a non-RSA key the id stays null.
			if (objectID == null) {
				MessageDigest digest = MessageDigest.getInstance("SHA-1");
				if (publicKey instanceof RSAPublicKey) {
					newObjectID = ((RSAPublicKey) publicKey).getModulus().toByteArray();
					newObjectID = digest.digest(newObjectID);
				}
			} else {
				newObjectID = objectID;
			}

			// The serial number is stored in the ASN.1 INTEGER form that
			// CardUtils.encodedAsn1Integer produces, not as raw BigInteger bytes.
			byte[] encodedAsn1serialNumber = CardUtils.encodedAsn1Integer(currentCertificate.getSerialNumber());
			// CKA_TOKEN true makes the object persist on the card instead of lasting only for the
			// session. CKA_PRIVATE false lets it be read without logging in.
			pkcs11X509PublicKeyCertificate.getToken().setBooleanValue(Boolean.TRUE);
			pkcs11X509PublicKeyCertificate.getPrivate().setBooleanValue(Boolean.FALSE);
			pkcs11X509PublicKeyCertificate.getLabel().setCharArrayValue(label);
			pkcs11X509PublicKeyCertificate.getId().setByteArrayValue(newObjectID);
			pkcs11X509PublicKeyCertificate.getSubject().setByteArrayValue(encodedSubject);
			pkcs11X509PublicKeyCertificate.getIssuer().setByteArrayValue(encodedIssuer);
			pkcs11X509PublicKeyCertificate.getSerialNumber().setByteArrayValue(encodedAsn1serialNumber);
			pkcs11X509PublicKeyCertificate.getValue().setByteArrayValue(currentCertificate.getEncoded());
			pkcs11X509PublicKeyCertificate.getStartDate().setDateValue(currentCertificate.getNotBefore());
			pkcs11X509PublicKeyCertificate.getEndDate().setDateValue(currentCertificate.getNotAfter());

			logger.info("{}", pkcs11X509PublicKeyCertificate);

			Session sessionForCertAddition = null;
			// In QSCD mode a new read/write session on the non-qualified token is used
			if (QSCD == false) {
				sessionForCertAddition = session;
			} else {
				Token token = selectActiveToken(pkcs11Module, false);
				sessionForCertAddition = CardApi.openReadWriteSession(token);
			}
			// createObject returns the object as stored on the token; each one is cast and
			// collected so the caller receives every certificate written.
			importedObjects.add((Certificate) (sessionForCertAddition.createObject(pkcs11X509PublicKeyCertificate)));
			if (QSCD) {
				closeSession(sessionForCertAddition);
			}

			// After the user certificate, the chain is written in the iteration order of
			// certChain; taking iterator().next() and removing it consumes one element per pass
			// until none remain.
			if (certChain.isEmpty() == false) {
				currentCertificate = (X509Certificate) certChain.iterator().next();
				certChain.remove(currentCertificate);
				objectID = null; // only pass object ID to our user certificate
			} else {
				importedCompleteChain = true;
			}
		}
		return importedObjects;
	}

	/**
	 * Searches for a private key object on the card that matches the given public
	 * key.
	 *
	 * @param publicKey
	 *            the public key to match.
	 * @param session
	 *            an open session to the token
	 * @return the object ID of the matching private key.
	 * @throws NexuException if no matching private key has been found.
	 * @throws TokenException
	 */
	public static byte[] findCertKeyObjectId(RSAPublicKey publicKey, Session session) throws TokenException {

		// The search template holds only the modulus, so any private key object with that modulus
		// matches, and only the first result is read. findObjectsFinal runs in finally and ends
		// the search even when NexuException is thrown. PKCS#11 allows one active search per
		// session, so the search must always be closed.
		PKCS11Object searchTemplate = getFindKeyByModulusTemplate(publicKey);

		byte[] objectID = null;
		try {
			session.findObjectsInit(searchTemplate);
			PKCS11Object[] foundKeyObjects = session.findObjects(1); // expect only a
			// single object
			if (foundKeyObjects.length > 0) {
				Key foundKey = (Key) foundKeyObjects[0];
				objectID = foundKey.getId().getByteArrayValue();
				logger.info("Matching private key for certificate found on the token:\n{}", foundKey);
			} else {
				throw new NexuException("Matching private key for certificate not found on token.");
			}
		} finally {
			session.findObjectsFinal();
		}

		return objectID;
	}

	/**
	 * The modulus passes through CardUtils.unsignedBigIntegerToByteArray so the template bytes can
	 * equal CKA_MODULUS. PKCS#11 stores that value as an unsigned big-endian number.
	 */
	private static PKCS11Object getFindKeyByModulusTemplate(RSAPublicKey publicKey) {
		RSAPrivateKey rsaPrivateKeySearchTemplate = new RSAPrivateKey();

		byte[] modulus = CardUtils.unsignedBigIntegerToByteArray(publicKey.getModulus());
		rsaPrivateKeySearchTemplate.getModulus().setByteArrayValue(modulus);
		return rsaPrivateKeySearchTemplate;
	}

	/**
	 * Builds the certification request info from the public key of the given key
	 * pair and the subject name.
	 *
	 * @param user
	 *            user data, used for the subject when no subject is given.
	 * @param userSubject
	 *            the subject name, may be null.
	 * @param matchedPair
	 *            the key pair on the token.
	 * @return the certification request info.
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 */
	public static CertificationRequestInfo getCertificationRequestInfo(final UserData user, final String userSubject,
			final KeyPair matchedPair) throws NoSuchAlgorithmException, InvalidKeySpecException {
		
		// Take the public key object of the key pair on the token.
		iaik.pkcs.pkcs11.objects.RSAPublicKey generatedPublicKey = (iaik.pkcs.pkcs11.objects.RSAPublicKey) matchedPair.getPublicKey();

		// Signum 1 reads the bytes as unsigned, so a modulus whose first byte is 0xC3 stays
		// positive instead of becoming a negative BigInteger and an invalid key spec.
		BigInteger modulus = new BigInteger(1, generatedPublicKey.getModulus().getByteArrayValue());
		BigInteger publicExponent = new BigInteger(1, generatedPublicKey.getPublicExponent().getByteArrayValue());
		RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus, publicExponent);
		// The round trip through the JDK KeyFactory yields the X.509 SubjectPublicKeyInfo DER,
		// which BouncyCastle then parses into its own type.
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		RSAPublicKey javaRsaPublicKey = (RSAPublicKey) keyFactory.generatePublic(rsaPublicKeySpec);
		X509EncodedKeySpec x509EncodedPublicKey = keyFactory.getKeySpec(javaRsaPublicKey, X509EncodedKeySpec.class);
		// X500Principal parses the subject text and throws IllegalArgumentException if it is not a
		// valid distinguished name. The request info carries an empty attribute set.
		String name = getUserSubjectName(user, userSubject);
		return new CertificationRequestInfo(X500Name.getInstance(new X500Principal(name).getEncoded()),
				SubjectPublicKeyInfo.getInstance(x509EncodedPublicKey.getEncoded()), new DERSet());
	}

	/**
	 * Builds the same structure from an already parsed X500Name without the JDK KeyFactory. The
	 * modulus and exponent go into a BouncyCastle RSAPublicKeyStructure, under the rsaEncryption
	 * algorithm with NULL parameters. A non-RSA public key object raises NexuException.
	 */
	public static CertificationRequestInfo getCertificationRequestInfo(final UserData user, final X500Name userSubject,
			final KeyPair keyPair) throws IOException {

	    iaik.pkcs.pkcs11.objects.PublicKey iaikPub = keyPair.getPublicKey();

	    if (!(iaikPub instanceof iaik.pkcs.pkcs11.objects.RSAPublicKey)) {
	        throw new NexuException("Unsupported key type, expected RSA");
	    }

	    iaik.pkcs.pkcs11.objects.RSAPublicKey rsaPub = 
	            (iaik.pkcs.pkcs11.objects.RSAPublicKey) iaikPub;

	    // Získanie modulu a exponentu ako byte[]
	    byte[] modBytes = rsaPub.getModulus().getByteArrayValue();
	    byte[] expBytes = rsaPub.getPublicExponent().getByteArrayValue();

	    // Konverzia do BigInteger kvôli RSAPublicKeyStructure
	    BigInteger modulus = new BigInteger(1, modBytes);
	    BigInteger exponent = new BigInteger(1, expBytes);

	    // Vytvorenie Bouncy Castle reprezentácie RSA kľúča
	    RSAPublicKeyStructure bcRsaPub = new RSAPublicKeyStructure(modulus, exponent);

	    // AlgorithmIdentifier pre RSA
	    AlgorithmIdentifier algId = new AlgorithmIdentifier(
	            PKCSObjectIdentifiers.rsaEncryption,
	            DERNull.INSTANCE);

	    // SubjectPublicKeyInfo vrátime konštruktorom
	    SubjectPublicKeyInfo publicKeyInfo = new SubjectPublicKeyInfo(algId, bcRsaPub);

	    // Empty attribute set
	    DERSet attributes = new DERSet();

	    // The empty DERSet means the request carries no extension or challenge attributes.
	    return new CertificationRequestInfo(userSubject, publicKeyInfo, attributes);
	}

	/**
	 * Signs the SHA-256 DigestInfo of the given data using the private key object on token.
	 *
	 * @param session
	 *            an open session to the token.
	 * @param derEncoded
	 *            the data to sign
	 * @return the signature of the data.
	 * @throws TokenException
	 * @throws NoSuchAlgorithmException
	 */
	public static byte[] getSignedRequest(final KeyPair matchedPair, final Session session, final Mechanism signatureMechanism,
			byte[] derEncoded) throws TokenException, NoSuchAlgorithmException {
	    // signInit binds the given mechanism and private key to this session before sign is
	    // called. The CSR methods pass CKM_RSA_PKCS, so the token only pads and signs whatever
	    // DigestInfo is handed to it.
	    session.signInit(signatureMechanism, matchedPair.getPrivateKey());

	    // Vypočítaj SHA-256 hash dát
	    MessageDigest md = MessageDigest.getInstance(ALG_SHA_256);
	    byte[] hashValue = md.digest(derEncoded);

	    // Pridaj DigestInfo prefix
	    byte[] digestInfoPrefix = Hex.decode(MAGIC_RSA_256_WITH_SHA);

	    // The buffer length is the prefix length plus the 32-byte SHA-256 hash. The prefix is
	    // copied first, then the hash at the offset equal to the prefix length.
	    byte[] digestInfo = new byte[digestInfoPrefix.length + hashValue.length];
	    System.arraycopy(digestInfoPrefix, 0, digestInfo, 0, digestInfoPrefix.length);
	    System.arraycopy(hashValue, 0, digestInfo, digestInfoPrefix.length, hashValue.length);

	    // Returns the raw RSA signature, as long as the modulus in bytes; the CSR builders wrap it
	    // in a DER BIT STRING.
	    return session.sign(digestInfo);
	}



	/**
	 * An explicit subject string takes precedence; only when it is null is a name built from the
	 * user data by CardUtils.
	 */
	private static String getUserSubjectName(final UserData user, final String userSubject) {
		if (userSubject != null) {
			return userSubject;
		}
		return CardUtils.getUserX500Name(user);
	}

	/**
	 * Opens a read-only session just for this lookup. The returned IAIK objects hold handles from
	 * a session that is already closed when the caller sees them, which is why the delete and CSR
	 * code look them up again.
	 */
	public static List<KeyPair> getKeysByLabelAndId(final Token token, final String label, final byte[] id)
			throws TokenException {
		final Session session = CardApi.openReadOnlySession(token);
		try {
			return CardApi.getStoredKeyPair(session, label, id);
		} catch (Exception ex) {
			throw new NexuException(ex);
		} finally {
			closeSession(session);
		}
	}

	/**
	 * Searches by keyLabel and keyId and requires exactly one match; zero or several matches both
	 * raise NexuException. label and id appear only in the log lines, so the CSR methods can log
	 * the caller's values while searching with the default values.
	 */
	public static KeyPair getMatchingKeyPair(final String label, final byte[] id, final String keyLabel, final byte[] keyId, final Token token)
			throws TokenException {
		final List<KeyPair> keyPairs = getKeysByLabelAndId(token, keyLabel, keyId);
		if (keyPairs.isEmpty()) {
			logger.error("keypair not found for label {} and id {}", label, id);
			throw new NexuException("keypair not found for specified label and id");
		}
		if (keyPairs.size() > 1) {
			logger.error("multiple keypair(s) found for label {} and id {}", label, id);
			throw new NexuException("multiple keypair(s) found for specified label and id");
		}
		return keyPairs.get(0);
	}

	/**
	 * Passes null for both label and id to fetch every stored pair; the listing and the uniqueness
	 * check rely on this full list.
	 */
	public static List<KeyPair> getAllKeyPairs(final Token token) throws TokenException {
		final Session session = CardApi.openReadOnlySession(token);
		try {
			return CardApi.getStoredKeyPair(session, null, null);
		} catch (Exception ex) {
			throw new NexuException(ex);
		} finally {
			closeSession(session);
		}
	}

	/**
	 * Fetches every certificate on the token with null label and id, in its own read-only session.
	 */
	public static List<Certificate> getAllCerts(final Token token) throws TokenException {
		final Session session = CardApi.openReadOnlySession(token);
		try {
			return CardApi.getStoredCerts(session, null, null);
		} catch (Exception ex) {
			throw new NexuException(ex);
		} finally {
			closeSession(session);
		}
	}

	/**
	 * Certificate lookup by label and id; getMatchingCertificate uses it to require a single
	 * match.
	 */
	public static List<Certificate> getCertsByLabelAndId(final Token token, final String label, final byte[] id)
			throws TokenException {
		final Session session = CardApi.openReadOnlySession(token);
		try {
			return CardApi.getStoredCerts(session, label, id);
		} catch (Exception ex) {
			throw new NexuException(ex);
		} finally {
			closeSession(session);
		}
	}

	/**
	 * Returns CardApi's list of per-object maps for the token, read in a separate read-only
	 * session.
	 */
	public static List<Map<String, Object>> tokenDetails(Token token) throws TokenException {
		final Session session = CardApi.openReadOnlySession(token);
		try {
			return CardApi.readTokenDetails(session);
		} catch (Exception ex) {
			throw new NexuException(ex);
		} finally {
			closeSession(session);
		}
	}

	/**
	 * Uses the one-argument selectActiveToken, so a wrong-PIN failure during the scan resets the
	 * stored PINs. When no token is selected, the map still holds an empty list under KEY_CERTS.
	 * Any other error becomes NexuException.
	 */
	public static Map<String, Object> printCertsInfo(final CardType cardType) {

		final HashMap<String, Object> details = new HashMap<>();
		try {
			final iaik.pkcs.pkcs11.Module pkcs11Module = CardApi.getModuleInstance(cardType.name());
			final Info info = pkcs11Module.getInfo();
			logger.info(MSG_MODULE, info);
			final Token token = selectActiveToken(pkcs11Module);
			final List<CertDetail> certList = new ArrayList<>();
			if (token != null) {
				logger.info(MSG_SLOT_ID_LABEL, token.getSlot().getSlotID(), token.getTokenInfo().getLabel());
				final List<Certificate> certs = getAllCerts(token);
				for (final Certificate cert : certs) {
					final CertDetail entry = fillCertsDetail(cert);
					certList.add(entry);
				}

			}
			details.put(KEY_CERTS, certList);
		} catch (Exception ex) {
			throw new NexuException(ex);
		}
		return details;
	}

	/**
	 * Numbers the pairs from 0 in the order getAllKeyPairs returns them. The slot and label
	 * strings are recomputed for each pair but are the same for every pair. A null detail level
	 * falls back to DEFAULT_KEYS_DETAIL.
	 */
	public static Map<String, Object> printKeysInfo(final CardType cardType, Details detail) {

		final HashMap<String, Object> details = new HashMap<>();
		try {
			final iaik.pkcs.pkcs11.Module pkcs11Module = CardApi.getModuleInstance(cardType.name());
			final Info info = pkcs11Module.getInfo();
			logger.info(MSG_MODULE, info);
			final Token token = selectActiveToken(pkcs11Module);
			final List<Map<String, Object>> keysList = new ArrayList<>();
			if (token != null) {
				logger.info(MSG_SLOT_ID_LABEL, token.getSlot().getSlotID(), token.getTokenInfo().getLabel());
				final List<KeyPair> keyPairs = getAllKeyPairs(token);
				int index = 0;
				for (final KeyPair pair : keyPairs) {
					final String slot = replaceNewlines("" + token.getSlot().getSlotID());
					final String tokenlabel = replaceNewlines(token.getTokenInfo().getLabel());
					final Map<String, Object> keysDetails = fillKeyPairDetail(index++, slot, tokenlabel, pair, detail != null? detail : DEFAULT_KEYS_DETAIL);
					keysList.add(keysDetails);
				}
			}
			details.put(KEY_KEYS, keysList);
		} catch (Exception ex) {
			throw new NexuException(ex);
		}

		return details;
	}

	public static Map<String, Object> generateKeys(final CardType cardType, final boolean storeGenerated, final String label, final byte[] id, final Integer size, final Details details) {
		// This overload passes a null exponent, which leaves the exponent choice to CardApi.
		return generateKeys(cardType, storeGenerated, label, id, null, size, details);
	}
	/**
	 * Selects a token and derives the size, label and id through CardApi. It then refuses if any
	 * stored pair shares the label or the id, and only then generates the key. storeGenerated
	 * decides both the session type and whether the pair is kept on the token. Every failure,
	 * including a missing token, is rethrown as NexuException.
	 */
	public static Map<String, Object> generateKeys(final CardType cardType, final boolean storeGenerated, final String label, final byte[] id, byte[] exponent, final Integer size, final Details details) {
		final HashMap<String, Object> results = new HashMap<>();
		try {
			final iaik.pkcs.pkcs11.Module pkcs11Module = CardApi.getModuleInstance(cardType.name());
			final Token token = selectActiveToken(pkcs11Module);
			if (token == null) {
				logger.error("No token detected");
				throw new NexuException("No token detected");
			}
			int keysize = CardApi.getKeyPairSize(size);
			char[] labelBytes = CardApi.getKeyPairLabelBytes(keysize, label);
			byte[] idBytes = CardApi.getKeyPairIdBytes(id);
			// The defaults apply only when all three inputs are null; supplying any one of them
			// keeps the CardApi-derived values for all three.
			if (size == null && id == null && label == null) {
				// No parameters given, use the default key values
				keysize = CardApi.getDefaultKeySize();
				labelBytes = CardApi.getDefaultKeyLabel().toCharArray();
				idBytes = CardApi.getDefaultKeyIdBytes();
			}
			// The uniqueness check runs first, in its own read-only session, so a clash stops the
			// call before any key is generated.
			checkLabelOrIdUnique(token, labelBytes, idBytes);
			final Session session = storeGenerated ? CardApi.openReadWriteSession(token)
					: CardApi.openReadOnlySession(token);
			try {
				final KeyPair pair = storeGenerated
						? CardApi.createAndStoreRSAKeyPair(token, session, labelBytes, idBytes, exponent, keysize)
						: CardApi.createRSAKeyPair(token, session, labelBytes, idBytes, exponent, keysize);
				final String slot = replaceNewlines("" + token.getSlot().getSlotID());
				final String tokenlabel = replaceNewlines(token.getTokenInfo().getLabel());
				// Index -1 keeps the index entry out of the returned map.
				final Map<String, Object> keysDetails = fillKeyPairDetail(-1, slot, tokenlabel, pair, details != null? details : DEFAULT_KEYS_DETAIL);
				results.put(KEY_KEYS, keysDetails);
			} finally {
				closeSession(session);
			}
		} catch (Exception ex) {
			logger.error("Exception generating RSA key pair");
			throw new NexuException(ex);
		}

		return results;
	}

	/**
	 * Fails when CardApi finds any pair for this label and id searched together; generateKeys
	 * calls the label-or-id variant instead.
	 */
	protected static void checkLabelAndIdUnique(final Token token, final char[] labelBytes, final byte[] idBytes) throws TokenException {
		final List<KeyPair> keyPairs = getKeysByLabelAndId(token, String.valueOf(labelBytes), idBytes);
		if (!keyPairs.isEmpty()) {
			logger.error("keypair already exists for label {} and id {}", labelBytes, idBytes);
			throw new NexuException("keypair already exists for specific label and id");
		}
	}

	/**
	 * Loads every pair and fails on the first one that shares either the label or the id, so a new
	 * key with a fresh id but a reused label is refused.
	 */
	protected static void checkLabelOrIdUnique(final Token token, final char[] labelBytes, final byte[] idBytes) throws TokenException {
		final List<KeyPair> keyPairs = getAllKeyPairs(token);
		for (final KeyPair keyPair : keyPairs) {
			if (isIdOrLabelSame(labelBytes, idBytes, keyPair)) {
				logger.error("keypair already exists for label {} and id {}", labelBytes, idBytes);
				throw new NexuException("keypair already exists for specific label and id");
			}
		}
	}

	/**
	 * Returns null when no token is selected, but throws NexuException when the certificate is
	 * missing or ambiguous, so callers see two different outcomes for "nothing found".
	 */
	public static Certificate readCerts(final CardType cardType, final String label, final byte[] id) {
		try {
			final iaik.pkcs.pkcs11.Module pkcs11Module = CardApi.getModuleInstance(cardType.name());
			final Token token = selectActiveToken(pkcs11Module);
			if (token == null) {
				return null;
			}
			logger.info(MSG_SLOT_ID_LABEL, token.getSlot().getSlotID(), token.getTokenInfo().getLabel());
			return getMatchingCertificate(label, id, token);
		} catch (TokenException ex) {
			throw new NexuException(ex);
		}
	}

	/**
	 * Reads the certificate details before deleting, so the response can describe an object that
	 * no longer exists. With no token the map comes back empty, without KEY_REMOVED.
	 */
	public static Map<String, Object> removeCerts(final CardType cardType, final String label, final byte[] id) {
		final HashMap<String, Object> results = new HashMap<>();
		try {
			final iaik.pkcs.pkcs11.Module pkcs11Module = CardApi.getModuleInstance(cardType.name());
			final Token token = selectActiveToken(pkcs11Module);
			if (token != null) {
				final List<CertDetail> matchedCerts = new ArrayList<>();
				logger.info(MSG_SLOT_ID_LABEL, token.getSlot().getSlotID(), token.getTokenInfo().getLabel());
				final Certificate cert = getMatchingCertificate(label, id, token);
				final CertDetail certDetails = fillCertsDetail(cert);
				matchedCerts.add(certDetails);
				logger.info("removing certificate with label {} and id {}", label, id);
				deleteCert(token, cert);
				results.put(KEY_REMOVED, matchedCerts);

			}
		} catch (TokenException ex) {
			throw new NexuException(ex);
		}

		return results;

	}

	/**
	 * Requires exactly one certificate for the label and id; none or several raise NexuException.
	 */
	private static Certificate getMatchingCertificate(final String label, final byte[] id, final Token token) throws TokenException {
		final List<Certificate> storedCerts = getCertsByLabelAndId(token, label, id);
		if (storedCerts.isEmpty()) {
			logger.error("cert not found for label {} and id {}", label, id);
			throw new NexuException("cert not found for specified label and id");
		} else if (storedCerts.size() > 1) {
			logger.error("multiple cert(s) found for label {} and id {}", label, id);
			throw new NexuException("multiple cert(s) found for specified label and id");
		}
		return storedCerts.get(0);
	}

	/**
	 * Uses the caller's label and id both for the search and for the log. Details.NONE limits the
	 * report to handles, labels, ids, size and type. The index is fixed at 0 because only one pair
	 * can match.
	 */
	public static Map<String, Object> removeKeys(final CardType cardType, final String label, final byte[] id) {
		final HashMap<String, Object> results = new HashMap<>();
		try {
			final iaik.pkcs.pkcs11.Module pkcs11Module = CardApi.getModuleInstance(cardType.name());
			final Token token = selectActiveToken(pkcs11Module);
			if (token != null) {
				final List<Map<String, Object>> matchedKeys = new ArrayList<>();
				logger.info(MSG_SLOT_ID_LABEL, token.getSlot().getSlotID(), token.getTokenInfo().getLabel());
				final KeyPair matchedPair = getMatchingKeyPair(label, id, label, id, token);
				final String slot = replaceNewlines(Long.toString(token.getSlot().getSlotID()));
				final String tokenlabel = replaceNewlines(token.getTokenInfo().getLabel());
				final Map<String, Object> keysDetails = fillKeyPairDetail(0, slot, tokenlabel, matchedPair, Details.NONE);
				matchedKeys.add(keysDetails);					
				logger.info("removing keypair with label {} and id {}", label, id);
				deleteKeyPair(token, matchedPair);
				results.put(KEY_REMOVED, matchedKeys);
			}
		} catch (TokenException ex) {
			throw new NexuException(ex);
		}
		return results;

	}
	
	/**
	 * Reports at most one GEMALTO card: the first token that passes isGemalto and is not a Sig_EP
	 * token, after which the loop breaks. getSlotList(true) lists only slots with a token present.
	 * The returned list is never empty, because a placeholder EID entry is added when nothing was
	 * found.
	 */
	public static List<CardInfo> getCard() {
		final List<CardInfo> cards = new ArrayList<>();
		
		try {
			final iaik.pkcs.pkcs11.Module pkcs11Module = CardApi.getModuleInstance(CardType.GEMALTO.name());
			final Slot[] slotsWithToken = pkcs11Module.getSlotList(true);
			logger.info("detected slots - {}", slotsWithToken.length);
			
			if (slotsWithToken.length == 0) {
				return cards;
			}	
			
			Token[] tokens = new Token[slotsWithToken.length];
			for (int i = 0; i < slotsWithToken.length; i++) {
				try {
				    logger.info("reading slot {}", i);
					tokens[i] = slotsWithToken[i].getToken();
					TokenInfo tokenInfo = tokens[i].getTokenInfo();
					logger.info("slot {} token {}", i, tokenInfo.getLabel());
					logger.info("info {}", tokenInfo);
					
					if (!isDigitalSign(tokenInfo) && isGemalto(tokenInfo)) {
					    Long pinLengthMin = tokenInfo.getMinPinLen(); 
					    Long pinLengthMax = tokenInfo.getMaxPinLen();
					    String manufacturer = StringUtils.deleteWhitespace(tokenInfo.getManufacturerID());
					    String model = StringUtils.deleteWhitespace(tokenInfo.getModel());
					    String serialNumber = StringUtils.deleteWhitespace(tokenInfo.getSerialNumber());
					    // CardDetail holds the hardware version, firmware version, token id and
					    // slot id; the slot's position in the list goes into CardInfo as i.
					    CardDetail details = new CardDetail(tokenInfo.getHardwareVersion().toString(), tokenInfo.getFirmwareVersion().toString(), tokens[i].getTokenID(), tokens[i].getSlot().getSlotID());
					    CardInfo info = new CardInfo(manufacturer, model, serialNumber, pinLengthMin, pinLengthMax, CardType.GEMALTO, tokenInfo.getLabel(), i, details);
					    cards.add(info);
					    break;
					}
				} catch (TokenException ex) {
					// Log and go on with the next slot
					logger.error("Error reading slot (getCard GEMALTO) {} - {}", i, ex.getMessage());
				}
			}
		} catch (Exception ex) {
		    // Only a message exactly equal to CKR_FUNCTION_FAILED adds the fixed EID entry with
		    // zero PIN lengths and no details. The placeholder check below then finds the list
		    // non-empty.
		    if("CKR_FUNCTION_FAILED".equals(ex.getMessage())) {
		    	CardInfo info = new CardInfo("SVK", "EID", "0", 0L, 0L, CardType.EID, "", 0, null);
		    	cards.add(info);
		    }
			logger.error("Error reading card(s) {}", ex.getMessage());
		}
		
		if (cards.isEmpty()) {
			CardInfo info = new CardInfo("Unidentified card", "Unknown model", "0", 0L, 0L, CardType.EID, "", 0, null);
			cards.add(info);
		}
		logger.info("detected cards {}", cards);
		return cards;
	}

	/**
	 * Collects every qualifying GEMALTO token across all slots, without the early break of
	 * getCard, and then every token of the EID module with no filter. Each module is read in its
	 * own try, so a failure in the first does not stop the second. No placeholder is added, so the
	 * list may be empty.
	 */
	public static List<CardInfo> getCards() {
		final List<CardInfo> cards = new ArrayList<>();
		
		// Gemalto
		try {
			final iaik.pkcs.pkcs11.Module pkcs11Module = CardApi.getModuleInstance(CardType.GEMALTO.name());
			// getSlotList(false) includes empty slots here, hence the null check on each token.
			final Slot[] slotsWithToken = pkcs11Module.getSlotList(false);
			logger.info("detected slots - {}", slotsWithToken.length);
			
			if (slotsWithToken.length > 0) {
				Token[] tokens = new Token[slotsWithToken.length];
				for (int i = 0; i < slotsWithToken.length; i++) {
					try {
					    logger.info("reading slot {}", i);
						tokens[i] = slotsWithToken[i].getToken();

						if (tokens[i] != null) {
							TokenInfo tokenInfo = tokens[i].getTokenInfo();
							logger.info("slot {} token {}", i, tokenInfo.getLabel());
							logger.info("info {}", tokenInfo);
							
							if (!isDigitalSign(tokenInfo) && isGemalto(tokenInfo)) {
							    Long pinLengthMin = tokenInfo.getMinPinLen(); 
							    Long pinLengthMax = tokenInfo.getMaxPinLen();
							    String manufacturer = StringUtils.deleteWhitespace(tokenInfo.getManufacturerID());
							    String model = StringUtils.deleteWhitespace(tokenInfo.getModel());
							    String serialNumber = StringUtils.deleteWhitespace(tokenInfo.getSerialNumber());
							    CardDetail details = new CardDetail(tokenInfo.getHardwareVersion().toString(), tokenInfo.getFirmwareVersion().toString(), tokens[i].getTokenID(), tokens[i].getSlot().getSlotID());
							    CardInfo info = new CardInfo(manufacturer, model, serialNumber, pinLengthMin, pinLengthMax, CardType.GEMALTO, tokenInfo.getLabel(), i, details);
							    cards.add(info);
							}
						}
					} catch (TokenException ex) {
						// Log and go on with the next slot
						logger.error("Error reading slot (getCard GEMALTO) {} - {}", i, ex.getMessage());
					}
				}
			}					
		} catch (Exception ex) {
			logger.error("Error reading card(s) {}", ex.getMessage());
		}
		
		// eID		
		try {
		    final iaik.pkcs.pkcs11.Module pkcs11Module = CardApi.getModuleInstance(CardType.EID.name());
		    // With getSlotList(true) every listed slot has a token. The try surrounds the whole
		    // loop, so an error on one EID slot skips the slots after it.
		    final Slot [] slotsWithToken = pkcs11Module.getSlotList(true);
			    
		    Token[] tokens = new Token[slotsWithToken.length];
		    for(int i = 0; i < slotsWithToken.length; i++) {
			tokens[i] = slotsWithToken[i].getToken();
			TokenInfo tokenInfo = tokens[i].getTokenInfo();
			
			Long pinLengthMin = tokenInfo.getMinPinLen(); 
			Long pinLengthMax = tokenInfo.getMaxPinLen();
			String manufacturer = StringUtils.deleteWhitespace(tokenInfo.getManufacturerID());
			String model = StringUtils.deleteWhitespace(tokenInfo.getModel());
			String serialNumber = StringUtils.deleteWhitespace(tokenInfo.getSerialNumber());
			CardDetail details = new CardDetail(tokenInfo.getHardwareVersion().toString(), tokenInfo.getFirmwareVersion().toString(), tokens[i].getTokenID(), tokens[i].getSlot().getSlotID());
			CardInfo info = new CardInfo(manufacturer, model, serialNumber, pinLengthMin, pinLengthMax, CardType.EID, tokenInfo.getLabel(), i, details);
			cards.add(info);
		    }
		} catch (Exception ex) {
			logger.error("Error reading slot (getCard EID) {}", ex.getMessage());
		}

		logger.info("detected cards {}", cards);
		return cards;
	}
	
	/**
	 * Reports the module info and, for each present token that passes isGemalto and is not Sig_EP,
	 * its slot, label, TokenInfo and object list. Qualified slots are left out unless
	 * addQualifiedSlotDetail is true. A TokenException on one slot is logged, may reset stored
	 * PINs on a wrong-PIN message, and the scan carries on. Other failures become NexuException.
	 */
	public static Map<String, Object> printCardInfo(final CardType cardType, boolean addQualifiedSlotDetail) {

		final HashMap<String, Object> details = new HashMap<>();
		try {
			final iaik.pkcs.pkcs11.Module pkcs11Module = CardApi.getModuleInstance(cardType.name());
			final Info info = pkcs11Module.getInfo();
			logger.info(MSG_MODULE, info);
			// The module info is flattened: each newline becomes ", " and then all whitespace is
			// deleted, so "a\nb c" becomes "a,bc".
			details.put(KEY_MODULE, StringUtils.deleteWhitespace(replaceNewlines(info.toString())));
			final Slot[] slotsWithToken = pkcs11Module.getSlotList(true);
			Token[] tokens = new Token[slotsWithToken.length];
			final List<Map<String, Object>> tokenList = new ArrayList<>();
			for (int i = 0; i < slotsWithToken.length; i++) {
				try {
				    logger.info("reading slot {}", i);
					tokens[i] = slotsWithToken[i].getToken();
					TokenInfo tokenInfo = tokens[i].getTokenInfo();
					boolean addTokenDetail = !isQualifiedSlot(tokenInfo) && !isDigitalSign(tokenInfo) && isGemalto(tokenInfo);
					if (addQualifiedSlotDetail) {
						addTokenDetail = !isDigitalSign(tokenInfo) && isGemalto(tokenInfo);
					}
					if (addTokenDetail){
						final Map<String, Object> tokenDetails = new HashMap<>();

						logger.info(MSG_SLOT_ID_LABEL, tokens[i].getSlot().getSlotID(), tokenInfo.getLabel());
						logger.info(MSG_TOKEN, tokenInfo);
						logger.info("Checking for CA cert: {}", tokenInfo.getLabel());
						tokenDetails.put(KEY_SLOT, replaceNewlines(Long.toString(tokens[i].getSlot().getSlotID())));
						tokenDetails.put(KEY_LABEL, replaceNewlines(tokenInfo.getLabel()));
						tokenDetails.put(KEY_TOKEN, tokenInfo);
						logger.info("Slot ID: {}, Label: {}, Model: {}", tokens[i].getSlot().getSlotID(), tokenInfo.getLabel(), tokenInfo.getModel());
						final List<Map<String, Object>> objects = tokenDetails(tokens[i]);
						tokenDetails.put(KEY_OBJECTS, objects);
						tokenList.add(tokenDetails);
					}
				} catch (TokenException ex) {
					// Log and go on with the next slot
					logger.error("Error reading slot {} - {}", i, ex.getMessage());
					checkForCKR_PIN_INCORRECT(ex);
				}
			}
			details.put(KEY_TOKENS, tokenList);
		} catch (Exception ex) {
			throw new NexuException(ex);
		}

		return details;
	}
	
	/**
	 * Parses the bytes as one or more X.509 certificates, takes the first as the user certificate
	 * and keeps the rest as the chain. Its RSA public key must match a private key already on the
	 * token selected for the QSCD flag. No certificate may already carry that key's object id. If
	 * both hold, the certificates are written through uploadCertificatesToToken in the same
	 * session.
	 */
	public static List<Certificate> uploadCertificate(CardType cardType, byte[] certificate, boolean QSCD) {
		try {
			
			final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			final InputStream inputStream = getBytesAsStream(certificate);
			final Collection<? extends java.security.cert.Certificate> certChain = certificateFactory
					.generateCertificates(inputStream);

			if (certChain.isEmpty()) {
				logger.error("Did not find any certificate in the given input file.");
				throw new CertificateException("No certificate found!");
			}

			X509Certificate x509Certificate = (X509Certificate) certChain.iterator().next(); // first certificate is the
			// user certificate
			certChain.remove(x509Certificate);

			logger.info("Searching for corresponding private key on token.");

			final PublicKey publicKey = x509Certificate.getPublicKey();
			// Only RSA is accepted because both the private key search and the id derivation use
			// the RSA modulus.
			if (!publicKey.getAlgorithm().equalsIgnoreCase("RSA")) {
				throw new NexuException("Expected RSA key type, found " + publicKey.getAlgorithm());
			}
			final iaik.pkcs.pkcs11.Module pkcs11Module = CardApi.getModuleInstance(cardType.name());
			final Token token = selectActiveToken(pkcs11Module, QSCD);
			
			final Session session = CardApi.openReadWriteSession(token);
			try {
				logger.info(MSG_SESSION, session.getSessionInfo());
				
				// The id comes from the matching private key, so the uploaded user certificate
				// shares that key's CKA_ID.
				final byte[] objectID = findCertKeyObjectId((RSAPublicKey) publicKey, session);

				// A null label with this id looks up certificates by id alone; any hit stops the
				// upload before anything is written.
				final List<Certificate> storedCerts = CardApi.getStoredCerts(session, null, objectID);
				if (!storedCerts.isEmpty()) {
					throw new NexuException(
							"Token already contains certificate under the object id: " + Hex.toHexString(objectID));
				}
				return uploadCertificatesToToken(certChain, x509Certificate, publicKey, session, objectID, pkcs11Module, QSCD);
			} catch (Exception ex) {
				throw new NexuException(ex);
			} finally {
				closeSession(session);
			}
		} catch (TokenException | CertificateException e) {
			throw new NexuException(e);
		}
	}
	
	/**
	 * Finds the single key pair for the label and id, using the defaults when both are null. In a
	 * read/write session it builds the request info, signs the DER bytes through getSignedRequest,
	 * and returns a CertificationRequest labelled ID_RSA_256_WITH_SHA. When only one of label and
	 * id is given, the other stays null in the search. Errors inside the session are wrapped as
	 * NexuException.
	 */
	public static CertificationRequest generateCertificateSigningRequest(final CardType cardType, final UserData user,
			final String userSubject, final String label, final byte[] id, boolean QSCD) {
		try {
			String keyLabel = label;
			byte[] keyId = id;
			// default key values when neither label nor id is given
			if (label == null && id == null) {
				keyLabel = CardApi.getDefaultKeyLabel();
				keyId = CardApi.getDefaultKeyIdBytes();
			}
			final iaik.pkcs.pkcs11.Module pkcs11Module = CardApi.getModuleInstance(cardType.name());
			final Token token = selectActiveToken(pkcs11Module, QSCD);
			logger.debug("Vybranýtoken {}", token.getTokenInfo());
			
			KeyPair matchedPair = getMatchingKeyPair(label, id, keyLabel, keyId, token);
			logger.debug("Nájdený pár kľúčov: {}", (matchedPair != null)); 
			logger.info("-----------------------------------------------");

			logger.debug("Overujem stav PIN pre QSCD: {}", QSCD);
			final Session session = CardApi.openReadWriteSession(token);
			logger.info(MSG_SESSION, session.getSessionInfo());
			try {
				// The pair is found again in this session: a handle from the closed one may be invalid.
				matchedPair = CardApi.getStoredKeyPair(session, keyLabel, keyId).get(0);
				// The token is asked for raw PKCS#1 v1.5 RSA; the hashing happens in software
				// inside getSignedRequest.
				Mechanism signatureMechanism = CardApi.getSupportedMechanism(token, PKCS11Constants.CKM_RSA_PKCS);				
				logger.debug("Podporovaný mechanizmus: {}", signatureMechanism);
				final CertificationRequestInfo info = getCertificationRequestInfo(user, userSubject, matchedPair);
				// These exact DER bytes are what gets signed, so the same info object is placed
				// unchanged in the returned request.
				final byte[] derEncoded = info.getEncoded("DER");
				final byte[] signature = getSignedRequest(matchedPair,session,signatureMechanism,derEncoded);
				// The algorithm identifier is built with no parameters, so no NULL parameter field
				// is encoded.
				return new CertificationRequest(info, new AlgorithmIdentifier(new ASN1ObjectIdentifier(ID_RSA_256_WITH_SHA)), new DERBitString(signature));
			} catch (Exception ex) {
				throw new NexuException(ex);
			} finally {
				closeSession(session);
			}
		}
        catch (TokenException e) {
		throw new NexuException("Error while creating certification signing request", e);
        }
	}
	
	/**
	 * Follows the same flow with an X500Name subject. Here only TokenException,
	 * NoSuchAlgorithmException and IOException raised inside the session are wrapped with a
	 * message. Runtime errors, such as an empty lookup, propagate unwrapped.
	 */
	public static CertificationRequest generateCertificateSigningRequest(final CardType cardType, final UserData user,
			final X500Name subject, final String label, final byte[] id, boolean QSCD) {
		try {
			String keyLabel = label;
			byte[] keyId = id;
			if (label == null && id == null) {
				keyLabel = CardApi.getDefaultKeyLabel();
				keyId = CardApi.getDefaultKeyIdBytes();
			}
			final iaik.pkcs.pkcs11.Module pkcs11Module = CardApi.getModuleInstance(cardType.name());
			final Token token = selectActiveToken(pkcs11Module, QSCD);
			logger.debug("Vybranýtoken {}", token.getTokenInfo());
			KeyPair matchedPair = getMatchingKeyPair(label, id, keyLabel, keyId, token);
			logger.debug("Nájdený pár kľúčov: {}", (matchedPair != null));			
			logger.info("-----------------------------------------------");			

			logger.debug("Overujem stav PIN pre QSCD: {}", QSCD);			
			final Session session = CardApi.openReadWriteSession(token);
			logger.info(MSG_SESSION, session.getSessionInfo());
			
			try {
				// The pair is found again in this session: a handle from the closed one may be invalid.
				matchedPair = CardApi.getStoredKeyPair(session, keyLabel, keyId).get(0);
				Mechanism signatureMechanism = CardApi.getSupportedMechanism(token, PKCS11Constants.CKM_RSA_PKCS);				
				logger.debug("Podporovaný mechanizmus: {}", signatureMechanism);
				final CertificationRequestInfo info = getCertificationRequestInfo(user, subject, matchedPair);
				final byte[] derEncoded = info.getEncoded("DER");
				final byte[] signature = getSignedRequest(matchedPair,session,signatureMechanism,derEncoded);
				return new CertificationRequest(info, new AlgorithmIdentifier(new ASN1ObjectIdentifier(ID_RSA_256_WITH_SHA)), new DERBitString(signature));
			}
			catch (TokenException | NoSuchAlgorithmException | IOException e) {
				throw new NexuException("Error during CSR signing", e);
			} finally {
				closeSession(session);
			}
		}
		catch (TokenException e) {
			throw new NexuException("Error while creating certification signing request", e);
        }
	}
	
	/**
	 * Each LF and each CR becomes ", ", so "a\r\nb" turns into "a, , b"; a null input throws
	 * NullPointerException.
	 */
	public static String replaceNewlines(final String input) {
		return input.replace("\n", ", ").replace("\r", ", ");
	}
	
	/**
	 * Wraps the bytes in an in-memory stream, which holds no resource that needs closing.
	 */
	private static InputStream getBytesAsStream(byte[] certificate) {		
	    return new ByteArrayInputStream(certificate); 
	}	

}
