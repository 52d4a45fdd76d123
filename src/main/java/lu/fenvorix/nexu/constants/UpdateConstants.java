package lu.fenvorix.nexu.constants;

/**
 * General constants for the update process
 */
public interface UpdateConstants {
    /**
     * Names used by the update process. The installer file name contains spaces.
     */
    String INSTALL_DIRECTORY = "install";
    String SIGNER_INSTALLATION_EXE_FILE_NAME = "NFQES Web Signer Install.exe";
}
