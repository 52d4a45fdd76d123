package lu.fenvorix.nexu;

import static lu.fenvorix.nexu.ProgramHarness.EID_ATR;
import static lu.fenvorix.nexu.ProgramHarness.OTHER_ATR;
import static lu.fenvorix.nexu.ProgramHarness.enterPinAndPickKey;
import static lu.fenvorix.nexu.ProgramHarness.insertCard;
import static lu.fenvorix.nexu.ProgramHarness.json;
import static lu.fenvorix.nexu.ProgramHarness.post;
import static lu.fenvorix.nexu.ProgramHarness.postLater;
import static lu.fenvorix.nexu.ProgramHarness.removeCard;
import static lu.fenvorix.nexu.ProgramHarness.waitForNode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javafx.scene.control.Label;

import lu.fenvorix.nexu.api.plugin.HttpResponse;
import lu.fenvorix.nexu.api.plugin.HttpStatus;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The REST requests on an eID card whose token is SoftHSM's.
 */
class EidRestTest {

    /**
     * Process of the virtual card now in the reader; it is reassigned whenever a test removes and
     * reinserts the card, so stop() ends the current one.
     */
    private static Process card;

    @BeforeAll
    static void start() throws Exception {
        // true makes the SoftHSM tokens; launch needs the ports and work folder that prepare sets.
        ProgramHarness.prepare(true);
        ProgramHarness.launch();
        card = insertCard(EID_ATR);
    }

    @AfterAll
    static void stop() throws Exception {
        removeCard(card);
    }

    /**
     * Parses the Base64 DER certificate that the REST answers carry; the LuxTrust tests use it
     * too.
     */
    static X509Certificate certificate(String base64) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
    }

    @Test
    void listsTheCertificatesOfTheCardWithoutPin() throws Exception {
        // No dialog is answered here, so post blocks directly: listing must not ask for the PIN.
        final JsonObject response = json(post("listcertificates", "")).getAsJsonObject("response");
        assertEquals(EID_ATR, response.get("atr").getAsString());
        final Set<String> entries = new HashSet<>();
        for (var info : response.getAsJsonArray("certificateInfo")) {
            final JsonObject entry = info.getAsJsonObject();
            assertTrue(certificate(entry.get("certificate").getAsString()).getSubjectX500Principal().getName()
                    .contains("CN=Alice Example"));
            // Alias and key id pairs go into a set, so their order doesn't matter but a missing or
            // extra key fails the equality below.
            entries.add(entry.get("alias").getAsString() + "/" + entry.get("keyId").getAsString());
        }
        assertEquals(Set.of("Signature/01", "Authentication/02"), entries);
    }

    /**
     * A signature request over the data with the token and key of a certificate response.
     */
    static JsonObject signatureRequest(JsonObject certificateResponse, String data) {
        final JsonObject request = new JsonObject();
        // tokenId and keyId are copied as JSON elements from the certificate answer, so the
        // request names exactly the key that answer picked.
        request.add("tokenId", certificateResponse.get("tokenId"));
        request.add("keyId", certificateResponse.get("keyId"));
        final JsonObject toBeSigned = new JsonObject();
        // The data travels as Base64 of its UTF-8 bytes; verifies hashes the same bytes with
        // SHA-256, matching digestAlgorithm.
        toBeSigned.addProperty("bytes", Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8)));
        request.add("toBeSigned", toBeSigned);
        request.addProperty("digestAlgorithm", "SHA256");
        return request;
    }

    /**
     * Checks signatureValue.value of a signature answer with the certificate's public key, taking
     * the key as RSA and hashing the data's UTF-8 bytes with SHA-256.
     */
    static boolean verifies(X509Certificate certificate, String data, JsonObject signatureResponse) throws Exception {
        final Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(certificate.getPublicKey());
        verifier.update(data.getBytes(StandardCharsets.UTF_8));
        return verifier.verify(Base64.getDecoder().decode(
                signatureResponse.getAsJsonObject("signatureValue").get("value").getAsString()));
    }

    @Test
    void cardsScreenListsTheReaderAndTheCardsAtr() throws Exception {
        final javafx.scene.Parent cards = ProgramStartTest.loadView("cards");
        // Lookups run on the FX thread; the label texts of every accordion pane are joined with |,
        // so the check below needs reader name, Index, 0, ATR and the ATR value as adjacent
        // labels.
        final String texts = ProgramHarness.onFx(() -> cards.lookupAll(".accordion").stream()
                .flatMap(accordion -> ((javafx.scene.control.Accordion) accordion).getPanes().stream())
                .flatMap(pane -> pane.getContent().lookupAll(".label").stream())
                .map(label -> ((Label) label).getText()).collect(java.util.stream.Collectors.joining("|")));
        assertTrue(texts.contains("|Virtual PCD 00 00|Index|0|ATR|" + EID_ATR), texts);
    }

    @Test
    void certificateThenSignatureWithItsKey() throws Exception {
        // The certificate request waits on the PIN and key dialogs, so it is posted in the
        // background before they are answered.
        final CompletableFuture<HttpResponse> pending = postLater("certificate", "{}");
        enterPinAndPickKey("123456");
        final JsonObject certificate = json(pending.get()).getAsJsonObject("response");
        final X509Certificate x509 = certificate(certificate.get("certificate").getAsString());

        final JsonObject request = signatureRequest(certificate, "data to be signed");
        final JsonObject signature = json(post("signature", request.toString())).getAsJsonObject("response");
        assertTrue(verifies(x509, "data to be signed", signature));

        // The same request with only keyId changed must be refused with NO_KEY rather than signed
        // by another key.
        request.addProperty("keyId", "unknown");
        assertEquals("NO_KEY", json(post("signature", request.toString())).get("error").getAsString());
    }

    @Test
    void verifyIdCardSignsTheChallengeAsJws() throws Exception {
        final CompletableFuture<HttpResponse> pending = postLater("verifyIdCard", "{\"transactionId\":\"T1\",\"challenge\":\"abc\"}");
        enterPinAndPickKey("123456");
        final JsonObject response = json(pending.get()).getAsJsonObject("response");
        // The signed text is transactionId and challenge joined by +, and payload holds it
        // Base64url encoded.
        assertEquals("T1+abc", response.get("originalPayload").getAsString());
        final String payload = response.get("payload").getAsString();
        assertEquals("T1+abc", new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8));

        // Only the first JWS signature is checked: its protected header carries the signer
        // certificate first in x5c, and the signing input is header and payload joined by a dot.
        final JsonObject jws = response.getAsJsonObject("container").getAsJsonArray("signatures").get(0).getAsJsonObject();
        final String protectedHeader = jws.get("protected").getAsString();
        final JsonObject header = com.google.gson.JsonParser.parseString(
                new String(Base64.getUrlDecoder().decode(protectedHeader), StandardCharsets.UTF_8)).getAsJsonObject();
        final JsonArray x5c = header.getAsJsonArray("x5c");
        final Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(certificate(x5c.get(0).getAsString()).getPublicKey());
        verifier.update((protectedHeader + "." + payload).getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.getUrlDecoder().decode(jws.get("signature").getAsString())));
        // The token is compared with the container's JSON by length only.
        assertEquals(response.getAsJsonObject("container").toString().length(), response.get("token").getAsString().length());

        // Without a challenge the dialogs still come up and are answered, yet the answer's status
        // is ERROR.
        final CompletableFuture<HttpResponse> noChallenge = postLater("verifyIdCard", "{\"transactionId\":\"T1\"}");
        enterPinAndPickKey("123456");
        assertEquals("ERROR", json(noChallenge.get()).getAsJsonObject("response").get("status").getAsString(),
                "nothing is signed without a challenge");
    }

    @Test
    void verifyIdCardWithoutEidCardAnswersTheStatusAndTellsTheUser() throws Exception {
        // Pulls the shared card; the finally block puts an eID card back and stores the new
        // process in card for the other tests and stop().
        removeCard(card);
        try {
            final HttpResponse noCard = post("verifyIdCard", "{\"transactionId\":\"T1\",\"challenge\":\"abc\"}");
            assertEquals(HttpStatus.ERROR, noCard.getHttpStatus());
            assertEquals("CARD_NOT_AVAILABLE", json(noCard).get("error").getAsString());
            // Besides the REST error, the program shows a message on screen.
            assertTrue(((Label) waitForNode("#message")).getText().contains("No card"));

            final Process other = insertCard(OTHER_ATR);
            try {
                // A card is present but its ATR is not an eID one, so even an empty body fails
                // with CARD_NOT_EID.
                assertEquals("CARD_NOT_EID", json(post("verifyIdCard", "{}")).get("error").getAsString());
            } finally {
                removeCard(other);
            }
        } finally {
            card = insertCard(EID_ATR);
        }
    }
}
