package lu.fenvorix.nexu.api;

public interface IInstallationTypeFinder {

	/**
	 * Null where the operating system has no installation types.
	 */
	InstallationType findInstallationType(OS os);
}
