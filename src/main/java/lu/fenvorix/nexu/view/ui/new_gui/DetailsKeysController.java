package lu.fenvorix.nexu.view.ui.new_gui;

/**
 * Shows label and value rows of a key pair, as the certificate details do.
 */
public class DetailsKeysController extends DetailsCertificateController {
}
