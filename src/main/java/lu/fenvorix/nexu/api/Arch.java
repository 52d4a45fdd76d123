package lu.fenvorix.nexu.api;

public enum Arch {

    AMD64("x64"),
    X86("x86"),
    AARCH64("arm64");

    private final String autoUpdateValue;

    Arch(String autoUpdateValue) {
        this.autoUpdateValue = autoUpdateValue;
    }

    /**
     * Value of the architecture parameter of the auto-update requests.
     */
    public String getAutoUpdateValue() {
        return autoUpdateValue;
    }
}
