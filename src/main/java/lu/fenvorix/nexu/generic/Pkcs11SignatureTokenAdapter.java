package lu.fenvorix.nexu.generic;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.PasswordInputCallback;
import eu.europa.esig.dss.token.Pkcs11SignatureToken;

import java.io.File;
import java.util.List;

import lu.fenvorix.nexu.api.DetectedCard;
import lu.fenvorix.nexu.api.MessageDisplayCallback;

/**
 * A PKCS#11 token on the card: the slot is the card's reader position. A locked PIN is reported
 * through the message callback when there is one.
 */
public class Pkcs11SignatureTokenAdapter extends Pkcs11SignatureToken {

	private final MessageDisplayCallback messageDisplayCallback;

	public Pkcs11SignatureTokenAdapter(File pkcs11Lib, PasswordInputCallback callback, DetectedCard detectedCard,
			MessageDisplayCallback messageDisplayCallback) {
		super(pkcs11Lib.getAbsolutePath(), callback, -1, detectedCard.getTerminalIndex(), null);
		this.messageDisplayCallback = messageDisplayCallback;
	}

	@Override
	public List<DSSPrivateKeyEntry> getKeys() {
		try {
			return super.getKeys();
		} catch (RuntimeException e) {
			if (messageDisplayCallback != null && String.valueOf(e).contains("CKR_PIN_LOCKED")) {
				messageDisplayCallback.display(MessageDisplayCallback.Message.PIN_LOCKED);
			}
			throw e;
		}
	}
}
