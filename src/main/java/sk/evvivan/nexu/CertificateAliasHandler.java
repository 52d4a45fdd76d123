/*
 * Keeps one process-wide, lazily created list of certificate aliases. The certificate store code
 * appends each friendly name it assigns, and the deletion code later walks this same list to
 * remove those entries and then clears it.
 */
package sk.evvivan.nexu;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateAliasHandler {

    private static final Logger logger = LoggerFactory.getLogger(CertificateAliasHandler.class.getName());

    private static CertificateAliasHandler instance = null;
    private final List<String> certificateAliasesList = new ArrayList<>();

    private CertificateAliasHandler() {

    }

    /**
     * Creates the instance on first call and returns that same object afterwards; the constructor
     * is private, so this is the only way to get one.
     */
    public static CertificateAliasHandler getInstance() {
        if (instance == null) {
            instance = new CertificateAliasHandler();
        }
        return instance;
    }

    public void addAliasToList(String alias) {
        certificateAliasesList.add(alias);
    }

    public void clearAliasesList() {
        certificateAliasesList.clear();
        logger.info("Certificate aliases list cleared!");
    }

    /**
     * Returns the live list, so callers see later additions, and a clear also empties what they
     * hold.
     */
    public List<String> getCertificateAliasesList() {
        return certificateAliasesList;
    }
}
