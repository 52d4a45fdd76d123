/*
 * Checks the rules the card operations rely on against the GEMALTO token prepared by NfqesCard,
 * and the tag lets a build select these tests. Each test sets the user PIN first, because the
 * wrong-PIN test clears the cached one. Keys made here stay on the shared token, so the labels and
 * ids differ from test to test.
 */
package lu.fenvorix.nexu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lu.fenvorix.nexu.api.card.Details;
import lu.fenvorix.nexu.api.card.KeyInfo;
import lu.fenvorix.nexu.api.card.KeyPairDetail;
import lu.fenvorix.nexu.flow.card.CardApi;
import lu.fenvorix.nexu.flow.card.CardOperations;
import lu.fenvorix.nexu.flow.card.CardType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * The rules the card operations rest on, on the NFQES card's user token (the ID Prime shim over SoftHSM).
 */
@Tag("nfqes")
class CardKeyRulesTest {

    private static Token token;

    @BeforeAll
    static void start() throws Exception {
        NfqesCard.prepare();
        // One token, selected from the GEMALTO module, serves all the tests.
        token = CardOperations.selectActiveToken(CardApi.getModuleInstance(CardType.GEMALTO.name()));
    }

    @BeforeEach
    void pin() {
        // Needed before every test because the wrong-PIN test leaves the cached PIN null, and
        // JUnit does not follow file order.
        CardApi.setPinCode(NfqesCard.USER_PIN);
    }

    @Test
    void pairsEachPublicKeyWithThePrivateKeyOfEqualLabelAndId() throws Exception {
        final Session session = CardApi.openReadWriteSession(token);
        try {
            // A/0x71 and B/0x71 share an id, while A/0x71 and A/0x72 share a label, so only
            // matching on both fields pairs them correctly.
            CardApi.createAndStoreRSAKeyPair(token, session, "A".toCharArray(), new byte[] {0x71}, null, 1024);
            CardApi.createAndStoreRSAKeyPair(token, session, "B".toCharArray(), new byte[] {0x71}, null, 1024);
            CardApi.createAndStoreRSAKeyPair(token, session, "A".toCharArray(), new byte[] {0x72}, null, 1024);
            // A public key with no private key to sign with leaves the other pairs listed.
            session.destroyObject(CardApi.createAndStoreRSAKeyPair(token, session, "C".toCharArray(), new byte[] {0x73},
                    null, 1024).getPrivateKey());
            // Null filters list every pair on the token; keeping labels A and B drops C and the
            // keys from other tests.
            final List<KeyPair> pairs = CardApi.getStoredKeyPair(session, null, null).stream()
                    .filter(pair -> Set.of("A", "B").contains(pair.getPublicKey().getLabel().toString())).collect(Collectors.toList());
            assertEquals(3, pairs.size());
            for (KeyPair pair : pairs) {
                // Equal moduli show that each public key was paired with its own private key, not
                // with one that shares only the label or the id.
                assertTrue(Arrays.equals(((RSAPublicKey) pair.getPublicKey()).getModulus().getByteArrayValue(),
                        ((RSAPrivateKey) pair.getPrivateKey()).getModulus().getByteArrayValue()));
            }
        } finally {
            // Closed in finally, so a failed assertion does not leave the session open.
            session.closeSession();
        }
    }

    @Test
    void refusesAKeyPairWhoseIdIsTaken() {
        // The cast is needed because 0x81 is above the byte range of 0x7F.
        CardOperations.generateKeys(CardType.GEMALTO, true, "Taken id", new byte[] {(byte) 0x81}, 1024, Details.NONE);
        // Same id with a different label is still refused with NexuException, so the id alone
        // decides the clash.
        assertThrows(NexuException.class, () -> CardOperations.generateKeys(CardType.GEMALTO, true, "Other label",
                new byte[] {(byte) 0x81}, 1024, Details.NONE));
    }

    @Test
    void wrongPinFailsTheLoginAndForgetsTheCachedPin() {
        // The token rejects the PIN with CKR_PIN_INCORRECT, which surfaces as a PKCS11Exception.
        final PKCS11Exception wrong = assertThrows(PKCS11Exception.class,
                () -> CardApi.openAuthorizedSession(token, false, "999999".toCharArray(), null));
        assertEquals(PKCS11Constants.CKR_PIN_INCORRECT, wrong.getErrorCode());
        // The failed login leaves no cached PIN, so later calls cannot reuse the wrong one.
        assertNull(CardApi.getPinCode());
    }

    @Test
    void keyPartsNotGivenTakeTheRsaDefaults() {
        // Only a label is given; the id and size are left null.
        final Map<String, Object> keys = CardOperations.generateKeys(CardType.GEMALTO, false, "Label only", null, null,
                Details.NONE);
        // Here "keys" maps straight to a map with the pair under "pair", unlike the list that
        // printKeysInfo returns.
        final KeyInfo key = ((KeyPairDetail) ((Map<?, ?>) keys.get("keys")).get("pair")).getInfoPublic();
        // The id and size are joined with a slash, so one assertion checks both filled-in
        // defaults.
        assertEquals("49401010/2048", key.getId() + "/" + key.getSize());
    }
}
