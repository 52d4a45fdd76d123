/*
 * Runs in a fixed order with a simulated eID card, inserted after launch on REST port 9795 and
 * removed once all tests are done. Login state and the revoked certificate carry from one test to
 * the next. openSetupScreen clicks home and then the smart-card link, so the setup screen is
 * opened anew and reads the card again. certificates waits until the list holds two items and
 * copies them on the FX thread. Tests log in as alice, revoke one certificate at the backend,
 * check the list while offline, switch to bob, and finally shorten the logout countdown.
 */
package lu.fenvorix.nexu;

import static lu.fenvorix.nexu.ProgramHarness.EID_ATR;
import static lu.fenvorix.nexu.ProgramHarness.click;
import static lu.fenvorix.nexu.ProgramHarness.insertCard;
import static lu.fenvorix.nexu.ProgramHarness.json;
import static lu.fenvorix.nexu.ProgramHarness.lookup;
import static lu.fenvorix.nexu.ProgramHarness.onFx;
import static lu.fenvorix.nexu.ProgramHarness.post;
import static lu.fenvorix.nexu.ProgramHarness.removeCard;
import static lu.fenvorix.nexu.ProgramHarness.type;
import static lu.fenvorix.nexu.ProgramHarness.waitFor;
import static lu.fenvorix.nexu.ProgramHarness.waitForNode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;

import lu.fenvorix.nexu.api.plugin.HttpStatus;
import lu.fenvorix.nexu.login.LogoutCountDownTimer;
import lu.fenvorix.nexu.login.UserData;
import lu.fenvorix.nexu.rest.HttpSender;
import lu.fenvorix.nexu.rest.RequestMethod;
import lu.fenvorix.nexu.util.CertificateUtils;
import lu.fenvorix.nexu.view.data.CertItem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import sun.security.x509.X509CertImpl;

/**
 * Setup on the eID card: login at the backend, the card's certificates with their revocation
 * state, details, logout and the automatic logout. The window reads the card through the REST
 * service on port 9795.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SmartCardSetupTest {

    private static Process card;

    @BeforeAll
    static void start() throws Exception {
        ProgramHarness.prepare(true);
        // Arguments to launch are property name and value pairs.
        ProgramHarness.launch("http.server.port", "9795");
        // The card process is kept so it can be removed after all tests.
        card = insertCard(EID_ATR);
    }

    @AfterAll
    static void stop() throws Exception {
        removeCard(card);
    }

    private static void openSetupScreen() throws Exception {
        for (String link : List.of("#homeHBox", "#smartCardSimpleHBox")) {
            final HBox hbox = (HBox) waitForNode(link);
            onFx(() -> {
                // Each link handler is called directly with a null event.
                hbox.getOnMouseClicked().handle(null);
                return null;
            });
        }
    }

    private static void login(String user, String password) throws Exception {
        type("#userNameTextField", user);
        type("#passwordTextField", password);
        click("#loginButton");
    }

    @SuppressWarnings("unchecked")
    private static List<CertItem> certificates() throws Exception {
        final ListView<CertItem> certsList = (ListView<CertItem>) waitForNode("#certsList");
        // The card holds two certificates, so the list is ready only when both are shown.
        waitFor(() -> certsList.getItems().size() == 2, 30);
        return onFx(() -> List.copyOf(certsList.getItems()));
    }

    @Test
    @Order(1)
    void loginShowsTheUserAndTheValidCertificatesOfTheCard() throws Exception {
        openSetupScreen();
        login("alice", "wrong");
        final Label wrongCredentials = (Label) waitForNode("#wrongCredentialsLabel");
        // A wrong password leaves the user logged out and fills the wrong-credentials label.
        waitFor(() -> !wrongCredentials.getText().isEmpty(), 20);

        login("alice", "alice-password");
        waitFor(() -> "Alice Example".equals(((Label) lookup("#userNameLabel")).getText()), 20);
        final List<CertItem> certificates = certificates();
        assertTrue(certificates.stream().allMatch(CertItem::isValid));
        assertEquals("SVK eID", ((Label) lookup("#cardTypeLabel")).getText());
        // The button for adding other users' certificates stays hidden for alice.
        assertFalse(lookup("#addOtherUserCert").isVisible(), "alice is no worker");

        final ListView<?> certsList = (ListView<?>) lookup("#certsList");
        onFx(() -> {
            certsList.getSelectionModel().select(0);
            return null;
        });
        click("#showCert");
        final javafx.scene.Node details = waitForNode("#detailsGridPane");
        // The details dialog must show the given name "Alice" as one of its labels.
        assertTrue(onFx(() -> details.lookupAll(".label").stream()
                .anyMatch(label -> "Alice".equals(((Label) label).getText()))));
        onFx(() -> {
            ((javafx.scene.control.ButtonBase) details.getScene().getRoot().lookup("#closeButton")).fire();
            return null;
        });
    }

    @Test
    @Order(2)
    void revokedCertificateIsMarkedAndTheCrlSaysSo() throws Exception {
        final String serial = certificates().get(0).getId();
        // The first certificate's id is sent as the serial to revoke, as a form body.
        assertEquals(HttpStatus.OK, new HttpSender().sendNoHeaderRequest(ProgramHarness.backendUrl() + "/ca/revoke",
                RequestMethod.POST, "", "serial=" + serial).getHttpStatus());
        openSetupScreen();
        final List<CertItem> certificates = certificates();
        // Exactly one listed certificate has that serial, and it must now be marked not valid.
        assertEquals(List.of(false), certificates.stream().filter(c -> c.getId().equals(serial)).map(CertItem::isValid)
                .collect(Collectors.toList()), "checked through OCSP");
        final javafx.scene.Node certsList = waitForNode("#certsList");
        assertTrue(onFx(() -> certsList.lookupAll(".list-cell").stream()
                .anyMatch(cell -> String.valueOf(((javafx.scene.control.ListCell<?>) cell).getText()).endsWith(" !"))));

        // The same card is read over REST to check each certificate against its CRL.
        for (var info : json(post("listcertificates", "")).getAsJsonObject("response").getAsJsonArray("certificateInfo")) {
            final X509CertImpl x509 = new X509CertImpl(Base64.getDecoder().decode(
                    info.getAsJsonObject().get("certificate").getAsString()));
            // The CRL check must fail only for the certificate whose hex serial equals the revoked
            // id.
            assertEquals(!x509.getSerialNumber().toString(16).equals(serial), CertificateUtils.verifyValidityFromCRL(x509),
                    "CRL of " + x509.getSerialNumber().toString(16));
        }
    }

    @Test
    @Order(3)
    void offlineTheCertificatesAreListedAsNotValid() throws Exception {
        ProgramHarness.offline(() -> {
            openSetupScreen();
            // With no OCSP or CRL reachable, every certificate is listed as not valid while the
            // card itself is still read.
            assertTrue(certificates().stream().noneMatch(CertItem::isValid), "no OCSP or CRL to check them");
            assertEquals("SVK eID", ((Label) lookup("#cardTypeLabel")).getText(), "the card read again");
            return null;
        });
    }

    @Test
    @Order(4)
    @SuppressWarnings("unchecked")
    void logoutThenAWorkerMayAddOtherUsersCertificates() throws Exception {
        final ListView<CertItem> certsList = (ListView<CertItem>) lookup("#certsList");
        final List<CertItem> before = certificates();
        click("#logoutButton");
        waitForNode("#loginButton");
        // Logout must also clear the authenticated flag, not just show the login form.
        waitFor(() -> !UserData.getInstance().isAuthenticated(), 10);
        login("bob", "bob-password");
        waitFor(() -> lookup("#addOtherUserCert") != null && lookup("#addOtherUserCert").isVisible(), 20);
        // The list has changed once it no longer holds exactly alice's two certificates.
        waitFor(() -> certsList.getItems().size() != 2 || !certsList.getItems().containsAll(before), 30);
        // Two items means the list was replaced for bob rather than extended to four.
        assertEquals(2, onFx(() -> certsList.getItems().size()), "read again, not added to the old ones");
    }

    @Test
    @Order(5)
    void logsOutAutomaticallyWhenTheCountdownEnds() throws Exception {
        final Field timeLeft = LogoutCountDownTimer.class.getDeclaredField("timeLeftInSeconds");
        timeLeft.setAccessible(true);
        // The private static countdown is set to one second through reflection, so the automatic
        // logout follows almost at once.
        timeLeft.setInt(null, 1);
        waitFor(() -> !UserData.getInstance().isAuthenticated() && lookup("#loginButton") != null, 10);
    }
}
