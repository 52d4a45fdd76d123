/*
 * Exercises the cardrequest REST operation on a virtual NFQES card: token info, key generation,
 * CSR creation, certificate upload and removal, and the refusals. Each request is posted in the
 * background and answered by choosing a product in the dialog through NfqesCard.cardRequest.
 * Before any test runs, the smart-card screen is opened once, which caches the card's PIN. The key
 * test is one sequence because each step depends on the card state left by the step before, and it
 * ends with the REST key and its certificate removed.
 */
package lu.fenvorix.nexu;

import static lu.fenvorix.nexu.NfqesCard.cardRequest;
import static lu.fenvorix.nexu.ProgramHarness.NFQES_ATR;
import static lu.fenvorix.nexu.ProgramHarness.OTHER_ATR;
import static lu.fenvorix.nexu.ProgramHarness.click;
import static lu.fenvorix.nexu.ProgramHarness.insertCard;
import static lu.fenvorix.nexu.ProgramHarness.json;
import static lu.fenvorix.nexu.ProgramHarness.postLater;
import static lu.fenvorix.nexu.ProgramHarness.removeCard;
import static lu.fenvorix.nexu.ProgramHarness.waitForNode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigInteger;
import java.util.Base64;
import java.util.stream.StreamSupport;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * REST "cardrequest" on the NFQES card (the ID Prime shim over SoftHSM), each request
 * answered in the product dialog.
 */
@Tag("nfqes")
class NfqesCardRestTest {

    /** CKA_ID 21 01 */
    private static final String KEY_ID = "IQE=";

    /**
     * Current NFQES card process; the card-swapping test replaces it, so stop() removes the card
     * that is in the reader.
     */
    private static Process card;

    @BeforeAll
    static void start() throws Exception {
        NfqesCard.prepare();
        ProgramHarness.launch();
        card = insertCard(NFQES_ATR);
        // Nothing on the REST path asks for the card's PIN: it uses the one the card screens cache.
        NfqesCard.openSmartCardScreen();
    }

    @AfterAll
    static void stop() throws Exception {
        removeCard(card);
    }

    /**
     * Fails with the whole answer as the message unless success is true, then returns its response
     * object.
     */
    private static JsonObject response(JsonObject execution) {
        assertTrue(execution.get("success").getAsBoolean(), execution.toString());
        return execution.getAsJsonObject("response");
    }

    private static JsonObject result(JsonObject execution) {
        return response(execution).getAsJsonObject("result");
    }

    /**
     * The pair whose public part is labelled REST key, or null when the list holds none.
     */
    private static JsonObject restKey(JsonObject keysResult) {
        return StreamSupport.stream(keysResult.getAsJsonArray("keys").spliterator(), false)
                .map(key -> key.getAsJsonObject().getAsJsonObject("pair"))
                .filter(pair -> pair.getAsJsonObject("infoPublic").get("label").getAsString().equals("REST key"))
                .findFirst().orElse(null);
    }

    /**
     * Asserts a refusal and returns its errorMessage for substring checks.
     */
    private static String refusal(JsonObject execution) {
        assertFalse(execution.get("success").getAsBoolean());
        return execution.get("errorMessage").getAsString();
    }

    @Test
    void managesKeysAndCertificatesOfTheCard() throws Exception {
        // The card exposes exactly one token.
        final JsonArray tokens = result(cardRequest("{\"operation\":\"INFO\"}")).getAsJsonArray("tokens");
        assertEquals(1, tokens.size());
        assertEquals("NFQES User", tokens.get(0).getAsJsonObject().get("label").getAsString().trim());

        final String store = "{\"operation\":\"GENERATE_AND_STORE_KEY\",\"keyspec\":{\"label\":\"REST key\",\"id\":\"%s\",\"keysize\":2048}}";
        // The answer reports the stored key's id in hex.
        assertEquals("2101", result(cardRequest(String.format(store, KEY_ID))).getAsJsonObject("keys")
                .getAsJsonObject("pair").getAsJsonObject("infoPublic").get("id").getAsString());
        // A second store under the same label but with another id is refused with keypair already
        // exists.
        assertTrue(refusal(cardRequest(String.format(store, "QQ=="))).contains("keypair already exists"));
        final JsonObject listed = restKey(result(cardRequest("{\"operation\":\"LIST_KEYS\"}")));
        assertEquals("CKO_PRIVATE_KEY", listed.getAsJsonObject("infoPrivate").getAsJsonObject("details").get("CKA_CLASS").getAsString());
        // CKA_MODULUS arrives in hex; it ties the CSR's key to this stored key below.
        final BigInteger modulus = new BigInteger(listed.getAsJsonObject("infoPublic").getAsJsonObject("details")
                .get("CKA_MODULUS").getAsString(), 16);

        final JsonObject csrResponse = cardRequest("{\"operation\":\"GENERATE_CSR\",\"keyspec\":{\"label\":\"REST key\",\"id\":\""
                + KEY_ID + "\"},\"userSubject\":\"CN=Alice Example,C=LU\"}");
        final PKCS10CertificationRequest csr = new PKCS10CertificationRequest(
                Base64.getDecoder().decode(response(csrResponse).get("csr").getAsString()));
        // The CSR must carry a valid signature made with its own public key, and that key's
        // modulus must be the stored key's.
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));
        assertEquals(modulus, RSAPublicKey.getInstance(csr.getSubjectPublicKeyInfo().parsePublicKey()).getModulus());
        // userSubject must come back as the CSR subject, compared in the RFC 2253 form that
        // getName gives.
        assertEquals("CN=Alice Example,C=LU", new X500Principal(csr.getSubject().getEncoded()).getName());

        final String upload = "{\"operation\":\"UPLOAD_CERT\",\"certificate\":\""
                + Base64.getEncoder().encodeToString(NfqesCard.issue(csr.getEncoded())) + "\"}";
        assertEquals("2101", result(cardRequest(upload)).getAsJsonArray("certs").get(0).getAsJsonObject().get("id").getAsString());
        assertEquals("Alice Example's NFQES Test CA 2101", result(cardRequest("{\"operation\":\"LIST_CERT\"}"))
                .getAsJsonArray("certs").get(0).getAsJsonObject().get("label").getAsString());
        // Uploading the same certificate again is refused.
        assertTrue(refusal(cardRequest(upload)).contains("already contains certificate"));

        final String removeCert = "{\"operation\":\"REMOVE_CERT\",\"cert\":{\"id\":\"" + KEY_ID + "\"}}";
        // REMOVE_CERT selects by key id, after which LIST_CERT is empty.
        assertEquals("2101", result(cardRequest(removeCert)).getAsJsonArray("removed").get(0).getAsJsonObject().get("id").getAsString());
        assertEquals(0, result(cardRequest("{\"operation\":\"LIST_CERT\"}")).getAsJsonArray("certs").size());
        // REMOVE_KEY with label and id removes exactly one entry.
        assertEquals(1, result(cardRequest("{\"operation\":\"REMOVE_KEY\",\"filter\":{\"label\":\"REST key\",\"id\":\""
                + KEY_ID + "\"}}")).getAsJsonArray("removed").size());

        // GENERATE_KEY with details NONE returns a new pair, whose label, id and size are checked
        // together as one string.
        final JsonObject sessionKey = result(cardRequest("{\"operation\":\"GENERATE_KEY\",\"details\":\"NONE\"}"))
                .getAsJsonObject("keys").getAsJsonObject("pair").getAsJsonObject("infoPublic");
        assertEquals("NFQES certificate/39300000/4096", sessionKey.get("label").getAsString() + "/"
                + sessionKey.get("id").getAsString() + "/" + sessionKey.get("size").getAsInt());
        // With the REST key removed, LIST_KEYS shows no keys, not even the pair GENERATE_KEY just
        // made.
        assertEquals(0, result(cardRequest("{\"operation\":\"LIST_KEYS\"}")).getAsJsonArray("keys").size());
    }

    @Test
    void answersOnlyForTheNfqesCardChosenInTheDialog() throws Exception {
        // Cancelling the product dialog answers USER_CANCEL.
        final var cancelled = postLater("cardrequest", "{\"operation\":\"INFO\"}");
        waitForNode("#products");
        click("#cancel");
        assertEquals(new JsonPrimitive("USER_CANCEL"), json(cancelled.get()).get("error"));

        // The NFQES card is replaced by another card; the product dialog still appears, but the
        // answer is UNSUPPORTED_PRODUCT.
        removeCard(card);
        try {
            final Process other = insertCard(OTHER_ATR);
            try {
                assertEquals(new JsonPrimitive("UNSUPPORTED_PRODUCT"), cardRequest("{\"operation\":\"INFO\"}").get("error"));
            } finally {
                removeCard(other);
            }
        } finally {
            // An NFQES card goes back in whatever happens, so later tests and stop() find one.
            card = insertCard(NFQES_ATR);
        }
    }
}
