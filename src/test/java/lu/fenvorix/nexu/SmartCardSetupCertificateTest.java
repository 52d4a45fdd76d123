/*
 * Runs in a fixed order against the NFQES card. Start opens the simple smart-card link, logs in at
 * the backend as alice, answers the PIN prompt and waits for #addCert to be enabled. chooseRequest
 * opens the add dialog and picks a request by id. addCertificate confirms, runs a hook, waits for
 * the progress dialog to finish without error text, and then closes it. addCertificateOffline does
 * the same inside ProgramHarness.offline and expects an error instead. Each test builds on the
 * card state left by the one before: 0001 is added, then a QES certificate, then 0001 is replaced
 * once two are present.
 */
package lu.fenvorix.nexu;

import static lu.fenvorix.nexu.NfqesCard.clickWithMouse;
import static lu.fenvorix.nexu.ProgramHarness.click;
import static lu.fenvorix.nexu.ProgramHarness.lookup;
import static lu.fenvorix.nexu.ProgramHarness.onFx;
import static lu.fenvorix.nexu.ProgramHarness.type;
import static lu.fenvorix.nexu.ProgramHarness.waitFor;
import static lu.fenvorix.nexu.ProgramHarness.waitForNode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;

import lu.fenvorix.nexu.evidence.CertEvidence;
import lu.fenvorix.nexu.evidence.CertEvidenceOperation;
import lu.fenvorix.nexu.view.data.CertItem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Setup on the NFQES card: add certificate (ready request, key, CSR, certificate from the
 * backend, upload), for a QES request with the qualified token's key, and with a certificate
 * removed first once the card holds two.
 */
@Tag("nfqes")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SmartCardSetupCertificateTest {

    @BeforeAll
    static void start() throws Exception {
        NfqesCard.prepare();
        ProgramHarness.launch();
        final HBox link = (HBox) waitForNode("#smartCardSimpleHBox");
        onFx(() -> {
            link.getOnMouseClicked().handle(null);
            return null;
        });
        type("#userNameTextField", "alice");
        type("#passwordTextField", "alice-password");
        click("#loginButton");
        // The login is followed by a PIN prompt for the user token.
        answerPin(NfqesCard.USER_PIN);
        // The screen is ready only once the card is read and #addCert is enabled.
        waitFor(() -> lookup("#addCert") != null && !lookup("#addCert").isDisabled(), 30);
    }

    private static void answerPin(String pin) throws Exception {
        type("#password", pin);
        clickWithMouse("#ok");
    }

    @SuppressWarnings("unchecked")
    private static List<String> certificates() throws Exception {
        final ListView<CertItem> certsList = (ListView<CertItem>) waitForNode("#certsList");
        return onFx(() -> certsList.getItems().stream().map(CertItem::getLabel).collect(Collectors.toList()));
    }

    @SuppressWarnings("unchecked")
    private static void chooseRequest(long requestId) throws Exception {
        click("#addCert");
        final ChoiceBox<CertEvidence> requests = (ChoiceBox<CertEvidence>) waitForNode("#choiceRequest");
        onFx(() -> {
            // findFirst().get() throws NoSuchElementException if no offered request has this id.
            requests.setValue(requests.getItems().stream().filter(r -> r.getId() == requestId).findFirst().get());
            return null;
        });
    }

    /**
     * Adds a certificate for the request with this id and waits for the progress dialog's end.
     */
    private static void addCertificate(long requestId, Runnable beforeProgress) throws Exception {
        chooseRequest(requestId);
        click("#okButton");
        // The hook runs after ok and before the progress dialog is awaited, so it can answer any
        // dialog that comes in between.
        beforeProgress.run();
        waitForNode("#labelProgressText");
        // The operation has ended once ok is enabled again while the progress bar is still shown.
        waitFor(() -> lookup("#progressBar") != null && !lookup("#okButton").isDisabled(), 60);
        // Empty error text is the sign of success.
        assertEquals("", ((Label) lookup("#labelProgressError")).getText());
        click("#okButton");
        waitFor(() -> lookup("#progressBar") == null, 10);
    }

    /**
     * Offline the backend issues nothing: the progress dialog stays open with the error, and the
     * new key is taken off the card again.
     */
    private static void addCertificateOffline(long requestId) throws Exception {
        chooseRequest(requestId);
        ProgramHarness.offline(() -> {
            click("#okButton");
            // Success is never expected here: only non-empty error text with ok enabled ends the
            // wait.
            waitFor(() -> lookup("#labelProgressError") != null && !lookup("#okButton").isDisabled()
                    && !((Label) lookup("#labelProgressError")).getText().isEmpty(), 60);
            // Ok is clicked while still offline and closes the failed progress dialog.
            click("#okButton");
            return null;
        });
        waitFor(() -> lookup("#progressBar") == null, 10);
    }

    @Test
    @Order(1)
    @SuppressWarnings("unchecked")
    void readyRequestsAreOfferedAndAnAdvancedCertificateGetsANewKey() throws Exception {
        click("#addCert");
        final ChoiceBox<CertEvidence> requests = (ChoiceBox<CertEvidence>) waitForNode("#choiceRequest");
        // Sorting makes the check independent of the choice box's order; only requests 101, 102
        // and 104 may be offered.
        assertEquals(List.of(101L, 102L, 104L), onFx(() -> requests.getItems().stream().map(CertEvidence::getId)
                .sorted().collect(Collectors.toList())), "only ready orders of valid requests");
        final javafx.scene.Node cancel = requests.getScene().lookup("#closeButton");
        onFx(() -> {
            ((javafx.scene.control.ButtonBase) cancel).fire();
            return null;
        });

        // Request 102 is first tried offline, which fails and takes the new key off again, so the
        // online run that follows still finds the request open.
        addCertificateOffline(102);
        addCertificate(102, () -> { });
        assertEquals(List.of("Alice Example's NFQES Test CA 0001"), certificates(), "key NFQES_1, id 0001");
        final ListView<CertItem> certsList = (ListView<CertItem>) lookup("#certsList");
        assertTrue(onFx(() -> certsList.getItems().get(0).isValid()), "the new certificate is valid at once");
        // Request 102 is gone from the user's evidence list once its certificate is on the card.
        assertEquals(List.of(101L, 104L), CertEvidenceOperation.getUserCertificateEvidence().getContent().stream()
                .map(CertEvidence::getId).collect(Collectors.toList()), "the request is done");
    }

    @Test
    @Order(2)
    void qesCertificateTakesTheKeyOfTheQualifiedToken() throws Exception {
        final CheckBox toggle = (CheckBox) waitForNode("#toggleCaCerts");
        // Selecting the toggle brings up a PIN prompt for the qualified token, which is answered
        // next.
        Platform.runLater(() -> toggle.setSelected(true));
        answerPin("654321");
        addCertificate(101, () -> { });
        assertTrue(certificates().contains("Alice Example's NFQES Test CA 0102"), String.valueOf(certificates()));
        // The QES certificate is added beside 0001, giving exactly two.
        assertEquals(2, certificates().size());
    }

    @Test
    @Order(3)
    @SuppressWarnings("unchecked")
    void atTwoCertificatesOneIsRemovedFirst() throws Exception {
        // With two certificates present, the hook picks the one whose label ends in " 0001" in the
        // removal dialog and removes it.
        addCertificate(104, () -> {
            try {
                final ListView<CertItem> present = (ListView<CertItem>) waitForNode("#certsListView");
                onFx(() -> {
                    present.getSelectionModel().select(present.getItems().stream()
                            .filter(c -> c.getLabel().endsWith(" 0001")).findFirst().get());
                    return null;
                });
                click("#removeButton");
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so they are rethrown unchecked.
                throw new IllegalStateException(e);
            }
        });
        final List<String> certificates = certificates();
        // Still two, because one was removed before the new one was added.
        assertEquals(2, certificates.size(), String.valueOf(certificates));
        assertFalse(certificates.contains("Alice Example's NFQES Test CA 0001"));
    }
}
