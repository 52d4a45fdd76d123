/*
 * Adapter driven by an SCDatabase entry keyed by the card's ATR. A card is accepted only when its
 * entry names a PKCS#11 library for the current OS, and connect opens a
 * Pkcs11SignatureTokenAdapter on that library file.
 */
package lu.fenvorix.nexu.generic;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.PasswordInputCallback;
import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.io.File;
import java.util.List;

import lu.fenvorix.nexu.api.CertificateFilter;
import lu.fenvorix.nexu.api.DetectedCard;
import lu.fenvorix.nexu.api.EnvironmentInfo;
import lu.fenvorix.nexu.api.MessageDisplayCallback;
import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.api.Product;
import lu.fenvorix.nexu.api.ProductAdapter;
import lu.fenvorix.nexu.api.SystrayMenuItem;

/**
 * Serves the cards of the SCDatabase through the PKCS#11 library it names for this OS.
 */
public class DatabaseCardAdapter implements ProductAdapter {

	private final SCDatabase database;

	public DatabaseCardAdapter(SCDatabase database) {
		this.database = database;
	}

	@Override
	public boolean accept(Product product) {
		return product instanceof DetectedCard && getLibrary((DetectedCard) product) != null;
	}

	private String getLibrary(DetectedCard card) {
		final SCInfo info = database.getInfo(card.getAtr());
		// The OS is read from the system properties on each call, and its enum name is the map
		// key. No entry for the ATR, or no library for the OS, gives null.
		return info == null ? null : info.getLibraries()
				.get(EnvironmentInfo.buildFromSystemProperties(System.getProperties()).getOs().name());
	}

	@Override
	public boolean supportMessageDisplayCallback(NexuAPI api, Product product) {
		// Always true, so CreateTokenOperation always takes the connect overload with the message
		// callback.
		return true;
	}

	@Override
	public SignatureTokenConnection connect(NexuAPI api, Product product, PasswordInputCallback callback) {
		// Called without a message callback, this overload passes null on.
		return connect(api, product, callback, null);
	}

	@Override
	public SignatureTokenConnection connect(NexuAPI api, Product product, PasswordInputCallback callback,
			MessageDisplayCallback messageDisplayCallback) {
		final DetectedCard card = (DetectedCard) product;
		// Relies on accept having passed: for a card without a library, getLibrary returns null
		// and new File throws NullPointerException.
		return new Pkcs11SignatureTokenAdapter(new File(getLibrary(card)), callback, card, messageDisplayCallback);
	}

	/**
	 * The database says nothing about key purposes, so every key is offered.
	 */
	@Override
	public boolean supportCertificateFilter(Product product) {
		return false;
	}

	@Override
	public List<DSSPrivateKeyEntry> getKeys(SignatureTokenConnection token, CertificateFilter certificateFilter) {
		return token.getKeys();
	}

	@Override
	public SystrayMenuItem getExtensionSystrayMenuItem() {
		return null;
	}
}
