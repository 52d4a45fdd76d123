/*
 * Writes a releases list and a zip for version 1.1.0 into the work releases folder, points
 * java.io.tmpdir at a work subfolder, traps exit and launches. The first test reads the update
 * found at start from NexuLauncher's config and checks that the navigation announces it. The
 * second opens the updates screen, downloads the update and compares the extracted installer
 * bytes. It then overwrites the zip with non-zip text and expects a failure dialog and a usable
 * window. tmp is shared so the extraction path is known.
 */
package lu.fenvorix.nexu;

import static lu.fenvorix.nexu.ProgramHarness.click;
import static lu.fenvorix.nexu.ProgramHarness.lookup;
import static lu.fenvorix.nexu.ProgramHarness.onFx;
import static lu.fenvorix.nexu.ProgramHarness.waitFor;
import static lu.fenvorix.nexu.ProgramHarness.waitForNode;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import lu.fenvorix.nexu.api.update.UpdateData;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The update check at start finds the newest update, and the updates screen downloads
 * and extracts it.
 */
class UpdateTest {

    private static final byte[] INSTALLER = "installer of 1.1.0".getBytes();
    private static Path tmp;

    @BeforeAll
    static void start() throws Exception {
        ProgramHarness.prepare(false);
        tmp = Files.createDirectories(ProgramHarness.work.resolve("tmp"));
        // Set before launch so that downloads and extraction land under tmp.
        System.setProperty("java.io.tmpdir", tmp.toString());
        final Path releases = ProgramHarness.work.resolve("releases");
        // The newest update is the one with the highest id, and any critical one makes it critical.
        Files.writeString(releases.resolve("releases.json"), "["
                + "{\"id\":3,\"version\":\"1.1.0\",\"file\":\"update-1.1.0.zip\",\"critical\":false},"
                + "{\"id\":2,\"version\":\"1.2.0\",\"file\":\"update-1.2.0.zip\",\"critical\":true},"
                + "{\"id\":1,\"version\":\"0.9.0\",\"file\":\"update-0.9.0.zip\",\"critical\":true}]");
        // Only the 1.1.0 archive exists, and its entry name is the file checked after extraction.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(releases.resolve("update-1.1.0.zip").toFile()))) {
            zip.putNextEntry(new ZipEntry("NFQES Web Signer Install.exe"));
            zip.write(INSTALLER);
        }
        ProgramHarness.trapExit();
        ProgramHarness.launch();
    }

    @Test
    void checkAtStartTakesTheNewestUpdateById() throws Exception {
        final UpdateData updateData = NexuLauncher.getConfig().getUpdateData();
        assertTrue(updateData.isHasUpdate());
        // The ids are 3, 2 and 1, so id 3 wins and gives 1.1.0 even though 1.2.0 is listed.
        assertEquals("1.1.0", updateData.getNewVersion());
        assertTrue(updateData.getDownloadUrl().endsWith("/update/download/update-1.1.0.zip"));
        assertTrue(updateData.isCritical(), "an older listed update is critical");
        assertTrue(waitForNode("#updateCircleLabel").isVisible(), "the navigation shows the update");
    }

    @Test
    void updatesScreenDownloadsAndExtractsTheUpdate() throws Exception {
        final HBox link = (HBox) waitForNode("#updateHBox");
        onFx(() -> {
            link.getOnMouseClicked().handle(null);
            return null;
        });
        assertEquals("1.1.0", ((Label) waitForNode("#newVersionLabel")).getText());
        click("#showUpdateButton");
        waitForNode("#downloadButton");
        // A critical update shows no ok button, so it cannot be postponed.
        assertNull(lookup("#okButton"), "a critical update cannot be postponed");
        click("#downloadButton");
        final Path installer = tmp.resolve("web-signer-update/install/NFQES Web Signer Install.exe");
        // The archive is extracted under tmp/web-signer-update/install.
        waitFor(() -> Files.exists(installer), 30);
        assertArrayEquals(INSTALLER, Files.readAllBytes(installer));

        // A broken archive is not installed: the user is told, and the window works again.
        Files.writeString(ProgramHarness.work.resolve("releases/update-1.1.0.zip"), "no zip");
        // The second attempt waits until the first download has finished and the button is enabled
        // again.
        waitFor(() -> !lookup("#downloadButton").isDisabled(), 30);
        click("#downloadButton");
        // The error dialog's content text must mention "failed".
        assertTrue(((Label) waitForNode(".dialog-pane > .content")).getText().contains("failed"));
        waitFor(() -> !lookup("#downloadButton").isDisabled(), 30);
    }
}
