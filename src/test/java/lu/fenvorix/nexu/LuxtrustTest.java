/*
 * Checks that certificate and signature requests on a virtual LuxTrust card use the PKCS#11
 * library set in the program's settings, and pick the key that matches the requested purpose. The
 * tests run in their Order values and share one program instance. The first runs before any
 * library is configured. The second points the setting at SoftHSM through the tray menu and the
 * desktop file chooser, and the third relies on that setting still being in place.
 */
package lu.fenvorix.nexu;

import static lu.fenvorix.nexu.ProgramHarness.LUXTRUST_ATR;
import static lu.fenvorix.nexu.ProgramHarness.click;
import static lu.fenvorix.nexu.ProgramHarness.chooseFile;
import static lu.fenvorix.nexu.ProgramHarness.clickLater;
import static lu.fenvorix.nexu.ProgramHarness.clickTrayItem;
import static lu.fenvorix.nexu.ProgramHarness.enterPin;
import static lu.fenvorix.nexu.ProgramHarness.insertCard;
import static lu.fenvorix.nexu.ProgramHarness.json;
import static lu.fenvorix.nexu.ProgramHarness.post;
import static lu.fenvorix.nexu.ProgramHarness.postLater;
import static lu.fenvorix.nexu.ProgramHarness.removeCard;
import static lu.fenvorix.nexu.ProgramHarness.waitFor;
import static lu.fenvorix.nexu.ProgramHarness.waitForNode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;

import javafx.scene.control.TextField;

import lu.fenvorix.nexu.api.plugin.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A LuxTrust card signs through the PKCS#11 library set in the Configure LuxTrust dialog,
 * with the key of the requested purpose.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LuxtrustTest {

    /**
     * Process of the virtual LuxTrust card, ended in stop().
     */
    private static Process card;

    @BeforeAll
    static void start() throws Exception {
        ProgramHarness.prepare(true);
        ProgramHarness.launch();
        card = insertCard(LUXTRUST_ATR);
    }

    @AfterAll
    static void stop() throws Exception {
        removeCard(card);
    }

    /**
     * Posts a certificate request filtered by purpose and returns the whole JSON answer, failures
     * included.
     */
    private static JsonObject certificate(String purpose) throws Exception {
        final CompletableFuture<HttpResponse> pending = postLater("certificate",
                "{\"certificateFilter\":{\"purpose\":\"" + purpose + "\"}}");
        // Either outcome can come first, because a request that cannot load the library answers
        // without any PIN dialog; the PIN is typed only if the dialog shows before the answer.
        waitFor(() -> pending.isDone() || ProgramHarness.lookup("#password") != null, 30);
        if (!pending.isDone()) {
            enterPin("123456");
        }
        return json(pending.get());
    }

    @Test
    @Order(1)
    void withoutConfigurationTheDefaultLibraryPathIsUsed() throws Exception {
        final JsonObject failed = certificate("SIGNATURE");
        assertFalse(failed.get("success").getAsBoolean(), "no such library here");
        // The failed attempt leaves the default library path in the program's LuxTrust settings
        // file under its home folder.
        assertTrue(Files.readString(ProgramHarness.work.resolve("home/luxtrust-database.xml"))
                .contains("<string>/usr/lib/ClassicClient/libgclib.so</string>"));
    }

    @Test
    @Order(2)
    void configuredLibrarySignsWithTheSignatureKey() throws Exception {
        final Path library = ProgramHarness.work.resolve("token.so");
        // The symbolic link gives the library a path of its own, so the path check below can tell
        // the chosen path from the default.
        Files.createSymbolicLink(library, Paths.get("/usr/lib/softhsm/libsofthsm2.so"));
        clickTrayItem("Configure LuxTrust card...");
        final TextField path = (TextField) waitForNode("#pkcs11LibraryPathTextField");
        assertEquals("/usr/lib/ClassicClient/libgclib.so", path.getText());
        // clickLater because the button opens the desktop's file chooser, which would keep click
        // waiting; chooseFile answers that chooser from outside the FX thread.
        clickLater("#selectFile");
        chooseFile(library, true);
        // The field is filled only after the chooser closes, so the test waits for it before
        // confirming.
        waitFor(() -> library.toString().equals(path.getText()), 20);
        click("#ok");

        final JsonObject response = certificate("SIGNATURE").getAsJsonObject("response");
        final X509Certificate x509 = EidRestTest.certificate(response.get("certificate").getAsString());
        // Index 1 of the X.509 key usage bits is nonRepudiation, so the SIGNATURE purpose picked
        // the non-repudiation key.
        assertTrue(x509.getKeyUsage()[1], "non-repudiation");

        final JsonObject signed = json(post("signature", EidRestTest.signatureRequest(response, "luxtrust").toString()))
                .getAsJsonObject("response");
        assertTrue(EidRestTest.verifies(x509, "luxtrust", signed));
    }

    @Test
    @Order(3)
    void authenticationPurposeTakesTheDigitalSignatureKey() throws Exception {
        final X509Certificate x509 = EidRestTest.certificate(
                certificate("AUTHENTICATION").getAsJsonObject("response").get("certificate").getAsString());
        // Index 0 is digitalSignature, and the missing bit 1 shows the authentication purpose
        // picked a different key from the signature test.
        assertTrue(x509.getKeyUsage()[0], "digital signature");
        assertFalse(x509.getKeyUsage()[1], "no non-repudiation");
    }
}
