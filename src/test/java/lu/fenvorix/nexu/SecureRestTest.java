/*
 * Loads an RSA private key from a PEM test resource and launches the program with the secure REST
 * plugin and a nonce cache of two entries. It then posts listcertificates bodies that are JSON
 * objects with a nonce and an optional requestSeal. sealed signs with SHA256withRSA the bytes that
 * NexuRequestSeal gives for the parsed request, then adds the Base64 signature as requestSeal.
 * error returns the error field as JSON text, quotes included, so results are compared with
 * "\"REQUEST_NOT_SIGNED\"". Both tests share one server and its nonce cache, and they use distinct
 * nonces.
 */
package lu.fenvorix.nexu;

import static lu.fenvorix.nexu.ProgramHarness.json;
import static lu.fenvorix.nexu.ProgramHarness.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import lu.fenvorix.nexu.api.NexuRequest;
import lu.fenvorix.nexu.json.GsonHelper;
import lu.fenvorix.nexu.seal.NexuRequestSeal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * With the secure REST plugin only sealed requests with a new nonce are served.
 */
class SecureRestTest {

    private static PrivateKey sealKey;

    @BeforeAll
    static void start() throws Exception {
        final String pem = Files.readString(ProgramHarness.ROOT.resolve("src/test/resources/seal-key.pem"));
        // The regex strips the PEM header and footer lines, and the MIME decoder skips the line
        // breaks, leaving the PKCS#8 DER bytes.
        sealKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder()
                .decode(pem.replaceAll("-----[A-Z ]+-----", ""))));
        ProgramHarness.prepare(false);
        // A cache of only two nonces lets the eviction test show forgetting after three requests.
        ProgramHarness.launch("plugin.rest", "lu.fenvorix.nexu.rest.secure.SecureRestHttpPlugin",
                "secure.rest.nonces.cache.size", "2");
    }

    private static String sealed(String nonce, PrivateKey key) throws Exception {
        final JsonObject request = new JsonObject();
        request.addProperty("nonce", nonce);
        final Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        // The content is taken from the request as parsed into NexuRequest, and requestSeal is
        // added only after signing, so the seal is not part of what it signs.
        signature.update(NexuRequestSeal.getSealedContent(GsonHelper.fromJson(request.toString(), NexuRequest.class)));
        request.addProperty("requestSeal", Base64.getEncoder().encodeToString(signature.sign()));
        return request.toString();
    }

    private static String error(String body) {
        // String.valueOf of a JsonElement gives its JSON text, e.g. "\"REQUEST_NOT_SIGNED\"", and
        // it gives "null" when the field is missing.
        return String.valueOf(json(post("listcertificates", body)).get("error"));
    }

    @Test
    void servesOnlySealedRequestsWithANewNonce() throws Exception {
        // A served request still fails for lack of a card, so only the absence of
        // REQUEST_NOT_SIGNED is checked.
        assertNotEquals("\"REQUEST_NOT_SIGNED\"", error(sealed("n1", sealKey)), "served");
        assertEquals("\"REQUEST_NOT_SIGNED\"", error(sealed("n1", sealKey)), "replayed nonce");
        assertEquals("\"REQUEST_NOT_SIGNED\"", error(""), "no nonce, no seal");
        assertEquals("\"REQUEST_NOT_SIGNED\"", error("{\"nonce\":\"n2\"}"), "no seal");
        final PrivateKey otherKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
        assertEquals("\"REQUEST_NOT_SIGNED\"", error(sealed("n3", otherKey)), "sealed with another key");
    }

    @Test
    void nonceCacheUsesUpFailedNoncesAndForgetsTheOldestFirst() throws Exception {
        final PrivateKey otherKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
        assertEquals("\"REQUEST_NOT_SIGNED\"", error(sealed("a", otherKey)));
        assertEquals("\"REQUEST_NOT_SIGNED\"", error(sealed("a", sealKey)), "a failed request used its nonce up");
        assertNotEquals("\"REQUEST_NOT_SIGNED\"", error(sealed("b", sealKey)));
        assertNotEquals("\"REQUEST_NOT_SIGNED\"", error(sealed("c", sealKey)));
        // Trace with a cache of two: after b and then c are accepted, the cache holds b and c, so
        // a is new again; accepting a then evicts b and leaves c and a.
        assertNotEquals("\"REQUEST_NOT_SIGNED\"", error(sealed("a", sealKey)), "a was the oldest of three");
        assertEquals("\"REQUEST_NOT_SIGNED\"", error(sealed("c", sealKey)), "c is still remembered");
    }
}
