/*
 * Base JavaFX controller for smart card screens: it reads the inserted card, lists its
 * certificates in certsList as CertItem rows, and opens styled modal dialogs for messages,
 * certificate or key details and PIN entry. GEMALTO cards are read as PKCS#11 tokens through
 * CardOperations, and every other card type is read from a local REST service. Each certificate
 * becomes localized label/value rows through toCertInfo, and on both of these paths it gets a
 * validity flag from its date window plus OCSP, with CRL as the fallback. retrieveCardInformation
 * drives a refresh in this order: getCard, a PIN check, the certificate list, then the subclass's
 * retrieveKeys and refreshUpdate. PINs are held in static CardApi state, and currentCardInfo, set
 * during that refresh, is what the toggle, key generation and show actions read.
 */
package lu.fenvorix.nexu.view.ui.new_gui;

import eu.europa.esig.dss.model.x509.CertificateToken;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.Certificate;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Pair;

import lu.fenvorix.nexu.NexuException;
import lu.fenvorix.nexu.api.AppConfig;
import lu.fenvorix.nexu.api.CertificateInfo;
import lu.fenvorix.nexu.api.Execution;
import lu.fenvorix.nexu.api.ListCertificateResponse;
import lu.fenvorix.nexu.api.card.CertDetail;
import lu.fenvorix.nexu.api.card.Details;
import lu.fenvorix.nexu.api.plugin.HttpResponse;
import lu.fenvorix.nexu.api.plugin.HttpStatus;
import lu.fenvorix.nexu.evidence.CertEvidence;
import lu.fenvorix.nexu.flow.card.CardApi;
import lu.fenvorix.nexu.flow.card.CardInfo;
import lu.fenvorix.nexu.flow.card.CardOperations;
import lu.fenvorix.nexu.flow.card.CardType;
import lu.fenvorix.nexu.json.GsonHelper;
import lu.fenvorix.nexu.rest.HttpSender;
import lu.fenvorix.nexu.rest.RequestMethod;
import lu.fenvorix.nexu.util.CertificateUtils;
import lu.fenvorix.nexu.view.components.Header;
import lu.fenvorix.nexu.view.components.UserIdentity;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;
import lu.fenvorix.nexu.view.data.CertItem;
import lu.fenvorix.nexu.view.data.KeySpecs;

import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;

/**
 * Subclasses supply refreshUpdate and retrieveKeys, and must set config and resources before any
 * card method runs, since every label lookup and driver start goes through them.
 */
public abstract class SmartCardBaseController extends AbstractUIOperationController<Void> implements Initializable {

	public static final Logger logger = LoggerFactory.getLogger(SmartCardBaseController.class);

	/**
	 * Key sizes in bits, exposed as public constants.
	 */
	public static final int KEY_2K = 2048;
	public static final int KEY_3K = 3072;
	public static final int KEY_4K = 4096;

	/**
	 * Default and prefix labels for key pairs; the id and exponent defaults are hex-digit strings,
	 * the same form that performAddKeyPair decodes with Hex.decode from KeySpecs.
	 */
	public static final String KEY_LABEL_DEFAULT = "NFQES certificate";
	public static final String KEY_EXPONENT_DEFAULT = "010001";
	public static final String KEY_LABEL_NEW = "NFQES_";
	public static final String KEY_ID_DEFAULT = "39300000";

	/**
	 * The dialog pane is made transparent while the loaded root paints the white rounded
	 * background; together with the transparent stage from setStageStyle this gives each dialog
	 * its rounded look.
	 */
	public static final String FX_DIALOG_STYLE = "-fx-background-color: transparent; -fx-background-radius: 20;";
	public static final String FX_ROOT_STYLE = "-fx-background-color: white; -fx-background-radius: 20;";

	@FXML
	protected VBox mainVBox;

	@FXML
	protected Header header;
	
	@FXML
    protected UserIdentity userIdentity;
	
	@FXML
	protected Label cardTypeLabel;

	@FXML
	protected Label cardIdLabel;

	/**
	 * Each retrieve method rebuilds this list in place: it clears it, adds one CertItem per
	 * certificate and then sets its preferred height from the item count.
	 */
	@FXML
	protected ListView<CertItem> certsList;

	@FXML
	protected Button showCert;

	@FXML
	protected Button addCert;

	@FXML
	protected Button addOtherUserCert;

	@FXML
	protected HBox certsHBox;
	
	/**
	 * Handed to CardOperations.initializeCardDriver before every card access.
	 */
	protected AppConfig config;
	/**
	 * The row that doShowCert acts on; while it is null the show action does nothing.
	 */
	protected CertItem selectedCert = null;
	protected ResourceBundle resources = null;
	/**
	 * Set by retrieveCardInformation from getCard; the toggle, key generation and show methods
	 * read its card type and PIN length limits, so a card must have been found first.
	 */
	protected CardInfo currentCardInfo = null;
	
	protected boolean isWorker = false;

	/**
	 * Maps an ATR hex string, as reported by the local listcertificates service, to the card name
	 * shown in cardTypeLabel, with several ATRs sharing one name. The map is immutable, and
	 * looking up a null key in a Map.of map throws NullPointerException.
	 */
	Map<String, String> atrToCard = Map.of(
					"3B7F96000080318065B0855956FB120FFE829000", "NFQES",
					"3BDF18008131FE580031B964050E010073B401D300000022", "SVK eID", 
					"3BDF96FF81B1FE451F870031B96409377213738401E000000000", "SVK eID", 
					"3BDF18FF81B1FE451F870031B96409377213738401E00000008E", "SVK eID", 
					"3BD218008131FE58CB0116", "SVK eID", 
					"3BD218008131FE58C90411", "SVK eID" 
			);
	
	/**
	 * initStyle only works before a stage is first shown, so this is called while a dialog is
	 * being built, before showAndWait. The scene fill is cleared so the rounded corners of the
	 * root show through, and the stage stays above other windows.
	 */
	protected static void setStageStyle(Stage stage) {
		stage.initStyle(StageStyle.TRANSPARENT);
		stage.getScene().setFill(Color.TRANSPARENT);
		stage.getIcons().add(new Image("/images/NFQES_new.png"));
		stage.setAlwaysOnTop(true);
	}

	protected static void setParentStyle(Parent root) {
		root.setStyle(FX_ROOT_STYLE);
	}

	/**
	 * Builds the dialog but does not show it; the caller shows it and reads the chosen ButtonType.
	 * If the FXML cannot be loaded, the error is logged and null is returned.
	 */
	public Dialog<ButtonType> getInformationDialog(ResourceBundle resources, String title, String header, String message, List<ButtonType> buttons) {
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/new_gui/info-dialog.fxml"));
			loader.setResources(resources);
			
			Dialog<ButtonType> dialog = new Dialog<>();
			dialog.getDialogPane().setStyle(FX_DIALOG_STYLE);
			// The dialog pane's window is the Stage the dialog will be shown in, so it can be
			// styled before the dialog is ever displayed.
			Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
			setStageStyle(stage);
			
			Parent root = loader.load();
			setParentStyle(root);
			dialog.getDialogPane().setContent(root);
			
			InfoDialogController dialogController = loader.getController();
			// The controller exists only after load, so setDialog has to follow it. The stylesheet
			// path it reports is resolved on the classpath, and a path that is not found makes
			// requireNonNull throw NullPointerException.
			dialogController.setDialog(dialog, title, header, message, buttons);
			root.getStylesheets().add(
					Objects.requireNonNull(getClass().getResource(dialogController.getStyle())).toExternalForm());

			return dialog;
		} catch (IOException e) {
			logger.error("Error showing dialog for {}", header, e);
			return null;
		}
	}

	/**
	 * Builds label/value rows in a fixed order: card object label, issuer organization, serial in
	 * hex, validity dates, then subject fields. The keys are localized texts, and
	 * retrieveCertDetails later finds rows by comparing against those same texts. The IOException
	 * from the X500Name getters is rethrown wrapped in NexuException.
	 */
	protected List<Pair<String, String>> toCertInfo(X509PublicKeyCertificate x509cert, X509CertImpl x509certImpl) {
		List<Pair<String, String>> info = new ArrayList<>();

		String label = resources.getString("main.screen.nfqes.vsc.cert.detail.issuer.label");
		String issuer = resources.getString("main.screen.nfqes.vsc.cert.detail.issuer.name");
		String until = resources.getString("main.screen.nfqes.vsc.cert.detail.valid.until");
		String from = resources.getString("main.screen.nfqes.vsc.cert.detail.valid.from");
		String serial = resources.getString("main.screen.nfqes.vsc.cert.detail.serial.number");
		String name = resources.getString("main.screen.nfqes.vsc.cert.detail.full.name");
		String firstname = resources.getString("main.screen.nfqes.vsc.cert.detail.first.name");
		String lastname = resources.getString("main.screen.nfqes.vsc.cert.detail.surname");
		String street = resources.getString("main.screen.nfqes.vsc.cert.detail.street");
		String city = resources.getString("main.screen.nfqes.vsc.cert.detail.city");
		String country = resources.getString("main.screen.nfqes.vsc.cert.detail.country");
		String uid = resources.getString("main.screen.nfqes.vsc.cert.detail.identifier");
		String orgIdLabel = resources.getString("main.screen.nfqes.vsc.cert.detail.organization.identifier");

		// The first row holds the label attribute of the PKCS#11 object on the card, not a field
		// of the X.509 certificate itself.
		info.add(new Pair<>(label, x509cert.getLabel().toString(false)));
		try {
			// BigInteger.toString(16) gives lowercase hex with no leading zeros; for example, a
			// serial of 255 becomes ff.
			String snHexadecimal = x509certImpl.getSerialNumber().toString(16);
			X500Name issuerDN = (X500Name) x509certImpl.getIssuerDN();
			info.add(new Pair<>(issuer, issuerDN.getOrganization()));
			info.add(new Pair<>(serial, snHexadecimal));
		} catch (IOException e) {
			throw new NexuException(e);
		}

		try {
			X500Name subjectDN = (X500Name) x509certImpl.getSubjectDN();
			// Street, serialNumber and organizationIdentifier are read from a BouncyCastle
			// X509Name built from the DN string. Each of these yields a list of values, which is
			// empty when the attribute is absent.
			X509Name subjectX509attrs =  new X509Name(subjectDN.getName());
            ArrayList<String> streets = new ArrayList<>(subjectX509attrs.getValues(X509Name.STREET));
			ArrayList<String> serialnumbers = new ArrayList<>(subjectX509attrs.getValues(X509Name.SERIALNUMBER));
			
			// Extract organizationalIdentifier
			List<String> orgIds = subjectX509attrs.getValues(BCStyle.ORGANIZATION_IDENTIFIER);
			// The identifier is only logged here; when it is missing or empty, a row is still
			// added below with an empty string as its value.
			if (orgIds.isEmpty() || orgIds.get(0).isEmpty()) {
				logger.warn("No organizationalIdentifier found in certificate subject DN");
			} else {
				logger.info("Found organizationalIdentifier: {}", orgIds.get(0));
			}

			info.add(new Pair<>(from, formatDate(x509certImpl.getNotBefore())));
			info.add(new Pair<>(until, formatDate(x509certImpl.getNotAfter())));
			
			info.add(new Pair<>(name, subjectDN.getCommonName()));
			info.add(new Pair<>(firstname, subjectDN.getGivenName()));
			info.add(new Pair<>(lastname, subjectDN.getSurname()));
			info.add(new Pair<>(city, subjectDN.getLocality()));
			// Only the first street, serial number and organization identifier value is used, and
			// an absent one gives an empty string rather than a missing row, so a call that does
			// not throw always returns 13 rows.
			info.add(new Pair<>(street, streets.stream().findFirst().orElse("")));
			info.add(new Pair<>(country, subjectDN.getCountry()));

			info.add(new Pair<>(uid, serialnumbers.stream().findFirst().orElse("")));
			info.add(new Pair<>(orgIdLabel, orgIds.stream().findFirst().orElse("")));
		} catch (IOException e) {
			throw new NexuException(e);
		}
		return info;
	}

	/**
	 * Returns the same 13 rows as the overload above, but for a certificate with no PKCS#11 object
	 * behind it. Here the first row takes the issuer's common name instead of a card object label,
	 * and the organization identifier is not logged.
	 */
	protected List<Pair<String, String>> toCertInfo(X509CertImpl x509certImpl) {
		List<Pair<String, String>> info = new ArrayList<>();

		String label = resources.getString("main.screen.nfqes.vsc.cert.detail.issuer.label");
		String issuer = resources.getString("main.screen.nfqes.vsc.cert.detail.issuer.name");
		String until = resources.getString("main.screen.nfqes.vsc.cert.detail.valid.until");
		String from = resources.getString("main.screen.nfqes.vsc.cert.detail.valid.from");
		String serial = resources.getString("main.screen.nfqes.vsc.cert.detail.serial.number");
		String name = resources.getString("main.screen.nfqes.vsc.cert.detail.full.name");
		String firstname = resources.getString("main.screen.nfqes.vsc.cert.detail.first.name");
		String lastname = resources.getString("main.screen.nfqes.vsc.cert.detail.surname");
		String street = resources.getString("main.screen.nfqes.vsc.cert.detail.street");
		String city = resources.getString("main.screen.nfqes.vsc.cert.detail.city");
		String country = resources.getString("main.screen.nfqes.vsc.cert.detail.country");
		String uid = resources.getString("main.screen.nfqes.vsc.cert.detail.identifier");
		String orgIdLabel = resources.getString("main.screen.nfqes.vsc.cert.detail.organization.identifier");

		try {
			String snHexadecimal = x509certImpl.getSerialNumber().toString(16);
			X500Name issuerDN = (X500Name) x509certImpl.getIssuerDN();
			info.add(new Pair<>(label, issuerDN.getCommonName()));
			info.add(new Pair<>(issuer, issuerDN.getOrganization()));
			info.add(new Pair<>(serial, snHexadecimal));
		} catch (IOException e) {
			throw new NexuException(e);
		}

		try {
			X500Name subjectDN = (X500Name) x509certImpl.getSubjectDN();
			X509Name subjectX509attrs =  new X509Name(subjectDN.getName());
		    ArrayList<String> streets = new ArrayList<>(subjectX509attrs.getValues(X509Name.STREET));
			ArrayList<String> serialnumbers = new ArrayList<>(subjectX509attrs.getValues(X509Name.SERIALNUMBER));
			List<String> orgIds = subjectX509attrs.getValues(BCStyle.ORGANIZATION_IDENTIFIER);

			info.add(new Pair<>(from, formatDate(x509certImpl.getNotBefore())));
			info.add(new Pair<>(until, formatDate(x509certImpl.getNotAfter())));

			info.add(new Pair<>(name, subjectDN.getCommonName()));
			info.add(new Pair<>(firstname, subjectDN.getGivenName()));
			info.add(new Pair<>(lastname, subjectDN.getSurname()));
			info.add(new Pair<>(city, subjectDN.getLocality()));
			info.add(new Pair<>(street, streets.stream().findFirst().orElse("")));
			info.add(new Pair<>(country, subjectDN.getCountry()));

			info.add(new Pair<>(uid, serialnumbers.stream().findFirst().orElse("")));
			info.add(new Pair<>(orgIdLabel, orgIds.stream().findFirst().orElse("")));
		} catch (IOException e) {
			throw new NexuException(e);
		}
		return info;
	}

	/**
	 * Formats as dd.MM.yyyy in the JVM default time zone, with day and month zero-padded. A new
	 * formatter is made on each call, so no SimpleDateFormat instance is shared.
	 */
	private String formatDate(Date date) {
		return new SimpleDateFormat("dd.MM.yyyy").format(date);
	}

	/**
	 * Keeps only the requests for which csrRequestReady holds, in their original order; an empty
	 * list gives an empty list.
	 */
	protected List<CertEvidence> filterCertRequests(List<CertEvidence> certRequests) {
		return certRequests.stream().filter(this::csrRequestReady).collect(Collectors.toList());
	}

	/**
	 * All three id checks must pass.
	 */
	protected boolean csrRequestReady(CertEvidence cr) {
		return isValid(cr) && isOrder(cr) && isToBeGenerated(cr);
	}

	/**
	 * Only evidence type id 1 counts as an order.
	 */
	private static boolean isOrder(CertEvidence cr) {
		return cr.getCertificateEvidenceType().getId() == 1;
	}

	/**
	 * Only certificate status id 1 counts as valid.
	 */
	private static boolean isValid(CertEvidence cr) {
		return cr.getCertificateStatus().getId() == 1;
	}

	/**
	 * Both bounds are exclusive, so 8 is the only evidence status id that passes.
	 */
	private static boolean isToBeGenerated(CertEvidence cr) {
		return (cr.getCertificateEvidenceStatus().getId() > 7 && cr.getCertificateEvidenceStatus().getId() < 9);
	}

	/**
	 * True for certificate type ids 1, 4 and 7.
	 */
	private static boolean isQesCert(CertEvidence cr) {
		List<Integer> qesCodes = List.of(1,4,7);
		return qesCodes.contains(cr.getCertificateType().getId());
	}

	/**
	 * Sets only the two card labels, from the first PKCS#11 token that printCardInfo reports
	 * without CA certificates. With no token, both labels show the localized empty texts. PKCS#11
	 * token info fields are fixed-length and blank-padded, which is why manufacturer, model and
	 * serial are trimmed.
	 */
	protected void retrieveCard(CardType cardType) {
		try {
			CardOperations.initializeCardDriver(config);
			Map<String, Object> ci = CardOperations.printCardInfo(cardType, false);
			// The info map is untyped, so the token list and each TokenInfo are taken by unchecked
			// casts; data of a different shape fails with ClassCastException.
			List<Map<String, Object>> tokens = (List<Map<String, Object>>) ci.get("tokens");
			String card = resources.getString("main.screen.nfqes.scs.setup.card.cardid.empty");
			String serial = resources.getString("main.screen.nfqes.scs.setup.card.cardno.empty");
			if (!tokens.isEmpty()) {
				Map<String, Object> token = tokens.get(0);
				TokenInfo details = (TokenInfo) token.get("token");
				String model = details.getModel().trim();
				String manufacturer = details.getManufacturerID().trim();
				serial = details.getSerialNumber().trim();
				card = manufacturer + " " + model;
			}
			cardTypeLabel.setText(card);
			cardIdLabel.setText(serial);
		} catch (IOException | TokenException e) {
			throw new NexuException(e);
		}
	}

	/**
	 * The list is rebuilt from the first token only. Each X509PublicKeyCertificate object becomes
	 * one CertItem, with its details already resolved. An object that fails to parse is logged and
	 * left out, and the loop goes on with the next one.
	 */
	protected void retrieveCardDetails(CardType cardType) {
		try {
			CardOperations.initializeCardDriver(config);
			Map<String, Object> ci = CardOperations.printCardInfo(cardType, false);
			List<Map<String, Object>> tokens = (List<Map<String, Object>>) ci.get("tokens");
			String card = resources.getString("main.screen.nfqes.scs.setup.card.cardid.empty");
			String serial = resources.getString("main.screen.nfqes.scs.setup.card.cardno.empty");
			if (!tokens.isEmpty()) {
				Map<String, Object> token = tokens.get(0);
				TokenInfo details = (TokenInfo) token.get("token");
				String model = details.getModel().trim();
				String manufacturer = details.getManufacturerID().trim();
				serial = details.getSerialNumber().trim();
				card = manufacturer + " " + model;

				List<Map<String, Object>> objects = (List<Map<String, Object>>) token.get("objects");
				// The list is cleared before the loop so a refresh replaces rows instead of
				// appending to them. When there is no token, the list is left untouched.
				certsList.getItems().removeAll(certsList.getItems());
				for(Map<String, Object> entry : objects) {
					// An entry is first matched by the class name string it stores, then checked
					// again with instanceof before the cast.
					if (entry.get("class").equals("iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate")) {
						try {
							Object obj = entry.get("obj");
	                        if (obj instanceof X509PublicKeyCertificate) {
		                        X509PublicKeyCertificate x509cert = (X509PublicKeyCertificate) obj;
		                        X509CertImpl x509certImpl = new X509CertImpl(x509cert.getValue().getByteArrayValue());
			                    List<Pair<String, String>> info = toCertInfo(x509cert, x509certImpl);
								logger.info("Cert: " + info);
			                    String ctype = X509PublicKeyCertificate.getCertificateTypeName(x509cert.getCertificateType().getLongValue());
			                    // The toString of the CKA_ID attribute becomes the row id.
			                    String cid = x509cert.getAttribute(PKCS11Constants.CKA_ID).toString();
			                    String clabel = String.valueOf(x509cert.getLabel().getCharArrayValue());
			                    // Each certificate goes through the date window and then OCSP or
			                    // CRL, so building this list can make network calls for every
			                    // certificate.
			                    boolean valid = verifyValidityOfCert(x509certImpl);
			                    CertItem citem = new CertItem(cid, clabel, ctype, valid, info);
			                    certsList.getItems().add(citem);
							}
						}catch (Exception e) {
							logger.error("Error processing certificate: {}", e.getMessage());
	                    }
					}
				}
				// The height allows one row more than the item count, at 26 pixels per row; for
				// example, 3 certificates give 4 × 26 = 104.
				certsList.setPrefHeight((certsList.getItems().size()+1) * 26);
			}
			cardTypeLabel.setText(card);
			cardIdLabel.setText(serial);
		} catch (IOException | TokenException e) {
			throw new NexuException(e);
		}
	}

	/**
	 * Outside the notBefore..notAfter window (both ends inclusive), the result is false and no
	 * network call is made. Inside it, OCSP is asked first. A result is returned only when the
	 * responder reports status 0, the successful response status. In every other case, including
	 * any exception while fetching the issuer or the OCSP response, the CRL check decides. When
	 * that check fails too, for example offline, the error is logged and the result is false.
	 */
	private boolean verifyValidityOfCert(X509CertImpl x509certImpl) throws Exception {
		Date startDate = x509certImpl.getNotBefore();
		Date endDate = x509certImpl.getNotAfter();
		Date currentDate = new Date();
		if (currentDate.compareTo(startDate) >= 0
				&& currentDate.compareTo(endDate) <= 0) {
			
			try {
				X509Certificate issuerCert = CertificateUtils.getIssuerCertificate(x509certImpl);
				OCSPResp ocspResponse = CertificateUtils.retrieveOCSPResponse(x509certImpl, issuerCert);
				if (ocspResponse.getStatus() == OCSPResp.SUCCESSFUL) {
					return !CertificateUtils.isRevokedFromOCSPResponse(ocspResponse);
				} else {
					logger.info("OCSP Response Error: " + ocspResponse.getStatus());
				}
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
			try {
	            return CertificateUtils.verifyValidityFromCRL(x509certImpl);
	        } catch (Exception e) {
	            logger.error("Revocation of certificate {} could not be checked", x509certImpl.getSerialNumber(), e);
	            return false;
	        }
		} else {
			return false;
		}
	}
	
	/**
	 * Checks only the date window from the PKCS#11 start and end date attributes, both ends
	 * inclusive, with no revocation lookup. A missing attribute or an empty date value gives
	 * false.
	 */
	protected boolean verifyValidityOfCert(Certificate cert) {
		if (cert.getStartDate() == null || cert.getEndDate() == null
				|| cert.getStartDate().getDateValue() == null || cert.getEndDate().getDateValue() == null) return false;
		Date startDate = cert.getStartDate().getDateValue();
		Date endDate = cert.getEndDate().getDateValue();
		Date currentDate = new Date();
		if (currentDate.compareTo(startDate) >= 0
				&& currentDate.compareTo(endDate) <= 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * retrieveCardInformation uses this for every card type other than GEMALTO, reading
	 * certificates from the local REST service instead of from PKCS#11. If the service answers
	 * with an error, or with no certificate list, nothing on screen changes and the list is not
	 * cleared.
	 */
	protected void retrieveCertDetails(CardType cardType) throws Exception {
		List<Pair<String, String>> info;
		// Read the certificate information from the local REST endpoint
		ListCertificateResponse certificateInfoList = readCertificateInfo();
		if (certificateInfoList != null && certificateInfoList.getCertificateInfo() != null) {

			try {
				String atr = certificateInfoList.getAtr();
				// An ATR that is not in atrToCard leaves the label with null text, and a null ATR
				// throws from the map lookup. Both cases stay inside this try, so the certificates
				// are still listed.
				String card = atrToCard.get(atr);
				cardTypeLabel.setText(card);
			} catch (Exception e) {
				logger.error("Error ", e);
			}

			certsList.getItems().removeAll(certsList.getItems());
			for (CertificateInfo certificateInfo : certificateInfoList.getCertificateInfo()) {
				CertificateToken certificateToken = certificateInfo.getCertificate();
				X509Certificate certificate = certificateInfo.getCertificate().getCertificate();
				String alias = certificateInfo.getAlias();
				String keyId = certificateInfo.getKeyId();
				logger.info("CertToken: {}" ,certificateToken);
				logger.info("- alias: {}", alias);
				logger.info("- keyId: {}", keyId);
				logger.info("- usage: {} ", certificateToken.getKeyUsageBits());
				// certificate is already typed X509Certificate, so this test only rules out null.
				if (certificate instanceof X509Certificate) {
					X509CertImpl x509certImpl = null;
					try {
						// The certificate is re-parsed as X509CertImpl so that toCertInfo and the
						// revocation check can use the sun DN getters. An encoding error is
						// rethrown unchecked and ends the whole loop.
						x509certImpl = new X509CertImpl(certificate.getEncoded());
					} catch (CertificateException e) {
						throw new RuntimeException(e);
					}
					info = toCertInfo(x509certImpl);
					logger.info("Cert info: {}" , info);

					// Rows are found by their localized key text, so these lookups depend on
					// toCertInfo using the same resource keys.
					Optional<Pair<String, String>> name = info.stream().filter(p -> p.getKey().equals(resources.getString("main.screen.nfqes.vsc.cert.detail.full.name"))).findFirst();
					Optional<Pair<String, String>> issuer = info.stream().filter(p -> p.getKey().equals(resources.getString("main.screen.nfqes.vsc.cert.detail.issuer.name"))).findFirst();
					// A certificate is listed only when its issuer organization value is non-null.
					// Its row id is the serial in hex, its label is the subject common name, and
					// its type is empty.
					if (issuer.isPresent() && issuer.get().getValue() != null) {
						
						String ctype = "";
						String cid = x509certImpl.getSerialNumber().toString(16);
						String clabel = name.isPresent() ? name.get().getValue() : "";
						boolean valid = verifyValidityOfCert(x509certImpl);
						CertItem citem = new CertItem(cid, clabel, ctype, valid, info);
						certsList.getItems().add(citem);
					}
				}
			}
			certsList.setPrefHeight((certsList.getItems().size()+1) * 26);
		}
	}

	/**
	 * Sends an empty-body POST with no headers to the local listcertificates service. Any status
	 * other than OK is logged and gives null, which the caller treats as nothing to show.
	 */
	private ListCertificateResponse readCertificateInfo() {
		String requestBody = "";

		String url = "http://localhost:9795/rest/listcertificates";

		// Send the request
		logger.info("Perform call to 'listcertificates' endpoint {}", url);
		HttpResponse httpResponse = new HttpSender().sendNoHeaderRequest(url, RequestMethod.POST, requestBody, null);

		if (httpResponse.getHttpStatus().equals(HttpStatus.OK)) {
			// Parse the response to get the certificate values and return them
			Execution<ListCertificateResponse> execution = GsonHelper.fromJson(httpResponse.getContent(), Execution.class);
			String responseJson = GsonHelper.toJson(execution.getResponse());
			logger.info("response is: {} ", responseJson);

			return GsonHelper.fromJson(responseJson, ListCertificateResponse.class);
		} else {
			// Handle error scenario
			logger.error("response is: {}", httpResponse);
			return null;
		}
	}

	/**
	 * Lists the certificates from printCertsInfo sorted by id with String.compareTo, which
	 * compares characters, so an id of 10 sorts before 9. Rows carry only id, label and type, and
	 * no validity check is run.
	 */
	protected void retrieveCerts(CardType cardType) {
		try {
			CardOperations.initializeCardDriver(config);
			Map<String, Object> certificates = CardOperations.printCertsInfo(cardType);
			List<CertDetail> certs = (List<CertDetail>) certificates.get("certs");
			List<CertDetail> certsSorted = certs.stream().sorted((c1, c2) -> c1.getId().compareTo(c2.getId())).collect(Collectors.toList());
			certsList.getItems().removeAll(certsList.getItems());
			for(CertDetail cert : certsSorted) {
				String ctype = cert.getType();
                String cid = cert.getId();
                String clabel = cert.getLabel();
				CertItem citem = new CertItem(cid, clabel, ctype, null);
				certsList.getItems().add(citem);
			}
			certsList.setPrefHeight((certsList.getItems().size()+1) * 26);
		} catch (IOException | TokenException e) {
			throw new NexuException(e);
		}
	}

	/**
	 * Prompts only when CardApi holds no PIN yet, bounding the entry by the card's minimum and
	 * maximum PIN lengths. createPinInDialog returns an empty string on cancel, so a cancelled or
	 * empty entry throws NexuException and nothing is stored.
	 */
	protected void checkRequestPinCode(ResourceBundle resources, CardInfo card) {
		// Ask for the PIN code when none is stored yet
		if (CardApi.getPinCode() == null || CardApi.getPinCode().isEmpty()) {
			String pinCode = createPinInDialog(resources, card.getPinLengthMin(), card.getPinLengthMax(), null,
					resources.getString("password.token"));
			if (pinCode == null || pinCode.isEmpty()) {
				throw new NexuException("PIN entry required");
			} else {
				CardApi.setPinCode(pinCode != null && !pinCode.isEmpty() ? pinCode : null);
			}
		}
	}

	/**
	 * Runs one refresh. With no card, the CA toggle and both stored PINs are reset and the screen
	 * is refreshed. For a GEMALTO card it makes sure a PIN is stored, then lists certificates and
	 * keys over PKCS#11. For any other card it reads certificates from the local service and logs
	 * a failure instead of throwing.
	 */
	protected void retrieveCardInformation() {
		CardInfo card = getCard();
		if (card == null) {
			SmartCardSetupController.resetToggleCaCerts();
			CardApi.resetPinCodes();
			refreshUpdate();
			return;
		}

		currentCardInfo = card;
		try {
			if (currentCardInfo.getCardType().equals(CardType.GEMALTO)) {
				// Check whether the card needs a SCSPIN code
				checkRequestPinCode(resources, currentCardInfo);
				retrieveCardDetails(currentCardInfo.getCardType());
				retrieveKeys(currentCardInfo.getCardType());
			} else {
				try {
					retrieveCertDetails(currentCardInfo.getCardType());
				} catch (Exception e) {
					logger.error("Error reading the certificates of the card", e);
				}
			}
			refreshUpdate();
		} catch (NexuException e) {
			// After a wrong PIN or a failed function, the stored PIN is cleared so that the next
			// checkRequestPinCode prompts again instead of reusing it.
			if (e.getMessage().contains("CKR_PIN_INCORRECT") || e.getMessage().contains("CKR_FUNCTION_FAILED")) {
				CardApi.setPinCode(null);
			}
			// Retry once after a wrong PIN
			if (e.getMessage().contains("CKR_PIN_INCORRECT")) {
				if (currentCardInfo.getCardType().equals(CardType.GEMALTO)) {
					checkRequestPinCode(resources, currentCardInfo);
					retrieveCardDetails(currentCardInfo.getCardType());
					retrieveKeys(currentCardInfo.getCardType());
				} else {
					retrieveCardDetails(currentCardInfo.getCardType());
				}
				refreshUpdate();
			}
		}
	}

	/**
	 * Selecting the toggle lists certificates from every token, including CA certificates, and may
	 * need a separate PIN for the qualified slot. The prompt offers the current token PIN as the
	 * previous PIN. An empty or cancelled entry throws, and the list is not reloaded. Deselecting
	 * reloads the first token only.
	 */
	protected void handleToggleCaCerts(boolean isSelected) {
		if (isSelected) {
			if (currentCardInfo != null && CardApi.getPinForQualifiedSlot() == null) {
				// Check whether the card needs a qualified certificate PIN code
				String pinQSCode = createPinInDialog(resources,
						currentCardInfo.getPinLengthMin(),
						currentCardInfo.getPinLengthMax(),
						CardApi.getPinCode(),
						resources.getString("password.digital.signature"));
				if (pinQSCode == null || pinQSCode.isEmpty()) {
					throw new NexuException("PIN entry for CC required");
				} else {
					CardApi.setPinForQualifiedSlot(pinQSCode != null && !pinQSCode.isEmpty() ? pinQSCode : null);
				}
			}

			retrieveCardDetailsWithCaCerts(currentCardInfo.getCardType());
		} else {
			retrieveCardDetails(currentCardInfo.getCardType());
		}
	}

	/**
	 * Subclasses redraw their view after card data changes and list the keys of the given card
	 * type; retrieveCardInformation calls both after loading certificates.
	 */
	protected abstract void refreshUpdate();
	protected abstract void retrieveKeys(CardType cardType);

	/**
	 * Generates a key pair on the current card from the hex id and exponent in specs; for example,
	 * an 8-digit hex id decodes to 4 bytes, and an empty exponent is passed as null. On
	 * NexuException an error dialog shows the cause's message, or the exception's own message when
	 * there is no cause, and an empty map is returned so callers can detect failure with isEmpty.
	 */
	protected Map<String, Object> performAddKeyPair(KeySpecs specs) {
		try {
			return CardOperations
					.generateKeys(currentCardInfo.getCardType(),
							true,
							specs.getLabel(),
							Hex.decode(specs.getId()),
							specs.getExponent().isEmpty() ? null : Hex.decode(specs.getExponent()),
							Integer.valueOf(specs.getSize()),
							Details.ATTRIBUTES);
		} catch (NexuException e) {
			String message = e.getCause() == null ? e.getMessage() : e.getCause().getMessage();
			// Handle error
			Dialog<ButtonType> error = getInformationDialog(resources,
					resources.getString("main.screen.nfqes.scs.setup.message.keycreate.title.failed"),	
					resources.getString("main.screen.nfqes.scs.setup.message.keycreate.header.failed"),
					message,
					List.of(ButtonType.CLOSE));
			error.showAndWait();

			return Collections.emptyMap();
		}
	}

	/**
	 * Uses the generateKeys overload that takes no exponent argument. There is no catch here, so a
	 * NexuException reaches the caller.
	 */
	protected Map<String, Object> performCreateKeyPair(KeySpecs specs) {
		return CardOperations.generateKeys(currentCardInfo.getCardType(), 
				true, 
				specs.getLabel(), 
				Hex.decode(specs.getId()), 
				Integer.valueOf(specs.getSize()), 
				Details.ATTRIBUTES);
	}
	
	/**
	 * A row that already holds details shows them directly. Otherwise the certificate is read from
	 * the card by its label and hex-decoded id, and only an X.509 certificate is parsed and shown.
	 * Any other certificate type shows nothing, and a failed read throws.
	 */
	public void doShowCert(ActionEvent actionEvent) {
		if (selectedCert != null) {
			if (selectedCert.getInfo() != null) {
				dialogCertificateInfo(selectedCert.toString(), selectedCert.getInfo());
			} else {
				
				Certificate cert = CardOperations.readCerts(currentCardInfo.getCardType(), selectedCert.getLabel(), Hex.decode(selectedCert.getId())); 
				if (cert == null) {
					throw new NexuException("Error reading certificate on card");
				}
				if (cert.getCertificateType().getLongValue().longValue() == PKCS11Constants.CKC_X_509) {
					try {
						X509PublicKeyCertificate x509cert = (X509PublicKeyCertificate) cert;
						X509CertImpl x509certImpl = new X509CertImpl(x509cert.getValue().getByteArrayValue());
						List<Pair<String, String>> info = toCertInfo(x509cert, x509certImpl);
						dialogCertificateInfo(selectedCert.toString(), info);
					} catch (CertificateException e) {
						throw new NexuException(e);
					}
				}
			}
		}
	}

	/**
	 * Modal: blocks until the dialog is closed. The header is used only in the log message when
	 * the FXML cannot be loaded, and in that case nothing is shown.
	 */
	protected void dialogCertificateInfo(String header, List<Pair<String, String>> info) {
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/new_gui/details-certificate.fxml"));
			loader.setResources(resources);

			// create a dialog with buttons on your root
			Dialog<ButtonType> dialog = new Dialog<>();
			dialog.getDialogPane().setStyle(FX_DIALOG_STYLE);
			Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
			setStageStyle(stage);

			Parent root = loader.load();
			setParentStyle(root);
			dialog.getDialogPane().setContent(root);

			DetailsCertificateController dialogController = loader.getController();
			dialogController.setDialog(dialog, info);
			root.getStylesheets().add(
					Objects.requireNonNull(getClass().getResource(dialogController.getStyle())).toExternalForm());

			dialog.showAndWait();
		} catch (IOException e) {
			logger.error("Error showing details for cert {}", header, e);
		}
	}

	/**
	 * Same structure as dialogCertificateInfo, using the key details layout and
	 * DetailsKeysController.
	 */
	protected void dialogKeyInfo(String header, List<Pair<String, String>> info) {
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/new_gui/details-keys.fxml"));
			loader.setResources(resources);

			// create a dialog with buttons on your root
			Dialog<ButtonType> dialog = new Dialog<>();
			dialog.getDialogPane().setStyle(FX_DIALOG_STYLE);
			Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
			setStageStyle(stage);

			Parent root = loader.load();
			setParentStyle(root);
			dialog.getDialogPane().setContent(root);

			DetailsKeysController dialogController = loader.getController();
			dialogController.setDialog(dialog, info);
			root.getStylesheets().add(
					Objects.requireNonNull(getClass().getResource(dialogController.getStyle())).toExternalForm());

			dialog.showAndWait();
		} catch (IOException e) {
			logger.error("Error showing details for key {}", header, e);
		}
	}

	/**
	 * Returns the entered PIN, or an empty string when the dialog is closed without a result or
	 * its FXML cannot be loaded, so callers treat an empty result as no PIN. The minimum and
	 * maximum lengths are passed to the controller unchanged and may be null.
	 */
	protected String createPinInDialog(ResourceBundle resources, Long pinLengthMin, Long pinLengthMax, String tokenPin, String promptText) {
		String pinCode = "";
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/new_gui/pin-input.fxml"));
			loader.setResources(resources);

			// create a dialog with buttons on your root
			Dialog<String> dialog = new Dialog<>();
			dialog.getDialogPane().setStyle(FX_DIALOG_STYLE);
			Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
			setStageStyle(stage);

			Parent root = loader.load();
			setParentStyle(root);
			dialog.getDialogPane().setContent(root);

			PinInputController dialogController = loader.getController();
			dialogController.setMinLength(pinLengthMin);
			dialogController.setMaxLength(pinLengthMax);
			dialogController.setPromptText(promptText, resources);
			// When a token PIN is given, the controller is offered it as a previous PIN the user
			// can reuse; otherwise that option is turned off.
			if (tokenPin != null) {
				// Enable set previous pin code option
				dialogController.enableSetPreviousPinOption(true);
				dialogController.setPreviousPin(tokenPin);
			} else {
				dialogController.enableSetPreviousPinOption(false);
			}
			dialogController.setPinDialog(dialog);
			root.getStylesheets().add(
					Objects.requireNonNull(getClass().getResource(dialogController.getStyle())).toExternalForm());

			// An empty Optional leaves the empty-string default as the return value.
			Optional<String> result = dialog.showAndWait();
			if (result.isPresent()) {
				pinCode = result.get();
			}
		} catch (IOException e) {
			logger.error("Unable to open pin dialog!", e);
		}
		return pinCode;
	}

	/**
	 * Uses the first card that CardOperations reports and writes its manufacturer, model and
	 * serial into the labels. With no card, it writes the localized empty texts and returns null,
	 * which retrieveCardInformation treats as no card present.
	 */
	protected CardInfo getCard() {
		try {
			CardOperations.initializeCardDriver(config);
			List<CardInfo> cards = CardOperations.getCard();
		    if (!cards.isEmpty()) {
		        CardInfo card = cards.get(0);
		        cardTypeLabel.setText(card.getManufacturer() + " " + card.getModel());
		        cardIdLabel.setText(card.getSerialNumber());
		        return card;
		    } else {
		        /* No card present */
		        cardTypeLabel.setText(resources.getString("main.screen.nfqes.scs.setup.card.cardid.empty"));
		        cardIdLabel.setText(resources.getString("main.screen.nfqes.scs.setup.card.cardno.empty"));
		        return null;
		    }
		} catch (IOException | TokenException e) {
			throw new NexuException(e);
		}
	}

	/**
	 * Works like retrieveCardDetails, but asks printCardInfo for CA certificates and walks every
	 * token, merging rows from all tokens into one list. The labels end up showing the last
	 * token's manufacturer, model and serial.
	 */
	protected void retrieveCardDetailsWithCaCerts(CardType cardType) {
		try {
			CardOperations.initializeCardDriver(config);
			Map<String, Object> ci = CardOperations.printCardInfo(cardType, true);
			List<Map<String, Object>> tokens = (List<Map<String, Object>>) ci.get("tokens");
			String card = resources.getString("main.screen.nfqes.scs.setup.card.cardid.empty");
			String serial = resources.getString("main.screen.nfqes.scs.setup.card.cardno.empty");
			
			if (!tokens.isEmpty()) {
				certsList.getItems().removeAll(certsList.getItems());
				for (Map<String, Object> token : tokens) {  // Process all tokens, not just first one
					TokenInfo details = (TokenInfo) token.get("token");
					String model = details.getModel().trim();
					String manufacturer = details.getManufacturerID().trim();
					serial = details.getSerialNumber().trim();
					card = manufacturer + " " + model;

					List<Map<String, Object>> objects = (List<Map<String, Object>>) token.get("objects");

					for (Map<String, Object> entry : objects) {
						// Include X509Certificate in addition to X509PublicKeyCertificate
						if (entry.get("class").equals("iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate") ||
								entry.get("class").equals("iaik.pkcs.pkcs11.objects.X509Certificate")) {
							try {
								Object obj = entry.get("obj");
								if (obj instanceof X509PublicKeyCertificate) {
									X509PublicKeyCertificate x509cert = (X509PublicKeyCertificate) obj;
									X509CertImpl x509certImpl = new X509CertImpl(x509cert.getValue().getByteArrayValue());
									List<Pair<String, String>> info = toCertInfo(x509cert, x509certImpl);
									logger.info("Cert: " + info);
									String ctype = X509PublicKeyCertificate.getCertificateTypeName(
											x509cert.getCertificateType().getLongValue());
									String cid = x509cert.getAttribute(PKCS11Constants.CKA_ID).toString();
									String clabel = String.valueOf(x509cert.getLabel().getCharArrayValue());
									boolean valid = verifyValidityOfCert(x509certImpl);
									
									CertItem citem = new CertItem(cid, clabel, ctype, valid, info);
									certsList.getItems().add(citem);
								}
							} catch (Exception e) {
								logger.error("Error processing certificate: {}", e.getMessage());
							}
						}
					}
				}
				// Same sizing rule as the single-token list: (items + 1) × 26 pixels, for example
				// 5 certificates give 156.
				certsList.setPrefHeight((certsList.getItems().size() + 1) * 26);
			}
			cardTypeLabel.setText(card);
			cardIdLabel.setText(serial);
		} catch (IOException | TokenException e) {
			throw new NexuException(e);
		}
	}
}
