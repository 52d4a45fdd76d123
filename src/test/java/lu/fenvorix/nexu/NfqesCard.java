package lu.fenvorix.nexu;

import static lu.fenvorix.nexu.ProgramHarness.click;
import static lu.fenvorix.nexu.ProgramHarness.json;
import static lu.fenvorix.nexu.ProgramHarness.onFx;
import static lu.fenvorix.nexu.ProgramHarness.postLater;
import static lu.fenvorix.nexu.ProgramHarness.type;
import static lu.fenvorix.nexu.ProgramHarness.waitForNode;

import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

import lu.fenvorix.nexu.api.plugin.HttpResponse;
import lu.fenvorix.nexu.flow.card.CardApi;
import lu.fenvorix.nexu.flow.card.CardType;

/**
 * The NFQES card's tokens and the steps the NFQES tests share.
 */
final class NfqesCard {

    static final String USER_PIN = "123456";

    private NfqesCard() {
    }

    /**
     * Backend and SoftHSM tokens, and the ID Prime shim as the card's driver.
     */
    static void prepare() throws Exception {
        ProgramHarness.prepare(true);
        CardApi.getModuleInstance(CardType.GEMALTO.name(),
                ProgramHarness.ROOT.resolve("target/idprime/libidprime-shim.so").toString());
    }

    /**
     * Opens the "smart-card" screen from the navigation and answers its PIN dialog.
     */
    static void openSmartCardScreen() throws Exception {
        final HBox link = (HBox) waitForNode("#smartCardHBox");
        onFx(() -> {
            link.getOnMouseClicked().handle(null);
            return null;
        });
        type("#password", USER_PIN);
        clickWithMouse("#ok");
    }

    /**
     * The PIN dialog's buttons answer mouse clicks, not actions.
     */
    static void clickWithMouse(String selector) throws Exception {
        final Node node = waitForNode(selector);
        onFx(() -> {
            Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false,
                    false, false, false, true, false, false, true, false, false, null));
            return null;
        });
    }

    /**
     * Posts a cardrequest, picks the first product in the dialog and returns the answer.
     */
    static JsonObject cardRequest(String request) throws Exception {
        final CompletableFuture<HttpResponse> pending = postLater("cardrequest", request);
        waitForNode("#products");
        click("#ok");
        return json(pending.get());
    }

    /**
     * The certificate (DER) that the backend's CA issues for a CSR (DER).
     */
    static byte[] issue(byte[] csr) throws Exception {
        final String certificate = HttpClient.newHttpClient().send(HttpRequest
                .newBuilder(URI.create(ProgramHarness.backendUrl() + "/ca/issue?usage=signature"))
                .POST(HttpRequest.BodyPublishers.ofString(Base64.getEncoder().encodeToString(csr))).build(),
                BodyHandlers.ofString()).body();
        return Base64.getDecoder().decode(certificate.trim());
    }
}
