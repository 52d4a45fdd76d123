package lu.fenvorix.nexu.api;

/**
 * PKCS#11 middleware for the eID card: the installed eID client, or OpenSC from the home folder.
 */
public enum EidApi {
    EID_KLIENT,
    OPENSC
}
