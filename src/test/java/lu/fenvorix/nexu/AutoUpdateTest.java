/*
 * Drives the launched program through its tray and windows with the harness helpers to click, type
 * and wait. start prepares a work folder and points the JVM temp directory at a tmp folder inside
 * it. It also serves a release list offering 1.0.1 with a shell installer that writes a marker
 * file, traps the exit and launches with auto update enabled. The tests run by their Order
 * numbers, not their place in the file, and share one running program. The start offer is
 * cancelled first, then the tray and preferences tests run, the tray update runs fourth, and the
 * version comparison, which rewrites the release list, runs last.
 */
package lu.fenvorix.nexu;

import static lu.fenvorix.nexu.ProgramHarness.click;
import static lu.fenvorix.nexu.ProgramHarness.clickTrayItem;
import static lu.fenvorix.nexu.ProgramHarness.lookup;
import static lu.fenvorix.nexu.ProgramHarness.type;
import static lu.fenvorix.nexu.ProgramHarness.waitFor;
import static lu.fenvorix.nexu.ProgramHarness.waitForNode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorkbox.systemTray.Entry;
import dorkbox.systemTray.MenuItem;
import dorkbox.systemTray.SystemTray;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lu.fenvorix.nexu.api.NexUProAppConfig;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The tray menu, the auto update offered at start and from the tray, and the
 * preferences opened from the tray; the version comparison the auto update rests on.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AutoUpdateTest {

    private static Path tmp;
    private static Path marker;
    private static CountDownLatch exitRequested;

    @BeforeAll
    static void start() throws Exception {
        ProgramHarness.prepare(false);
        tmp = Files.createDirectories(ProgramHarness.work.resolve("tmp"));
        // Set before launch, so the update test looks for the downloaded installer in tmp.
        System.setProperty("java.io.tmpdir", tmp.toString());
        marker = ProgramHarness.work.resolve("installed");
        final Path releases = ProgramHarness.work.resolve("releases");
        Files.writeString(releases.resolve("releases.json"),
                "[{\"id\":1,\"version\":\"1.0.1\",\"file\":\"u.zip\",\"installer\":\"installer.sh\",\"critical\":false}]");
        // Running this script writes the marker file, which the update test waits for.
        Files.writeString(releases.resolve("installer.sh"), "echo installed > '" + marker + "'\n");
        // The update test awaits this latch to see that the program asked to exit.
        exitRequested = ProgramHarness.trapExit();
        // Auto update enabled makes the program offer the 1.0.1 update at start, which the first
        // test cancels.
        ProgramHarness.launch("auto.update.enabled", "true");
    }

    @Test
    @Order(1)
    void autoUpdateIsOfferedAtStart() throws Exception {
        waitForNode("#cancel");
        click("#cancel");
        // Passes once the cancel button is gone within the wait, meaning the offer was closed.
        waitFor(() -> lookup("#cancel") == null, 10);
    }

    @Test
    @Order(2)
    void trayMenuOffersPreferencesUpdateLuxTrustAndExit() {
        final List<Entry> entries = SystemTray.get().getMenu().getEntries();
        // The texts must match exactly and in order. Each entry is cast to MenuItem, so any entry
        // of another type fails the cast.
        assertEquals(List.of("Preferences", "Check for updates", "Configure LuxTrust card...", "Exit"),
                entries.stream().map(entry -> ((MenuItem) entry).getText()).collect(Collectors.toList()));
    }

    @Test
    @Order(3)
    void preferencesFromTheTrayAreStored() throws Exception {
        clickTrayItem("Preferences");
        type("#proxyServer", "proxy.example");
        type("#proxyPort", "3128");
        click("#save");
        // A new ProxyConfigurer over new UserPreferences reads back what was stored, as a restart
        // would.
        final ProxyConfigurer restarted = new ProxyConfigurer(NexuLauncher.getConfig(),
                new UserPreferences(NexuLauncher.getConfig().getApplicationName()));
        assertEquals("proxy.example", restarted.getServer());
        assertEquals(3128, restarted.getPort());
        // The box was never touched, but save stores its shown state, which the true launch flag
        // set when nothing was stored yet.
        assertEquals(Boolean.TRUE, new NexUProUserPreferences(NexuLauncher.getConfig().getApplicationName()).isAutoUpdateEnabled());
        // Clears the proxy server again through the configurer.
        restarted.setServer("");
    }

    @Test
    @Order(5)
    void newerVersionComparesNumberByNumber() throws Exception {
        final AutoUpdateService service = new AutoUpdateService(null, (NexUProAppConfig) NexuLauncher.getConfig());
        // Each pair holds a last version and whether it counts as newer than 1.0.0. Parts compare
        // as numbers one by one, so 1.0.10 is newer, 0.10.0 is not, and 1.0 counts as equal.
        for (String[] lastVersion : new String[][] { { "1.0.0", "false" }, { "1.0", "false" }, { "0.10.0", "false" },
                { "1.0.0.1", "true" }, { "1.0.10", "true" }, { "2", "true" } }) {
            // Each round rewrites releases.json, and the test expects the service to read it anew
            // on every call.
            Files.writeString(ProgramHarness.work.resolve("releases/releases.json"),
                    "[{\"id\":1,\"version\":\"" + lastVersion[0] + "\"}]");
            assertEquals(Boolean.parseBoolean(lastVersion[1]), service.isNewerVersionAvailable(), lastVersion[0] + " after 1.0.0");
        }
    }

    @Test
    @Order(4)
    @SuppressWarnings("unchecked")
    void updateFromTheTrayDownloadsTheInstallerAndRunsItAtExit() throws Exception {
        clickTrayItem("Check for updates");
        // The offer dialog is recognised by its cancel button; OK then accepts the update.
        waitForNode("#cancel");
        click("#ok");
        // Allows up to 30 seconds for the download and the exit request.
        assertTrue(exitRequested.await(30, TimeUnit.SECONDS), "the program exits to install");
        try (var files = Files.list(tmp)) {
            // The installer is found by its name prefix in tmp; get fails the test if no such file
            // is there.
            final Path installer = files.filter(f -> f.getFileName().toString().startsWith("NFQES Desktop Toolkit")).findFirst().get();
            assertTrue(installer.toString().endsWith(".sh"));
            // The downloaded content must equal the served installer script.
            assertEquals(Files.readString(ProgramHarness.work.resolve("releases/installer.sh")), Files.readString(installer));
        }
        // The installer runs in a shutdown hook; run it now rather than at the end of the tests.
        final Field hooks = Class.forName("java.lang.ApplicationShutdownHooks").getDeclaredField("hooks");
        // ApplicationShutdownHooks is internal to the JDK, so reading its hooks map needs
        // setAccessible, which strong encapsulation refuses unless java.lang is opened to the
        // tests.
        hooks.setAccessible(true);
        final Thread runInstaller = ((Map<Thread, Thread>) hooks.get(null)).keySet().stream()
                .filter(hook -> hook.getClass().getName().endsWith("AutoUpdateService$RunInstaller")).findFirst().get();
        // Removed before it is run, so it does not run a second time at JVM exit.
        Runtime.getRuntime().removeShutdownHook(runInstaller);
        runInstaller.run();
        // The marker file shows that the script was actually executed.
        waitFor(() -> Files.exists(marker), 10);
    }
}
