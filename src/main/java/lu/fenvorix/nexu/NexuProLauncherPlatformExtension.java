/*
 * Hook that the launcher instantiates by reflection and calls once before launch.
 */
package lu.fenvorix.nexu;

public interface NexuProLauncherPlatformExtension {
	void launchExtension();
}
