package lu.fenvorix.dss.sscd.eid;

/**
 * Enumeration for the different keys of the eID card (signature, authentication).
 */
public enum Purpose {

    /** For signature key */
    SIGNATURE,

    /** For authentication key */
    AUTHENTICATION
}
