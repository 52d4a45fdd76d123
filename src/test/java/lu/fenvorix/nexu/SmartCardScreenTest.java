/*
 * Runs only with the nfqes tag. Before launch it writes a key pair labelled "Card key" with id
 * 0x31 onto the card through CardOperations, together with a certificate that NfqesCard issues for
 * its CSR. The user PIN is held only during that setup. It then launches and opens the smart-card
 * screen. Tests read list items as text, open details dialogs and collect their labels, and add
 * key pairs through the form. Both tests share the card: the duplicate-label test depends only on
 * "Card key", which is still there after the other test adds "Screen key".
 */
package lu.fenvorix.nexu;

import static lu.fenvorix.nexu.ProgramHarness.click;
import static lu.fenvorix.nexu.ProgramHarness.lookup;
import static lu.fenvorix.nexu.ProgramHarness.onFx;
import static lu.fenvorix.nexu.ProgramHarness.type;
import static lu.fenvorix.nexu.ProgramHarness.waitFor;
import static lu.fenvorix.nexu.ProgramHarness.waitForNode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.GridPane;

import lu.fenvorix.nexu.api.card.Details;
import lu.fenvorix.nexu.flow.card.CardApi;
import lu.fenvorix.nexu.flow.card.CardOperations;
import lu.fenvorix.nexu.flow.card.CardType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * The "smart-card" screen on the NFQES card's user token (the ID Prime shim over SoftHSM).
 */
@Tag("nfqes")
class SmartCardScreenTest {

    @BeforeAll
    static void start() throws Exception {
        NfqesCard.prepare();
        // The card holds a key pair with its certificate, put there as the REST cardrequest does.
        CardApi.setPinCode(NfqesCard.USER_PIN);
        // Key id byte 0x31 later shows as "31" in the key details.
        CardOperations.generateKeys(CardType.GEMALTO, true, "Card key", new byte[] {0x31}, 2048, Details.NONE);
        final byte[] csr = CardOperations.generateCertificateSigningRequest(CardType.GEMALTO, null, "CN=Alice Example",
                "Card key", new byte[] {0x31}, false).getEncoded();
        CardOperations.uploadCertificate(CardType.GEMALTO, NfqesCard.issue(csr), false);
        CardApi.resetPinCodes();

        ProgramHarness.launch();
        NfqesCard.openSmartCardScreen();
    }

    @SuppressWarnings("unchecked")
    private static List<String> items(String listView) throws Exception {
        final ListView<Object> list = (ListView<Object>) waitForNode(listView);
        // Items become their display text through String.valueOf, e.g. "Card key (RSA 2048)".
        return onFx(() -> list.getItems().stream().map(String::valueOf).collect(Collectors.toList()));
    }

    private static List<String> keys() {
        try {
            return items("#keysListView");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void select(String listView, int index) throws Exception {
        final ListView<?> list = (ListView<?>) waitForNode(listView);
        onFx(() -> {
            list.getSelectionModel().select(index);
            return null;
        });
    }

    /**
     * The texts of the open details dialog, which is then closed.
     */
    private static List<String> detailsAndClose() throws Exception {
        final GridPane grid = (GridPane) waitForNode("#detailsGridPane");
        // Every child of the grid is cast to Label, so the dialog must hold nothing else.
        final List<String> texts = onFx(() -> grid.getChildren().stream().map(node -> ((Label) node).getText())
                .collect(Collectors.toList()));
        final ButtonBase close = (ButtonBase) grid.getScene().lookup("#closeButton");
        onFx(() -> {
            close.fire();
            return null;
        });
        // Waiting for the dialog to close keeps later lookups from finding its nodes.
        waitFor(() -> lookup("#detailsGridPane") == null, 10);
        return texts;
    }

    @Test
    @SuppressWarnings("unchecked")
    void showsTheCardItsCertificatesAndKeysAndAddsAKeyPair() throws Exception {
        // The screen reads the card asynchronously; at start it holds exactly the one key written
        // during setup.
        waitFor(() -> keys().size() == 1, 30);
        assertEquals("SoftHSM project ID Prime MD", ((Label) lookup("#cardTypeLabel")).getText());
        // The card id must be exactly 16 lowercase hex digits.
        assertTrue(((Label) lookup("#cardIdLabel")).getText().matches("[0-9a-f]{16}"));
        assertEquals(List.of("Alice Example's NFQES Test CA 31"), items("#certsList"));
        assertEquals(List.of("Card key (RSA 2048)"), keys());

        select("#certsList", 0);
        click("#showCert");
        assertTrue(detailsAndClose().contains("Alice Example"));
        select("#keysListView", 0);
        click("#showKey");
        final List<String> keyDetails = detailsAndClose();
        // The grid alternates captions and values, so indices 1, 3, 5 and 7 hold the label, id,
        // size and algorithm of the key.
        assertEquals(List.of("Card key", "31", "2048", "RSA"), List.of(keyDetails.get(1), keyDetails.get(3),
                keyDetails.get(5), keyDetails.get(7)));

        final ChoiceBox<Integer> size = (ChoiceBox<Integer>) lookup("#keySizeChoiceBox");
        onFx(() -> {
            // The choice box value is set on the FX thread, like every other node change in these
            // tests.
            size.setValue(2048);
            return null;
        });
        type("#keyLabelTextField", "Screen key");
        type("#keyIdTextField", "32");
        click("#addKeyPair");
        waitFor(() -> keys().contains("Screen key (RSA 2048)"), 30);
    }

    @Test
    void addingAKeyPairWithATakenLabelTellsWhy() throws Exception {
        type("#keyLabelTextField", "Card key");
        type("#keyIdTextField", "33");
        click("#addKeyPair");
        final Label message = (Label) waitForNode("#messageLabel");
        // The failed add reports the reason in a message dialog, which the first button in
        // #buttonsHBox closes.
        assertTrue(message.getText().contains("keypair already exists"));
        final ButtonBase close = (ButtonBase) message.getScene().lookup("#buttonsHBox .button");
        onFx(() -> {
            close.fire();
            return null;
        });
        // After the failure, exactly one key still carries the label "Card key".
        assertEquals(1, keys().stream().filter(key -> key.startsWith("Card key")).count());
    }
}
