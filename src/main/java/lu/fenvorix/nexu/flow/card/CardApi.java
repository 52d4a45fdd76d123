/*
 * Wraps the IAIK PKCS#11 wrapper to load and cache modules, open and log in to token sessions,
 * generate RSA key pairs and search tokens for certificates and key pairs. All state is static and
 * shared by every caller: the module cache plus two cached PINs that openReadWriteSession and
 * openReadOnlySession read at call time, so the PINs must be set before those calls. Key
 * generation builds public and private templates, then narrows their usage flags from the token's
 * mechanism info. Every search runs findObjectsInit, repeated single-object findObjects and
 * findObjectsFinal on one session before returning.
 */
package lu.fenvorix.nexu.flow.card;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.SessionInfo;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.BooleanAttribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.Certificate;
import iaik.pkcs.pkcs11.objects.CharArrayAttribute;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.HardwareFeature;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.ObjectClassAttribute;
import iaik.pkcs.pkcs11.objects.PKCS11Object;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.Storage;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Vector;

import lu.fenvorix.nexu.NexuException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardApi {

	protected final static Logger logger = LoggerFactory.getLogger(CardApi.class);
	/**
	 * Appended to the log format in getMatchingObjects, so each found object logs as " found:
	 * <object>".
	 */
	public static final String MSG_FOUND = " found: {}";
	/**
	 * Public exponent used by generateRSAKeypair whenever the caller passes a null exponent.
	 */
	protected static final byte[] DEFAULT_EXPONENT = {0x01, 0x00, 0x01};
	/**
	 * Modules keyed by a caller-chosen name; a name maps to the module that was loaded and
	 * initialized the first time that name was requested.
	 */
	protected static Map<String,Module> pkcs11ModuleMap = new HashMap<>();
	/**
	 * Cleared by openAuthorizedSession after an incorrect-PIN or function-failed login, and by
	 * resetPinCodes.
	 */
	protected static String pinCode = null;
	/**
	 * Used instead of pinCode when isQualifiedSlot holds for the token.
	 */
	protected static String pinForQualifiedSlot = null;
	/**
	 * Returned only through getDefaultKeyIdBytes; the generation methods here never read it
	 * themselves.
	 */
	protected static final byte[] NFQES_DEFAULT_KEY_ID = {0x39, 0x30,0x00,0x00};
	protected static final String NFQES_DEFAULT_KEY_LABEL = "NFQES certificate";
	protected static final int NFQES_DEFAULT_KEY_SIZE = 4096;
	/**
	 * Fallback id for getKeyPairIdBytes when the caller gives no id.
	 */
	protected static final byte[] RSA_DEFAULT_KEY_ID = {0x49, 0x40, 0x10, 0x10};
	/**
	 * Prefix joined with the key size by getKeyPairLabelBytes, giving a label like "RSA_2048".
	 */
	protected static final String RSA_DEFAULT_KEY_LABEL = "RSA_";
	protected static final int RSA_DEFAULT_KEY_SIZE = 2048;

	/**
	 * Cache lookup only; returns null for a name never loaded and never loads anything.
	 */
	public static Module getModuleInstance(String name) {
		if (pkcs11ModuleMap.containsKey(name)) {
			return pkcs11ModuleMap.get(name);
		}
			return null;
	}

	/**
	 * Drops the module from the cache and hands it back; the module is not finalized here.
	 */
	public static Module removeModuleInstance(String name) {
		if (pkcs11ModuleMap.containsKey(name)) {
			return pkcs11ModuleMap.remove(name);
		}
			return null;
	}


	/**
	 * The path is used only when the name is not yet cached; a later call with the same name and
	 * another path returns the module loaded first.
	 */
	public static Module getModuleInstance(String name, String path) throws IOException, TokenException {
		if (!pkcs11ModuleMap.containsKey(name)) {
			Module instance = Module.getInstance(path);
			// A module has to be initialized before its slots and tokens can be used; null means
			// no custom initialization arguments.
			instance.initialize(null);
			pkcs11ModuleMap.put(name, instance);
		}
			return pkcs11ModuleMap.get(name);
	}

	/**
	 * True once any module has been cached, whatever its name.
	 */
	public static boolean isModuleInstanced() {
		return !pkcs11ModuleMap.isEmpty();
	}

	public static String getPinCode() {
		return pinCode;
	}

	public static void setPinCode(String pinCode) {
		CardApi.pinCode = pinCode;
	}

	public static String getPinForQualifiedSlot() {
		return pinForQualifiedSlot;
	}

	public static void setPinForQualifiedSlot(String pinForQualifiedSlot) {
		CardApi.pinForQualifiedSlot = pinForQualifiedSlot;
	}

	/**
	 * Builds fresh char arrays from the cached PIN strings on each call; an unset PIN is passed as
	 * null.
	 */
	public static Session openReadWriteSession(Token token) throws TokenException {
		return openAuthorizedSession(token, true, pinCode != null ? pinCode.toCharArray() : null, pinForQualifiedSlot != null ? pinForQualifiedSlot.toCharArray() : null);
	}

	public static Session openReadOnlySession(Token token) throws TokenException {
		return openAuthorizedSession(token, false, pinCode != null ? pinCode.toCharArray() : null, pinForQualifiedSlot != null ? pinForQualifiedSlot.toCharArray() : null);
	}

	/**
	 * Open negotiated session in order to perform operations.
	 *
	 * @param token    Token for negotiated session
	 * @param rwSession true for a read-write session, false for read-only
	 * @param pswPin - password if provided otherwise null
	 * @param pinQ - PIN used for a qualified slot, otherwise null
	 * @return PKCS#11 session.
	 * @throws TokenException Failed to open or login to session.
	 * @throws NullPointerException Token is null
	 */
	public static Session openAuthorizedSession(Token token, boolean rwSession, char[] pswPin, char[] pinQ) throws TokenException {

		// Checked before getTokenInfo so a null token fails with a clear message instead of inside
		// the wrapper.
		if (token == null) {
			logger.error("Token is null. Cannot open a session.");
			throw new NullPointerException("Argument 'token' must not be null.");
		}

		char[] pin = null;
		TokenInfo tokenInfo = token.getTokenInfo();

		logger.info("isQualifiedSlot: " + isQualifiedSlot(tokenInfo));

		// The PIN is picked before the session opens, even though it is only used if login turns
		// out to be required.
		pin = assignPinForLogin(pswPin, tokenInfo, pinQ);

		Session session;
		try {
			logger.debug("Opening session. Token label: {}, Read-write: {}", tokenInfo.getLabel(), rwSession);
			// Opens a serial session with no application object and no notification callback.
			session = token.openSession(Token.SessionType.SERIAL_SESSION, rwSession, null, null);
			logger.debug("Session opened successfully.");

		} catch (final Exception e) {
			logger.error("Failed to open session for token: {}", tokenInfo.getLabel(), e);
			// Logs the token label and rethrows the same exception unchanged.
			throw e;
		}

		// Tokens that need no login return the open session at once and the chosen PIN is ignored.
		if (!tokenInfo.isLoginRequired()) {
			logger.debug("Login not required for token: {}", tokenInfo.getLabel());
			return session;
		}

		try {
			// With a protected authentication path the PIN is entered on the reader itself, so
			// null is passed to login.
			if (tokenInfo.isProtectedAuthenticationPath()) {
				logger.warn("Protected Authentication Path detected. Prompting for PIN on the reader.");
				session.login(Session.UserType.USER, null);
			} else {
				logger.debug("Attempting to login with provided PIN.");
				session.login(Session.UserType.USER, pin);
				logger.info("Login successful.");
			}
		} catch (final PKCS11Exception ex) {
			// The caller gets no session, so it is closed here.
			session.closeSession();
			// All three branches rethrow; only an incorrect PIN or a function failure also clears
			// pinCode, so the next openReadWriteSession or openReadOnlySession passes null;
			// pinForQualifiedSlot is kept.
			if (ex.getErrorCode() == PKCS11Constants.CKR_PIN_INCORRECT
					|| ex.getErrorCode() == PKCS11Constants.CKR_FUNCTION_FAILED) {
				logger.warn("Incorrect PIN or login failed. Resetting cached PIN.");
				CardApi.setPinCode(null);
				throw ex;
			} else if (ex.getErrorCode() == PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN) {
				logger.info("User already logged in.");
				throw ex;
			} else {
				throw ex;
			}
		}
		return session;
	}

	/**
	 * For a qualified slot the qualified PIN wins, else the ordinary one; for example pswPin
	 * "1111" and pinQ "2222" give "2222" on a qualified slot and "1111" otherwise.
	 */
	private static char[] assignPinForLogin(char[] pswPin, TokenInfo tokenInfo, char[] pinForQualifiedSlot) {
		char[] pin;
		if (CardApi.isQualifiedSlot(tokenInfo)) {
			pin = pinForQualifiedSlot;
		} else {
			pin = pswPin;
		}
		return pin;
	}

	/**
	 * Checks whether the token is a qualified Gemalto slot that is not a digital-sign slot.
	 *
	 * @param tokenInfo the token info
	 * @return true if case is satisfied
	 */
	private static boolean isQualifiedSlot(TokenInfo tokenInfo) {
		return CardOperations.isQualifiedSlot(tokenInfo) && !CardOperations.isDigitalSign(tokenInfo)
				&& CardOperations.isGemalto(tokenInfo);
	}

	/**
	 * Passes inToken false, so CKA_TOKEN is left out of both templates and the keys are session
	 * objects that the token removes when the session closes; TokenException is wrapped in
	 * NexuException.
	 */
	public static KeyPair createRSAKeyPair(Token token, Session session, char[] label, byte[] id, byte[] exponent, int keysize) {
		KeyPair createdKeyPair = null;
		try {
			createdKeyPair = generateRSAKeypair(token, session, keysize, label, id, exponent, false);
		} catch (TokenException e) {
			logger.error("Exception generating RSA key pair ");
			throw new NexuException(e);
		}
		return createdKeyPair;
	}

	/**
	 * Same as createRSAKeyPair but with inToken true, so both keys are stored persistently on the
	 * token.
	 */
	public static KeyPair createAndStoreRSAKeyPair(Token token, Session session, char[] label, byte[] id, byte[] exponent, int keysize) {
		KeyPair createdKeyPair = null;
		try {
			createdKeyPair = generateRSAKeypair(token, session, keysize, label, id, exponent, true);
		} catch (TokenException e) {
			logger.error("Exception generating RSA key pair ");
			throw new NexuException(e);
		}
		return createdKeyPair;
	}

	/**
	 * Builds matching RSA public and private templates sharing id and label, fills usage flags
	 * from a supported RSA mechanism, then asks the session to generate the pair on the token.
	 */
	protected static KeyPair generateRSAKeypair(Token token, Session session, int keysize, char[] labelBytes, byte[] idBytes, byte[] exponent, boolean inToken) throws TokenException {
		byte[] exponentBytes = exponent != null ? exponent : getKeyPairExponent();

		final HashSet<Mechanism> supportedMechanisms = new HashSet<>(Arrays.asList(token.getMechanismList()));
		MechanismInfo signatureMechanismInfo = null;
		// Takes the info of the first RSA mechanism the token lists, checked in the order PKCS,
		// X_509, 9796, OAEP; with none, the fixed defaults below stay in force.
		if(supportedMechanisms.contains(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS))) {
			signatureMechanismInfo = token.getMechanismInfo(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS));
		} else if(supportedMechanisms.contains(Mechanism.get(PKCS11Constants.CKM_RSA_X_509))) {
			signatureMechanismInfo = token.getMechanismInfo(Mechanism.get(PKCS11Constants.CKM_RSA_X_509));
		} else if(supportedMechanisms.contains(Mechanism.get(PKCS11Constants.CKM_RSA_9796))) {
			signatureMechanismInfo = token.getMechanismInfo(Mechanism.get(PKCS11Constants.CKM_RSA_9796));
		} else if(supportedMechanisms.contains(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS_OAEP))) {
			signatureMechanismInfo = token.getMechanismInfo(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS_OAEP));
		}

		// Throws TokenException before any template is built when the token cannot generate RSA
		// key pairs.
		Mechanism keyPairGenMechanism = getSupportedMechanism(token, PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN);

		RSAPublicKey publicKeyTemplate = new RSAPublicKey();

		publicKeyTemplate.getId().setByteArrayValue(idBytes);
		publicKeyTemplate.getLabel().setCharArrayValue(labelBytes);
		publicKeyTemplate.getModulusBits().setLongValue((long) keysize);
		// CKA_TOKEN is sent only when inToken is true; when false it is omitted and the token
		// applies its default for the object.
		publicKeyTemplate.getToken().setBooleanValue(inToken);
		publicKeyTemplate.getToken().setPresent(inToken);
		publicKeyTemplate.getObjectClass().setLongValue(PKCS11Constants.CKO_PUBLIC_KEY);
		publicKeyTemplate.getObjectClass().setPresent(true);
		publicKeyTemplate.getKeyType().setLongValue(PKCS11Constants.CKK_RSA);
		publicKeyTemplate.getKeyType().setPresent(true);
		publicKeyTemplate.getKeyGenMechanism().setLongValue(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN);
		// The generation mechanism is recorded but marked absent, so it is not part of the
		// template sent to the token.
		publicKeyTemplate.getKeyGenMechanism().setPresent(false);

		// Fixed usage defaults, overridden below when mechanism info was found.
		publicKeyTemplate.getModifiable().setBooleanValue(Boolean.TRUE);
		publicKeyTemplate.getPrivate().setBooleanValue(Boolean.FALSE);
		publicKeyTemplate.getVerify().setBooleanValue(Boolean.TRUE);
		publicKeyTemplate.getEncrypt().setBooleanValue(Boolean.TRUE);
		publicKeyTemplate.getPublicExponent().setByteArrayValue(exponentBytes);
		publicKeyTemplate.getPublicExponent().setPresent(true);

		RSAPrivateKey privateKeyTemplate = new RSAPrivateKey();
		privateKeyTemplate.getId().setByteArrayValue(idBytes);
		privateKeyTemplate.getLabel().setCharArrayValue(labelBytes);
		privateKeyTemplate.getToken().setBooleanValue(inToken);
		privateKeyTemplate.getToken().setPresent(inToken);
		privateKeyTemplate.getObjectClass().setLongValue(PKCS11Constants.CKO_PRIVATE_KEY);
		privateKeyTemplate.getObjectClass().setPresent(true);
		privateKeyTemplate.getKeyType().setLongValue(PKCS11Constants.CKK_RSA);
		privateKeyTemplate.getKeyType().setPresent(true);
		privateKeyTemplate.getKeyGenMechanism().setLongValue(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN);
		privateKeyTemplate.getKeyGenMechanism().setPresent(false);

		privateKeyTemplate.getPrivate().setBooleanValue(Boolean.TRUE);
		privateKeyTemplate.getModifiable().setBooleanValue(Boolean.TRUE);
		privateKeyTemplate.getSign().setBooleanValue(Boolean.TRUE);
		privateKeyTemplate.getDecrypt().setBooleanValue(Boolean.TRUE);

		// Copies the mechanism's capabilities into the key usages, so for example a mechanism that
		// reports no decrypt gives a private key with decrypt false despite the default above.
		if(signatureMechanismInfo != null) {
			publicKeyTemplate.getVerify().setBooleanValue(signatureMechanismInfo.isVerify());
			publicKeyTemplate.getVerifyRecover().setBooleanValue(signatureMechanismInfo.isVerifyRecover());
			publicKeyTemplate.getEncrypt().setBooleanValue(signatureMechanismInfo.isEncrypt());
			publicKeyTemplate.getDerive().setBooleanValue(signatureMechanismInfo.isDerive());
			publicKeyTemplate.getWrap().setBooleanValue(signatureMechanismInfo.isWrap());

			privateKeyTemplate.getSign().setBooleanValue(signatureMechanismInfo.isSign());
			privateKeyTemplate.getSignRecover().setBooleanValue(signatureMechanismInfo.isSignRecover());
			privateKeyTemplate.getDecrypt().setBooleanValue(signatureMechanismInfo.isDecrypt());
			privateKeyTemplate.getDerive().setBooleanValue(signatureMechanismInfo.isDerive());
			privateKeyTemplate.getUnwrap().setBooleanValue(signatureMechanismInfo.isUnwrap());
		}

		logger.info("template public {} private {}", publicKeyTemplate, privateKeyTemplate);
		// Returns the wrapper's pair of public and private key objects created on the token.
		return session.generateKeyPair(keyPairGenMechanism, publicKeyTemplate, privateKeyTemplate);
	}

	private static byte[] getKeyPairExponent() {
		return DEFAULT_EXPONENT;
	}

	public static byte[] getDefaultKeyIdBytes() {
		return NFQES_DEFAULT_KEY_ID;
	}

	public static String getDefaultKeyLabel() {
		return NFQES_DEFAULT_KEY_LABEL;
	}

	public static int getDefaultKeySize() {
		return NFQES_DEFAULT_KEY_SIZE;
	}

	/**
	 * Returns the caller's id when given, otherwise RSA_DEFAULT_KEY_ID.
	 */
	public static byte[] getKeyPairIdBytes(byte[] id) {
		return (id != null) ? id : RSA_DEFAULT_KEY_ID;
	}

	/**
	 * Unboxes the given size or falls back to 2048 when null.
	 */
	public static int getKeyPairSize(Integer keysize) {
		return (keysize != null) ? keysize : RSA_DEFAULT_KEY_SIZE;
	}

	/**
	 * A null label with keysize 4096 yields "RSA_4096"; a given label is used as is and the size
	 * is ignored.
	 */
	public static char[] getKeyPairLabelBytes(int keysize, String label) {
		String name = label !=null ? label : RSA_DEFAULT_KEY_LABEL+keysize;
		return name.toCharArray();
	}

	/**
	 * The mechanism object is built first so its name can go into the error message when the token
	 * lacks it.
	 */
	public static Mechanism getSupportedMechanism(Token token, long mechCode) throws TokenException {
		Mechanism mech = Mechanism.get(mechCode);
		if (!supports(token, mechCode)) {
			String msg = "Mechanism " + mech.getName() + " is not supported";
			logger.error(msg);
			throw new TokenException(msg);
		}
		return mech;
	}

	/**
	 * Scans the token's mechanism list on every call, matching by numeric code.
	 */
	public static boolean supports(Token token, long mechCode) throws TokenException {
		for (Mechanism mech : token.getMechanismList()) {
			if (mech.getMechanismCode() == mechCode) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Enumerates every object on the token, one per findObjects call, and returns a map per object
	 * with its handle, type name, wrapper class name and the object itself.
	 */
	public static List<Map<String,Object>> readTokenDetails(Session session) throws TokenException {
		List<Map<String,Object>> objectsList = new ArrayList<>();
		SessionInfo sessionInfo = session.getSessionInfo();
		logger.info("using session: {}", sessionInfo);
		int limit = 0;
		int counter = 0;

		// A null template matches every object visible to the session.
		session.findObjectsInit(null);
		PKCS11Object[] objects = session.findObjects(1);
		if (0 < objects.length) {
			counter++;
		}

		// limit stays 0, which means no cap, so the loop runs until findObjects returns nothing;
		// counter ends as the total, for example 1 after the first fetch plus 1 for each of two
		// more objects gives 3.
		while ((objects.length > 0) && (0 == limit || counter < limit)) {
			PKCS11Object object = objects[0];
			if (object != null) {
				logger.info("Object with handle: {}", object.getObjectHandle());
				String objectType = getObjectType(object);
				if ("Storage".equalsIgnoreCase(objectType)) {
					logger.info("{} <{}>", objectType, object.getObjectHandle());
					logger.info("{}", object);
				} else {
					logger.info("{} <{}>", objectType, object.getObjectHandle());
				}
				Map<String,Object> entry = new HashMap<>();
				entry.put("handle",object.getObjectHandle());
				entry.put("type", objectType);
				entry.put("class",object.getClass().getName());
				entry.put("obj", object);
				objectsList.add(entry);
				objects = session.findObjects(1);
				counter += objects.length;
			}
		}
		// Ends the search so the session can start another findObjectsInit.
		session.findObjectsFinal();
		logger.info("found objects on this token: {}", counter);
		return objectsList;
	}

	/**
	 * Keys and certificates are Storage subclasses in the wrapper, so they report "Storage"; the
	 * first matching instanceof decides.
	 */
	private static String getObjectType(PKCS11Object object) {
		String objectType = "";
		if (object instanceof Storage) {
			objectType = "Storage";
		} else if (object instanceof iaik.pkcs.pkcs11.objects.Mechanism) {
			objectType = "Mechanism";
		} else if (object instanceof GenericTemplate) {
			objectType = "GenericTemplate";
		} else if (object instanceof HardwareFeature) {
			objectType = "HardwareFeature";
		} else {
			objectType = "Unknown";
		}
		return objectType;
	}

	/**
	 * A null label or id adds no filter for it; the cast to Certificate relies on the template
	 * restricting the object class to certificates.
	 */
	public static List<Certificate> getStoredCerts(Session session, String label, byte[] id) throws TokenException {
		logger.info("Find certs.");
		CharArrayAttribute labelAttribute = null;
		if (label != null) {
			labelAttribute = new CharArrayAttribute(PKCS11Constants.CKA_LABEL);
			labelAttribute.setValue(label.toCharArray());
		}
		ByteArrayAttribute idAttribute = null;
		if (id != null) {
			idAttribute = new ByteArrayAttribute(PKCS11Constants.CKA_ID);
			idAttribute.setByteArrayValue(id);
		}


		GenericTemplate certsTemplate = getSearchCertsTemplate(labelAttribute, idAttribute);

		List<PKCS11Object> allCerts = getMatchingObjects(session, certsTemplate);
		List<Certificate> certs = new ArrayList<>();
		for(PKCS11Object c : allCerts) {
			certs.add((Certificate) c);
		}

		return certs;
	}

	/**
	 * Looks up signing private keys and then public keys with the same optional label and id
	 * filters, and pairs them; either search coming back empty gives an empty list.
	 */
	public static List<KeyPair> getStoredKeyPair(Session session, String label, byte[] id) throws TokenException {
		logger.info("Find keys.");

		CharArrayAttribute labelAttribute = null;
		if (label != null) {
			labelAttribute = new CharArrayAttribute(PKCS11Constants.CKA_LABEL);
			labelAttribute.setValue(label.toCharArray());
		}
		ByteArrayAttribute idAttribute = null;
		if (id != null) {
			idAttribute = new ByteArrayAttribute(PKCS11Constants.CKA_ID);
			idAttribute.setByteArrayValue(id);
		}

		GenericTemplate privateKeyTemplate = getSearchPrivateKeyTemplate(labelAttribute, idAttribute);


		List<PKCS11Object> signatureKeys = getMatchingObjects(session, privateKeyTemplate);
		if (signatureKeys.isEmpty()) {
			String msg = "There is no object with a CKA_SIGN attribute set to true.";
			logger.error(msg);
			return Collections.emptyList();
		}
		List<PrivateKey> privateSignatureKeys = new ArrayList<>();
		for (PKCS11Object signatureKey : signatureKeys) {
			// Only wrapper PrivateKey instances are kept for pairing.
			if (signatureKey instanceof PrivateKey) {
				privateSignatureKeys.add((PrivateKey) signatureKey);
			}
		}

		GenericTemplate publicKeyTemplate = getSearchPublicKeyTemplate(labelAttribute, idAttribute);

		List<PKCS11Object> publicKeys = getMatchingObjects(session, publicKeyTemplate);
		if (publicKeys.isEmpty()) {
			String msg = "There is no object with a CKA_SIGN attribute set to true.";
			logger.error(msg);
			return Collections.emptyList();
		}
		List<PublicKey> publicSignatureKeys = new ArrayList<>();
		for (PKCS11Object publicKey : publicKeys) {
			// Only wrapper PublicKey instances are kept for pairing.
			if (publicKey instanceof PublicKey) {
				publicSignatureKeys.add((PublicKey) publicKey);
			}
		}
		logger.info("found keys on this token public: {} private: {}", publicSignatureKeys.size(),	privateSignatureKeys.size());

		return toKeyPairsList(privateSignatureKeys, publicSignatureKeys);
	}

	/**
	 * A public key is paired with the first private key that has an equal label and an equal id.
	 * Keys without a match, such as the public key of a pair that cannot sign, are dropped.
	 */
	private static ArrayList<KeyPair> toKeyPairsList(List<PrivateKey> privateSignatureKeys, List<PublicKey> publicSignatureKeys) {

		ArrayList<KeyPair> keypairs = new ArrayList<>();

		for (PublicKey pbl : publicSignatureKeys) {
			// Labels are compared with the attributes' equals and ids by byte content, so a public
			// key labelled "RSA_2048" with id {1, 2} pairs with the first private key having that
			// label and id.
			Optional<PrivateKey> prv = privateSignatureKeys.stream().filter(pvt->pvt.getLabel().equals(pbl.getLabel())
					&& isEqual(pvt.getId().getByteArrayValue(),pbl.getId().getByteArrayValue())).findFirst();
			if (prv.isPresent()) {
				KeyPair keypair = new KeyPair(pbl, prv.get());
				keypairs.add(keypair);
			}
		}
		return keypairs;
	}

	/**
	 * Collects every object matching the template, one per findObjects call, ending the search
	 * before returning; no match gives an immutable empty list, otherwise a Vector.
	 */
	private static List<PKCS11Object> getMatchingObjects(Session session, GenericTemplate genericTemplate) throws TokenException {
		logger.info("do getMatchingObjects");
		int limit = 0;
		// Starts at 1 because the first object is already taken before the loop; with limit 0
		// there is no cap.
		int counter = 1;
		session.findObjectsInit(genericTemplate);
		PKCS11Object[] foundObjects = session.findObjects(1);
		List<PKCS11Object> objects;
		if (foundObjects.length > 0) {
			objects = new Vector<>();
			logger.info(MSG_FOUND, foundObjects[0]);
			objects.add(foundObjects[0]);
			while (((foundObjects = session.findObjects(1)).length > 0) && (0 == limit || counter < limit)) {
				logger.info(MSG_FOUND, foundObjects[0]);
				objects.add(foundObjects[0]);
				counter++;
			}
		} else {
			objects = Collections.emptyList();
		}
		session.findObjectsFinal();
		return objects;
	}

	/**
	 * Matches public key objects that are not private, narrowed by label and id when given; the
	 * same attribute objects are also added to the private key template.
	 */
	private static GenericTemplate getSearchPublicKeyTemplate(CharArrayAttribute labelAttribute, ByteArrayAttribute idAttribute) {
		GenericTemplate publicKeyTemplate = new GenericTemplate();

		BooleanAttribute publicAttribute = new BooleanAttribute(PKCS11Constants.CKA_PRIVATE);
		publicAttribute.setBooleanValue(Boolean.FALSE);

		ObjectClassAttribute keyTypePublic = new ObjectClassAttribute();
		keyTypePublic.setLongValue(PKCS11Constants.CKO_PUBLIC_KEY);

		publicKeyTemplate.addAttribute(keyTypePublic);
		publicKeyTemplate.addAttribute(publicAttribute);

		if (labelAttribute != null) {
			publicKeyTemplate.addAttribute(labelAttribute);
		}

		if (idAttribute != null) {
			publicKeyTemplate.addAttribute(idAttribute);
		}

		return publicKeyTemplate;
	}

	/**
	 * Matches private key objects flagged private and able to sign, narrowed by label and id when
	 * given.
	 */
	private static GenericTemplate getSearchPrivateKeyTemplate(CharArrayAttribute labelAttribute, ByteArrayAttribute idAttribute) {
		GenericTemplate privateKeyTemplate = new GenericTemplate();

		BooleanAttribute privateAttribute = new BooleanAttribute(PKCS11Constants.CKA_PRIVATE);
		privateAttribute.setBooleanValue(Boolean.TRUE);

		BooleanAttribute signAttribute = new BooleanAttribute(PKCS11Constants.CKA_SIGN);
		signAttribute.setBooleanValue(Boolean.TRUE);

		ObjectClassAttribute keyType = new ObjectClassAttribute();
		keyType.setLongValue(PKCS11Constants.CKO_PRIVATE_KEY);

		privateKeyTemplate.addAttribute(keyType);
		privateKeyTemplate.addAttribute(privateAttribute);
		privateKeyTemplate.addAttribute(signAttribute);

		if (labelAttribute != null) {
			privateKeyTemplate.addAttribute(labelAttribute);
		}

		if (idAttribute != null) {
			privateKeyTemplate.addAttribute(idAttribute);
		}

		return privateKeyTemplate;
	}

	/**
	 * Matches only by certificate object class plus the optional label and id.
	 */
	private static GenericTemplate getSearchCertsTemplate(CharArrayAttribute labelAttribute, ByteArrayAttribute idAttribute) {
		logger.info("do getSearchCertsTemplate");
		GenericTemplate certsTemplate = new GenericTemplate();

		ObjectClassAttribute keyType = new ObjectClassAttribute();

		keyType.setLongValue(PKCS11Constants.CKO_CERTIFICATE);

		certsTemplate.addAttribute(keyType);

		if (labelAttribute != null) {
			certsTemplate.addAttribute(labelAttribute);
		}

		if (idAttribute != null) {
			certsTemplate.addAttribute(idAttribute);
		}

		return certsTemplate;
	}

	/**
	 * compares the two specified byte arrays for equality
	 *
	 * @param arr1 the first array to be compared
	 * @param arr2 the second array to be compared
	 * @return true if the two arrays are equal
	 */
	public static boolean isEqual(byte[] arr1, byte[] arr2) {
		// Two null arrays compare equal; one null and one non-null do not.
		return Arrays.equals(arr1, arr2);
	}

	/**
	 * Clears both cached PINs so later sessions log in with null until new PINs are set.
	 */
	public static void resetPinCodes() {
		CardApi.setPinCode(null);
		CardApi.setPinForQualifiedSlot(null);
	}

}
