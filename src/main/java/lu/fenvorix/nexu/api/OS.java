package lu.fenvorix.nexu.api;

/**
 * Operating systems with their native library and installer conventions.
 */
public enum OS {

    WINDOWS("*.dll", "DLL", ".exe", "cmd", "/c"),
    MACOSX("*.dylib", "DYLIB", ".pkg", "open"),
    LINUX("*.so", "SO", ".sh", "sh");

    private final String nativeLibraryFileExtension;
    private final String nativeLibraryFileExtensionDescription;
    private final String installerExtension;
    private final String[] runInstallerCommand;

    OS(String nativeLibraryFileExtension, String nativeLibraryFileExtensionDescription, String installerExtension,
            String... runInstallerCommand) {
        this.nativeLibraryFileExtension = nativeLibraryFileExtension;
        this.nativeLibraryFileExtensionDescription = nativeLibraryFileExtensionDescription;
        this.installerExtension = installerExtension;
        this.runInstallerCommand = runInstallerCommand;
    }

    /**
     * File chooser pattern of a native library, such as "*.dll".
     */
    public String getNativeLibraryFileExtension() {
        return nativeLibraryFileExtension;
    }

    /**
     * Lower-cased, this is also the file name suffix of a native library.
     */
    public String getNativeLibraryFileExtensionDescription() {
        return nativeLibraryFileExtensionDescription;
    }

    public String getInstallerExtension() {
        return installerExtension;
    }

    /**
     * The installer's path is appended to this command.
     */
    public String[] getRunInstallerCommand() {
        return runInstallerCommand.clone();
    }
}
