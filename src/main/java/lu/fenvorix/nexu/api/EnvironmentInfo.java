/*
 * Detects the operating system and architecture by matching system property strings, reads the
 * Linux distribution from /etc/os-release, and asks InstallationTypeFinder for the installation
 * type. It keeps all four in an immutable value that only the static factory builds.
 */
package lu.fenvorix.nexu.api;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import lu.fenvorix.nexu.InstallationTypeFinder;

/**
 * Operating system, architecture, Linux distribution and installation type of this machine.
 */
public class EnvironmentInfo {

    private final OS os;
    private final Arch arch;
    private final Distribution distribution;
    private final InstallationType installationType;

    private EnvironmentInfo(OS os, Arch arch, Distribution distribution, InstallationType installationType) {
        this.os = os;
        this.arch = arch;
        this.distribution = distribution;
        this.installationType = installationType;
    }

    /**
     * Reads os.name and os.arch; the distribution is known on Linux only and the installation
     * type on Windows only, otherwise they are null.
     */
    public static EnvironmentInfo buildFromSystemProperties(Properties systemProperties) {
        // Matching runs in order: a name containing "win" is Windows, then one containing "mac" is
        // macOS, and anything else falls to Linux, including a missing name read as "".
        final String osName = systemProperties.getProperty("os.name", "").toLowerCase();
        final OS os = osName.contains("win") ? OS.WINDOWS : osName.contains("mac") ? OS.MACOSX : OS.LINUX;
        final String osArch = systemProperties.getProperty("os.arch", "").toLowerCase();
        // Exact aarch64 or arm64 is tested before the "64" substring because "aarch64" also
        // contains "64". For example "amd64" or "x86_64" give AMD64, while "i386" or "x86" give
        // X86.
        final Arch arch = osArch.equals("aarch64") || osArch.equals("arm64") ? Arch.AARCH64
                : osArch.contains("64") ? Arch.AMD64 : Arch.X86;
        return new EnvironmentInfo(os, arch, os == OS.LINUX ? readDistribution() : null,
                new InstallationTypeFinder().findInstallationType(os));
    }

    private static Distribution readDistribution() {
        // A missing or unreadable file gives null, and so does a file without an ID line.
        // Properties parsing keeps the quotes, so ID="debian" becomes debian only after they are
        // removed.
        try (InputStream in = Files.newInputStream(Paths.get("/etc/os-release"))) {
            final Properties osRelease = new Properties();
            osRelease.load(in);
            final String id = osRelease.getProperty("ID");
            return id == null ? null : new Distribution(id.replace("\"", ""));
        } catch (IOException e) {
            return null;
        }
    }

    public OS getOs() {
        return os;
    }

    public Arch getArch() {
        return arch;
    }

    public Distribution getDistribution() {
        return distribution;
    }

    public InstallationType getInstallationType() {
        return installationType;
    }
}
