/*
 * Lists certificates straight from the PKCS#11 drivers rather than through product adapters. After
 * checking that a card is present, it initialises the card drivers, then asks CardApi for a module
 * for each CardType and walks that module's slots. In each slot it reads the X.509 certificate
 * objects through a session that a finally block closes. Each certificate becomes a
 * CertificateInfo with its label and hex object id, and the response carries the ATR of the first
 * detected card.
 */
package lu.fenvorix.nexu.flow;

import eu.europa.esig.dss.model.x509.CertificateToken;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.objects.Certificate;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import lu.fenvorix.nexu.api.CertificateInfo;
import lu.fenvorix.nexu.api.DetectedCard;
import lu.fenvorix.nexu.api.Execution;
import lu.fenvorix.nexu.api.ListCertificateResponse;
import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.api.NexuRequest;
import lu.fenvorix.nexu.flow.card.CardApi;
import lu.fenvorix.nexu.flow.card.CardOperations;
import lu.fenvorix.nexu.flow.card.CardType;
import lu.fenvorix.nexu.flow.operation.CoreOperationStatus;
import lu.fenvorix.nexu.view.core.UIDisplay;

import org.bouncycastle.util.encoders.Hex;

/**
 * Lists the certificates of the inserted card without asking for a PIN: it reads the public
 * certificate objects of every token that the card drivers show.
 */
class ListCertificateFlow extends AbstractCoreFlow<NexuRequest, ListCertificateResponse> {

	public ListCertificateFlow(UIDisplay display, NexuAPI api) {
		super(display, api);
	}

	@Override
	protected Execution<ListCertificateResponse> process(NexuAPI api, NexuRequest req) throws Exception {
		final List<DetectedCard> cards = api.detectCards();
		if (cards.isEmpty()) {
			return new Execution<>(CoreOperationStatus.CARD_NOT_AVAILABLE);
		}
		CardOperations.initializeCardDriver(api.getAppConfig());
		final CertificateFactory factory = CertificateFactory.getInstance("X.509");
		final List<CertificateInfo> certificates = new ArrayList<>();
		for (CardType cardType : CardType.values()) {
			final Module module = CardApi.getModuleInstance(cardType.name());
			// A driver with no module is skipped rather than failing the request, so the list
			// holds only certificates from modules that were found.
			if (module == null) {
				continue;
			}
			// The true argument asks only for slots with a token present; tokens that are not
			// initialised are skipped as well.
			for (Slot slot : module.getSlotList(true)) {
				if (!slot.getToken().getTokenInfo().isTokenInitialized()) {
					continue;
				}
				// A certificate that fails to parse ends the whole request, but the finally block
				// still closes this session first.
				final Session session = slot.getToken().openSession(Token.SessionType.SERIAL_SESSION, false, null, null);
				try {
					for (Certificate certificate : CardApi.getStoredCerts(session, null, null)) {
						if (certificate instanceof X509PublicKeyCertificate) {
							final X509PublicKeyCertificate x509 = (X509PublicKeyCertificate) certificate;
							final X509Certificate x509Certificate = (X509Certificate) factory.generateCertificate(
									new ByteArrayInputStream(x509.getValue().getByteArrayValue()));
							// The id is the PKCS#11 object id in lowercase hex; for example, the
							// bytes 0x01 0xAB give "01ab".
							certificates.add(new CertificateInfo(new CertificateToken(x509Certificate),
									String.valueOf(x509.getLabel().getCharArrayValue()),
									Hex.toHexString(x509.getId().getByteArrayValue())));
						}
					}
				} finally {
					session.closeSession();
				}
			}
		}
		// Only the first card's ATR is reported, although certificates from every module are
		// listed.
		return new Execution<>(new ListCertificateResponse(cards.get(0).getAtr(), certificates));
	}
}
