/*
 * Imports base64 X.509 certificates into the current Windows user's personal store and binds each
 * one to a key container on a smart card in a matching reader, then later removes them. Storing
 * finds the reader, opens the card's CSP to list its container names, and then, for each
 * certificate, builds a native context, sets a friendly name and key provider info, and adds it to
 * the store. Each friendly name is recorded in CertificateAliasHandler. Deletion loads the store
 * through SunMSCAPI and removes entries by those names, so it removes only what an earlier store
 * call recorded.
 */
package sk.evvivan.nexu;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Crypt32;
import com.sun.jna.platform.win32.WTypes;
import com.sun.jna.platform.win32.WinCrypt;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.evvivan.nexu.win32.CRYPT_DATA_BLOB;
import sk.evvivan.nexu.win32.MyAdvApi;
import sk.evvivan.nexu.win32.MyCrypt32;
import sk.evvivan.nexu.win32.MyCrypt32_Friendly;

import sun.security.mscapi.SunMSCAPI;

class WindowsCertKeyStore {

    private static final Logger logger = LoggerFactory.getLogger(WindowsCertKeyStore.class.getName());

    private static WindowsCertKeyStore instance = null;

    /**
     * Holds the very list last passed to storeCertByNativeCrypt32, not a copy, so clearing it
     * during deletion also empties the caller's list.
     */
    private List<String> certDataInBase64List = new ArrayList<>();

    /**
     * Created on first call and reused afterwards; the private constructor leaves this as the only
     * way to get one.
     */
    public static WindowsCertKeyStore getInstance() {
        if (instance == null) {
            instance = new WindowsCertKeyStore();
        }
        return instance;
    }

    void storeCertByNativeCrypt32(List<String> certDataInBase64) {
        // Assigned before any check, so even an empty or aborted call replaces the data that
        // getCertDataInBase64List reports.
        certDataInBase64List = certDataInBase64;

        if (certDataInBase64List.isEmpty()) {
            logger.warn("No certificates are available! Connection to VSC is not in need.");
            return;
        }

        // Without a matching reader there is no card whose containers could hold the keys, so
        // nothing is stored.
        String readerName = findFirstAvailableEvviVanReader();

        if (readerName == null) {
            logger.error("Unable to find Brain:IT reader!!!");
            return;
        }

        String providerName = WindowsConstants.PROVIDER_NAME;

        List<String> listContNames = new ArrayList<>();

        WinNT.HANDLEByReference CSP_HANDLE = new WinNT.HANDLEByReference();
        int PROV_RSA_FULL = 1; // 0x00000001

        // The context is opened on a path built from the reader name with flags 0; a reader named
        // R0, for example, gives the path \\.\R0\.
        boolean returnCardContext = false;

        // We open a handle to the CSP on the card.
        returnCardContext = MyAdvApi.INSTANCE.CryptAcquireContext(CSP_HANDLE, "\\\\.\\" + readerName + "\\", providerName, PROV_RSA_FULL, 0);

        // If the CSP can't be opened, there are no container names to pair with the certificates,
        // so the method stops.
        if (!returnCardContext) {
            logger.error("Cannot acquire CSP context, skipping.");
            return;
        }

        int CRYPT_FIRST = 1; // 0x00000001
        int PP_ENUM_CONTAINERS = 2; // 0x00000002

        // CRYPT_FIRST restarts the enumeration on the first call, and the loop then sets the flags
        // to 0 so each later call returns the next name.
        int dwFlags = CRYPT_FIRST;

        // The size is the buffer's on the way in and the name's on the way out, so it is set
        // before every call.
        IntByReference buffSize = new IntByReference(1024);

        Pointer containerName = new Memory(1024);

        // We enumerate all container names that are on the card.
        boolean returnFirstCont = MyAdvApi.INSTANCE.CryptGetProvParam(CSP_HANDLE.getValue(), PP_ENUM_CONTAINERS, containerName, buffSize, dwFlags);

        // The loop ends on the first false return, whether names ran out or the call failed for
        // another reason, so listContNames may hold fewer names than there are certificates.
        while (returnFirstCont) {
            // Reads a null-terminated narrow string from the start of the shared 1024-byte buffer,
            // which the next call overwrites, so the name must be copied out first.
            listContNames.add(containerName.getString(0));
            dwFlags = 0;

            // Once we get a container well need to go back and get all the others that are on the card
            buffSize.setValue(1024);
            returnFirstCont = MyAdvApi.INSTANCE.CryptGetProvParam(CSP_HANDLE.getValue(), PP_ENUM_CONTAINERS, containerName, buffSize, dwFlags);
        }

        // Only the container names are needed from here on, so the CSP handle is released before
        // the store work begins.
        MyAdvApi.INSTANCE.CryptReleaseContext(CSP_HANDLE.getValue(), 0);

        try {
            // now we will attempt to attach the certificate to the CryptoAPI container with a key pair that exists on the card
            WinCrypt.HCERTSTORE hCertStore = Crypt32.INSTANCE.CertOpenSystemStore(null, "MY");

            // Certificate i is paired with container name i, so both lists must be in the same
            // order. If the card lists fewer containers, the lookup throws and the catch below
            // ends the loop, leaving the later certificates unstored.
            for (int i = 0; i < certDataInBase64.size(); i++) {

                // A string that isn't valid base64 makes decode throw IllegalArgumentException,
                // which also ends the loop through the catch.
                byte[] certificateBytes = Base64.getDecoder().decode(certDataInBase64.get(i));

                // We create a Java certificate object to read its serial number
                InputStream inStream = new ByteArrayInputStream(certificateBytes);
                // The certificate is parsed in Java only to read its serial number for the
                // friendly name; the native context below is built from the same bytes.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                Certificate certificateToKeyStore = cf.generateCertificate(inStream);

                inStream.close();

                WinCrypt.CERT_CONTEXT.ByReference certContext = MyCrypt32.INSTANCE.CertCreateCertificateContext(WinCrypt.X509_ASN_ENCODING | WinCrypt.PKCS_7_ASN_ENCODING, certificateBytes, certificateBytes.length);

                int CERT_SET_KEY_PROV_HANDLE_PROP_ID = 0x00000001;
                int CERT_SET_KEY_CONTEXT_PROP_ID = 0x00000001;
                int AT_SIGNATURE = 0x00000002;
                int CERT_STORE_ADD_ALWAYS = 0x00000004;
                int CERT_KEY_PROV_INFO_PROP_ID = 2;
                int CERT_FRIENDLY_NAME_PROP_ID = 11;

                // we will attach the certificate to a CryptoAPI container that exists on the card
                WinCrypt.CRYPT_KEY_PROV_INFO cryptKeyProvInfo = new WinCrypt.CRYPT_KEY_PROV_INFO();

                cryptKeyProvInfo.pwszContainerName = listContNames.get(i);
                cryptKeyProvInfo.pwszProvName = providerName;
                cryptKeyProvInfo.dwProvType = PROV_RSA_FULL;
                // Both flag constants equal 1, so the combined dwFlags value is 1.
                cryptKeyProvInfo.dwFlags = CERT_SET_KEY_CONTEXT_PROP_ID | CERT_SET_KEY_PROV_HANDLE_PROP_ID;
                cryptKeyProvInfo.cProvParam = 0;
                cryptKeyProvInfo.dwKeySpec = AT_SIGNATURE;

                // The serial is written in lowercase hex without leading zeros, so serial 255
                // gives "NFQES ID: ff", and two certificates with the same serial get the same
                // name. The alias is recorded before the add is attempted, so deletion also tries
                // names whose certificate never reached the store.
                String friendlyName = "NFQES ID: " + ((X509Certificate) certificateToKeyStore).getSerialNumber().toString(16);

                // add certificate's alias to the list for future deletion
                CertificateAliasHandler.getInstance().addAliasToList(friendlyName);

                WTypes.LPWSTR friendlyWideString = new WTypes.LPWSTR(friendlyName);

                CRYPT_DATA_BLOB friendlyBlob = new CRYPT_DATA_BLOB();
                friendlyBlob.pbData = friendlyWideString.getPointer();
                // The byte count includes the terminating null: "NFQES ID: ff" has 12 characters,
                // so with 2-byte wide characters cbData is (12 + 1) * 2 = 26.
                friendlyBlob.cbData = (friendlyName.length() + 1) * Native.WCHAR_SIZE;

                // setting the certificate's friendly name
                MyCrypt32_Friendly.INSTANCE.CertSetCertificateContextProperty(certContext, CERT_FRIENDLY_NAME_PROP_ID, 0, friendlyBlob);

                // The result of the friendly-name call is not checked, but a certificate is added
                // to the store only if this key provider info was set.
                boolean addedContext = MyCrypt32.INSTANCE.CertSetCertificateContextProperty(certContext, CERT_KEY_PROV_INFO_PROP_ID, 0, cryptKeyProvInfo);
                boolean added = false;

                if (addedContext) {
                    added = MyCrypt32.INSTANCE.CertAddCertificateContextToStore(hCertStore.getPointer(), certContext, CERT_STORE_ADD_ALWAYS, null);
                }

                if (added) {
                    logger.info("Certificate {} was stored!", friendlyName);
                }

                // The local context is freed on every pass, whether or not it was added.
                Crypt32.INSTANCE.CertFreeCertificateContext(certContext);
            }

            Crypt32.INSTANCE.CertCloseStore(hCertStore, 0);

        } catch (Exception exception) {
            logger.error("Unable to store certificate to user's personal key store!", exception);
        }
    }

    /**
     * Returns the full, original-case name of the first terminal whose name contains the searched
     * text, or null when none matches or the terminals can't be listed.
     */
    private String findFirstAvailableEvviVanReader() {

        TerminalFactory terminalFactory = TerminalFactory.getDefault();
        List<CardTerminal> terminals;
        try {
            terminals = terminalFactory.terminals().list();

        } catch (CardException e) {
            logger.error("Unable to get card terminals!", e);
            return null;
        }

        for (CardTerminal cardTerminal : terminals) {
            // Upper-casing the terminal name makes the match case-insensitive, so the upper-case
            // literal matches a name written in any case.
            if (cardTerminal.getName().toUpperCase().contains("BRAIN:IT")) {
                return cardTerminal.getName();
            }
        }

        return null;
    }

    /**
     * Removes each alias that storing recorded from the Windows personal store, then empties both
     * the alias list and the certificate data list.
     */
    void deleteCertificatesFromPersonalKeyStore() {

        // delete certificates one-by-one from personal key store
        KeyStore personalKeyStore = loadPersonalKeyStore();

        // In this case the lists are left untouched, so a later call still has the same aliases to
        // try.
        if (personalKeyStore == null) {
            return;
        }

        logger.info("Removing certificates from personal key store...");

        // Failures are caught per alias, so one failed removal doesn't stop the rest, and an alias
        // recorded twice is tried twice.
        for (String currentCertificateAlias : CertificateAliasHandler.getInstance().getCertificateAliasesList()) {

            try {
                personalKeyStore.deleteEntry(currentCertificateAlias);
                personalKeyStore.store(null, null);

                logger.info("Certificate {} was removed!", currentCertificateAlias);

            } catch (KeyStoreException ignored) {
                logger.warn("{} - key set does not exist!", currentCertificateAlias);

            } catch (CertificateException | IOException | NoSuchAlgorithmException e) {
                logger.error("Unable to delete certificate " + currentCertificateAlias, e);
            }
        }

        // at the end we clear the list and certificates list
        CertificateAliasHandler.getInstance().clearAliasesList();
        // This field refers to the list last passed in, so clearing it here also empties the
        // caller's list.
        certDataInBase64List.clear();
    }

    /**
     * Returns null only when the keystore object can't be created; if getInstance succeeds but
     * load throws, the object is still returned without having been loaded.
     */
    private KeyStore loadPersonalKeyStore() {

        KeyStore keyStore = null;

        try {
            keyStore = KeyStore.getInstance("Windows-MY", new SunMSCAPI());
            keyStore.load(null, null);

        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
            logger.error("Unable to create personal Key Store object", e);
        }

        return keyStore;
    }

    public List<String> getCertDataInBase64List() {
        return certDataInBase64List;
    }

    private WindowsCertKeyStore() {

    }
}
