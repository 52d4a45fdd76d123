package lu.fenvorix.nexu.api;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.PasswordInputCallback;
import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.util.List;

/**
 * Knows which products it serves and how to open a signature token on them.
 */
public interface ProductAdapter {

    boolean accept(Product product);

    boolean supportMessageDisplayCallback(NexuAPI api, Product product);

    SignatureTokenConnection connect(NexuAPI api, Product product, PasswordInputCallback callback);

    SignatureTokenConnection connect(NexuAPI api, Product product, PasswordInputCallback callback,
            MessageDisplayCallback messageDisplayCallback);

    boolean supportCertificateFilter(Product product);

    List<DSSPrivateKeyEntry> getKeys(SignatureTokenConnection token, CertificateFilter certificateFilter);

    /**
     * An entry for the tray menu, or null.
     */
    SystrayMenuItem getExtensionSystrayMenuItem();
}
