/*
 * Drives a JavaFX screen that logs a user in through OAuthClient and then lets them put
 * certificates onto a smart card. After login, a request is fetched through CertEvidenceOperation
 * and picked by the user, and a slot is freed when the card already lists MAX_CERTIFICATE_COUNT
 * certificates. A background task then obtains a key pair, builds a CSR on the card, posts it to
 * the service and writes the returned certificate back to the card. Login and logout run their
 * network and data work on new threads and post layout changes back with Platform.runLater. The
 * controller shares keysList, certsList and currentCardInfo with its base class, and a static
 * instance lets other code reset the CA toggle.
 */
package lu.fenvorix.nexu.view.ui.new_gui;

import iaik.me.utils.Base64;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Certificate;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import lu.fenvorix.nexu.NexuException;
import lu.fenvorix.nexu.NexuLauncher;
import lu.fenvorix.nexu.api.card.Details;
import lu.fenvorix.nexu.api.card.KeyInfo;
import lu.fenvorix.nexu.api.card.KeyPairDetail;
import lu.fenvorix.nexu.applet.LastUsedUserNameFileHandler;
import lu.fenvorix.nexu.applet.apdus.ApduDataManager;
import lu.fenvorix.nexu.evidence.CertEvidence;
import lu.fenvorix.nexu.evidence.CertEvidenceOperation;
import lu.fenvorix.nexu.evidence.CertEvidenceResponse;
import lu.fenvorix.nexu.flow.StageHelper;
import lu.fenvorix.nexu.flow.card.CardApi;
import lu.fenvorix.nexu.flow.card.CardInfo;
import lu.fenvorix.nexu.flow.card.CardOperations;
import lu.fenvorix.nexu.flow.card.CardType;
import lu.fenvorix.nexu.login.OAuthClient;
import lu.fenvorix.nexu.login.TokenData;
import lu.fenvorix.nexu.login.UserData;
import lu.fenvorix.nexu.view.data.CertItem;
import lu.fenvorix.nexu.view.data.KeyItem;
import lu.fenvorix.nexu.view.data.KeySpecs;

import org.apache.commons.lang.StringUtils;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.util.encoders.Hex;

/**
 * The login fields, the card info box and the certificate detail box are moved in and out of
 * mainVBox by the add and remove helpers below, so which boxes are its children follows the login
 * state and the current selection.
 */
public class SmartCardSetupController extends SmartCardBaseController {

    /**
     * Upper bound on certificates kept in certsList; when the list already holds this many (two),
     * adding one first asks the user which certificate to delete from the card.
     */
    public static final int MAX_CERTIFICATE_COUNT = 2;

    @FXML
    private VBox loginFieldsVBox;

    @FXML
    private HBox cardInfoHBox;

    @FXML
    private TextField userNameTextField;

    @FXML
    private PasswordField passwordTextField;

    @FXML
    private Label wrongCredentialsLabel;

    @FXML
    private Button loginButton;

    @FXML
    private VBox certsDetailBox;

    @FXML
    private CheckBox toggleCaCerts;

    /**
     * Set to the most recently initialized controller so the static resetToggleCaCerts can reach
     * its toggle; stays null until initialize runs.
     */
    private static SmartCardSetupController instance;

    /**
     * Key items known for the card: retrieveKeys replaces its contents, key creation and the QSCD
     * lookup append to it, and getNewKeySpecs reads it to choose an unused id and label.
     */
    List<KeyItem> keysList = new ArrayList<>();

    /**
     * Wires the screen for the current login state: logged-out users see only the login fields,
     * while logged-in users get their name, a logout timer and a deferred card read. The listeners
     * set here drive all later updates from the certificate list and the CA toggle.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {

        this.resources = resources;
        instance = this;
        config = NexuLauncher.getConfig();

        header.removeLeadingIcon();

        // Read once here; the login and logout handlers change the layout later without calling
        // initialize again.
        boolean notAuth = !UserData.getInstance().isAuthenticated();

        ListView<String> listView = new ListView<>();

        checkIsWorker();
        addOtherUserCert.setVisible(isWorker);

        // ListView cells are reused, so the fill is reset to black for every filled cell before an
        // invalid certificate turns it red and gains a trailing " !"; without the reset, a cell
        // that once showed an invalid item would stay red.
        certsList.setCellFactory(
                param -> new ListCell<CertItem>() {
                    @Override
                    protected void updateItem(CertItem item, boolean empty) {
                        super.updateItem(item, empty);

                        if (empty || item == null) {
                            setText(null);
                        } else {
                            setText(item.getLabel());
                            setTextFill(Color.BLACK);
                            if(!item.isValid()) {
                                setTextFill(Color.RED);
                                setText(item.getLabel() + " !");
                            }
                        }
                    }
                }
        );
        // An empty ListView serves as the placeholder, so a card with no certificates shows a
        // blank list rather than the default placeholder text.
        certsList.setPlaceholder(listView);

        // When logged out, both card boxes are removed so only the login fields remain, and the
        // user name is cleared and hidden until a login succeeds.
        if (notAuth) {
            wrongCredentialsLabel.setText("");
            userIdentity.setUserName("");
            userIdentity.setVisible(false);
            removeCardInfoBox();
            removeCertsDetailBox();
        }
        else {
            userIdentity.setUserName(UserData.getInstance().getUserInfo().getFull_name());
            userIdentity.startLogoutTimer(resources);
            removeLoginFieldsBox();
            // Deferred to a later turn of the FX thread, so the card read starts only after
            // initialize has returned.
            Platform.runLater(this::retrieveCardInformation);
        }

        loginButton.setMaxWidth(Double.MAX_VALUE);
        loginButton.setOnAction(event -> handleLoginButtonPress(resources));

        userNameTextField.setOnKeyPressed(event -> handleEnterKeyOnKeyboardPressed(event, resources));
        passwordTextField.setOnKeyPressed(event -> handleEnterKeyOnKeyboardPressed(event, resources));

        passwordTextField.setSkin(new VisiblePasswordFieldSkin(passwordTextField));

        // Each selection change stores the item in selectedCert, hides the detail box and
        // refreshes the buttons; a cleared selection gives newValue null, which disables the show
        // button in refreshUpdate.
        certsList.getSelectionModel().selectedItemProperty().addListener(
                (observableValue, oldValue, newValue) -> {
                        logger.info("certs selected {}", newValue);
                        selectedCert = newValue;
                        removeCertsDetailBox();
                        refreshUpdate();
                    }
        );

        // Property listeners fire only when the value changes, so this also runs when
        // resetToggleCaCerts unchecks a checked box; without card info the change is only logged.
        toggleCaCerts.selectedProperty().addListener((observable, oldValue, newValue) -> {
            logger.info("CA certs toggle changed: {}", newValue);
            if (currentCardInfo != null) {
                handleToggleCaCerts(newValue);
            } else {
                logger.warn("Card info is not initialized, cannot handle CA certs toggle.");
            }
        });

        // Applies the toggle's starting state once initialize has finished, but only if card info
        // exists by then and the card is read through PKCS#11; other cards come from REST.
        Platform.runLater(() -> {
            if (currentCardInfo != null && currentCardInfo.getCardType().equals(CardType.GEMALTO)) {
                handleToggleCaCerts(toggleCaCerts.isSelected());
            }
        });
    }

    /**
     * Prefills the user name with the one saved after the last successful login and puts focus
     * where typing is expected: the user name field when none is known, otherwise the password.
     * When the card box is shown instead, focus goes to it.
     */
    public void requestFocus() {
        logger.info("requestFocus");
        String lastUsedUserName = LastUsedUserNameFileHandler.getLastUsedUserName();
        userNameTextField.setText(lastUsedUserName);

        if (mainVBox.getChildren().contains(loginFieldsVBox)) {
            if (lastUsedUserName.isEmpty()) {
                userNameTextField.requestFocus();
            }
            else {
                passwordTextField.requestFocus();
            }
        }
        else if (mainVBox.getChildren().contains(cardInfoHBox)) {
            cardInfoHBox.requestFocus();
        }
    }

    /**
     * Lets Enter in either login field start the same login as the button; every other key is
     * ignored.
     */
    private void handleEnterKeyOnKeyboardPressed(KeyEvent event, ResourceBundle resources) {

        if (event.getCode() == KeyCode.ENTER) {
            handleLoginButtonPress(resources);
        }
    }

    /**
     * Requests a token with the trimmed user name and password and, on success, stores the token
     * and the user info in UserData and marks the user authenticated. A failure leaves UserData
     * unchanged, so callers read isAuthenticated afterwards to learn the outcome.
     */
    private void tryAuthenticateUser() {

        TokenData tokenData;

        try {
            tokenData = OAuthClient.getAccessToken(userNameTextField.getText().trim(), passwordTextField.getText().trim());
        }
        catch (IOException e) {
            logger.error("Unable to get ACCESS_TOKEN from OAuth server!", e);
            // An I/O failure becomes a token carrying the sentinel string, so it falls into the
            // failure branch below.
            tokenData = new TokenData();
            tokenData.setAccess_token("access_token_invalid");
        }

        // Any access token other than the sentinel counts as success; the token is stored before
        // getUserInfo runs, and the authenticated flag is set only after the user info call
        // returns.
        if (!Objects.equals(tokenData.getAccess_token(), "access_token_invalid")) {
            logger.info("Authentication successful!");
            UserData.getInstance().setTokenData(tokenData);

            // Try get userInfo
            logger.info("Get user info...");
            UserData.getInstance().setUserInfo(OAuthClient.getUserInfo(tokenData.getAccess_token()));
            // Authenticated
            UserData.getInstance().setAuthenticated(true);
        }
        else {
            logger.warn("Authentication failed!");
        }
    }

    /**
     * Runs authentication on a new thread so the network call does not block the FX thread, then
     * posts the layout change with Platform.runLater. On failure the error text and the login
     * fields are shown; on success the login fields give way to the card and certificate boxes and
     * the card is read.
     */
    private void handleLoginButtonPress(ResourceBundle resources) {

        new Thread(() -> {

            tryAuthenticateUser();

            // User not authenticated
            if (!UserData.getInstance().isAuthenticated()) {
                Platform.runLater(() -> {
                    logger.info("handleLoginButtonPress -noauth- ");
                    wrongCredentialsLabel.setText(resources.getString("main.screen.nfqes.scs.login.credentials.invalid"));
                    removeCardInfoBox();
                    removeCertsDetailBox();
                    addLoginFieldsBox();

                    logger.info("handleLoginButtonPress -noauth- childrens {} ", mainVBox.getChildren());

                    mainVBox.requestFocus();
                });
            }
            // User authenticated
            else {
                // The user name is written on its own thread so file I/O does not delay the screen
                // switch; requestFocus reads it back later to prefill the field.
                new Thread(() -> LastUsedUserNameFileHandler.saveUserNameToFile(userNameTextField.getText())).start();
                // Recomputed here because the worker flag comes from the token just stored;
                // refreshUpdate takes the visibility of addOtherUserCert from it.
                checkIsWorker();
                Platform.runLater(() -> {
                    logger.info("handleLoginButtonPress -auth- ");
                    userIdentity.setUserName(UserData.getInstance().getUserInfo().getFull_name());
                    userIdentity.setVisible(true);
                    removeLoginFieldsBox();
                    addCardInfoBox();
                    addCertsDetailBox();

                    retrieveCardInformation();
                    mainVBox.requestFocus();
                    logger.info("handleLoginButtonPress -auth- childrens {} ", mainVBox.getChildren());
                });
                userIdentity.startLogoutTimer(resources);
            }
        }).start();
    }

    /**
     * Clears the stored login and APDU data on a background thread and, once that is done,
     * restores the login layout. The field clearing below is posted from the calling thread, while
     * the layout swap is posted from the background thread after the data is cleared.
     */
    public void handleLogoutButtonPress(ResourceBundle resources, boolean isExitingApp) {

        new Thread(() -> {
            UserData.getInstance().clearData();
            ApduDataManager.getInstance().clearAllData();

            Platform.runLater(() -> {
                mainVBox.requestFocus();
                removeCardInfoBox();
                removeCertsDetailBox();
                addLoginFieldsBox();
                logger.info("handleLogoutButtonPress - childrens {} ", mainVBox.getChildren());
                requestFocus();
            });
            logger.info("Logout successful");
        }).start();

        Platform.runLater(() -> {
            wrongCredentialsLabel.setText("");
            userIdentity.setVisible(false);
            userNameTextField.clear();
            passwordTextField.clear();
        });
    }

    /**
     * Every add and remove helper checks membership first, because JavaFX rejects adding a node
     * that is already a child of the same parent; this keeps repeated login, logout and selection
     * calls from failing or duplicating boxes.
     */
    private void addCardInfoBox() {
        logger.info("addCardInfoBox - childrens {} ", mainVBox.getChildren());
        // Add CardInfoHBox
        if (!mainVBox.getChildren().contains(cardInfoHBox)) {
            mainVBox.getChildren().add(cardInfoHBox);
            logger.info("addCardInfoBox - cardInfoHBox added");
        }
    }

    private void removeCardInfoBox() {
        logger.info("removeCardInfoBox - childrens {} ", mainVBox.getChildren());
        // Remove CardInfoHBox
        if (mainVBox.getChildren().contains(cardInfoHBox)) {
            mainVBox.getChildren().remove(cardInfoHBox);
            logger.info("removeCardInfoBox - cardInfoHBox removed");
        }
    }

    private void addCertsDetailBox() {
        logger.info("addCertsDetailBox - childrens {} ", mainVBox.getChildren());
        // Add CertsDetailVBox
        if (!mainVBox.getChildren().contains(certsDetailBox)) {
            mainVBox.getChildren().add(certsDetailBox);
            logger.info("addCertsDetailBox - certsDetailBox added");
        }
    }

    private void removeCertsDetailBox() {
        logger.info("removeCertsDetailBox - childrens {} ", mainVBox.getChildren());
        // Remove CertsDetailVBox
        if (mainVBox.getChildren().contains(certsDetailBox)) {
            mainVBox.getChildren().remove(certsDetailBox);
            logger.info("removeCertsDetailBox - certsDetailBox removed");
        }
    }

    private void addLoginFieldsBox() {
        logger.info("addLoginFieldsBox - childrens {} ", mainVBox.getChildren());
        // Add LoginFieldsVBox
        if (!mainVBox.getChildren().contains(loginFieldsVBox)) {
            mainVBox.getChildren().add(loginFieldsVBox);
            logger.info("addLoginFieldsBox - loginFieldsVBox added");
        }
    }

    private void removeLoginFieldsBox() {
        logger.info("removeLoginFieldsBox - childrens {} ", mainVBox.getChildren());
        // Remove LoginFieldsVBox
        if (mainVBox.getChildren().contains(loginFieldsVBox)) {
            mainVBox.getChildren().remove(loginFieldsVBox);
            logger.info("removeLoginFieldsBox - loginFieldsVBox removed");
        }
    }


    /**
     * Recomputes the buttons: show needs a selected certificate, and both add buttons need a card
     * id on the label and a card type other than EID. A null currentCardInfo with a non-empty
     * label leaves the add buttons enabled.
     */
    @Override
    protected void refreshUpdate() {
        showCert.setDisable(selectedCert == null);
        addCert.setDisable(cardIdLabel.getText().isEmpty() || (currentCardInfo != null && currentCardInfo.getCardType().equals(CardType.EID)) );
        addOtherUserCert.setDisable(cardIdLabel.getText().isEmpty() || (currentCardInfo != null && currentCardInfo.getCardType().equals(CardType.EID)) );
        addOtherUserCert.setVisible(isWorker);
    }

    /**
     * Resets the flag first, so a missing UserData instance or token leaves the user treated as a
     * non-worker instead of keeping an earlier value.
     */
    private void checkIsWorker() {
        isWorker = false;

        UserData userData = UserData.getInstance();

        if (userData != null) {
            TokenData tokenData = userData.getTokenData();

            if (tokenData != null) {
                isWorker = tokenData.isWorker();
            }
        }
    }
    /**
     * Rebuilds keysList from the card's key listing, one KeyItem per entry built from the public
     * key's id, label, size, cipher and details. The list is cleared only after the driver and
     * listing calls return, so a failed read keeps the old keys; checked card errors are rethrown
     * wrapped in NexuException.
     */
    @Override
    protected void retrieveKeys(CardType cardType) {

        try {
            CardOperations.initializeCardDriver(config);
            Map<String, Object> keysInfo = CardOperations.printKeysInfo(cardType, Details.ATTRIBUTES);
            keysList.clear();
            List<Map<String, Object>> keys = (List<Map<String, Object>>) keysInfo.get("keys");
            for (Map<String, Object> key : keys) {
                KeyPairDetail pair = (KeyPairDetail) key.get("pair");
                KeyInfo pubk = pair.getInfoPublic();
                KeyItem item = new KeyItem(pubk.getId(), pubk.getLabel(), String.valueOf(pubk.getSize()),
                        pubk.getCipher(), pubk.getDetails());
                keysList.add(item);
            }

        } catch (IOException | TokenException e) {
            throw new NexuException(e);
        }
    }

    /**
     * Shows the request selection dialog modally and returns the chosen request, or null when the
     * dialog closes without a result or the FXML cannot be loaded; callers treat null as a cancel.
     */
    private CertEvidence dialogCertificateRequest(List<CertEvidence> readyCerts) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/new_gui/request-certificate.fxml"));
            loader.setResources(resources);

            Dialog<CertEvidence> dialog = new Dialog<>();
            dialog.getDialogPane().setStyle(FX_DIALOG_STYLE);

            Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
            setStageStyle(stage);

            Parent root = loader.load();
            setParentStyle(root);

            dialog.getDialogPane().setContent(root);

            RequestCertificateController dialogController = loader.getController();
            dialogController.setDialog(dialog, readyCerts);
            root.getStylesheets().add(
                    Objects.requireNonNull(getClass().getResource(dialogController.getStyle())).toExternalForm());

            Optional<CertEvidence> result = dialog.showAndWait();

            if (result.isEmpty()) {
                return null;
            }
            return result.get();
        } catch (IOException e) {
            logger.error("Error showing dialog for certificate request selection", e);
            return null;
        }
    }

    /**
     * Same pattern as the request dialog, fed with the certificates now listed; returns the one
     * confirmed for removal, or null on cancel or a load failure.
     */
    private CertItem dialogRemoveCertificate(List<CertItem> presentCerts) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/new_gui/confirm-remove-certificate.fxml"));
            loader.setResources(resources);

            Dialog<CertItem> dialog = new Dialog<>();
            dialog.getDialogPane().setStyle(FX_DIALOG_STYLE);

            Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
            setStageStyle(stage);

            Parent root = loader.load();
            setParentStyle(root);

            dialog.getDialogPane().setContent(root);

            RemoveCertificateController dialogController = loader.getController();
            dialogController.setDialog(dialog, presentCerts);
            root.getStylesheets().add(
                    Objects.requireNonNull(getClass().getResource(dialogController.getStyle())).toExternalForm());
            Optional<CertItem> result = dialog.showAndWait();

            if (result.isEmpty()) {
                return null;
            }
            return result.get();
        } catch (IOException e) {
            logger.error("Error showing dialog for certificate removal selection", e);
            return null;
        }
    }

    /**
     * Builds and starts the background task that puts one new certificate on the card, reporting
     * each stage to the progress dialog: key pair at 0.1, CSR at 0.6, certificate request at 0.7,
     * upload at 0.9 and done at 1.0. Each failing stage reports its own error text and rethrows,
     * so the task ends in onFailed.
     */
    private void startTaskGenerateKeyPairAndCertificate(Dialog dialog,
                                                        ProgressCertificateController dialogController,
                                                        CertEvidence selected) {
        // Filled on the worker thread by the upload and read in onSucceeded on the FX thread after
        // the task ends; it stays empty when no key pair was obtained or the service returned no
        // certificate.
        List<Certificate> uploaded = new ArrayList<>();

        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                String message = resources.getString("main.screen.nfqes.scs.setup.progress.generatekeypair");
                dialogController.setProgress(0.1, message, "", false);
                KeyItem keyItem = null;
                // A request whose certificate type has an English title containing "QES" uses a
                // key pair already on the token; any other request gets a freshly generated key
                // pair.
                boolean QSCD = selected.getCertificateType().getTitleEn().contains("QES");
                try {
                    if (QSCD) {
                        keyItem = findQSCDKeyPair();
                    } else {
                        keyItem = generateNewKeyPair();
                    }
                } catch (Exception e) {
                    String error = getErrorMessage(e);
                    dialogController.setProgress(0.1, message, error, true);
                    throw e;
                }
                // A missing key pair ends the task normally, so onSucceeded closes the dialog and
                // adds nothing.
                if (keyItem == null) {
                    return null;
                }

                String label = keyItem.getLabel();
                // Key ids are kept as hex strings; for example "0003" decodes to the two bytes
                // 0x00 0x03, which the CSR call receives as the key id.
                byte[] id = Hex.decode(keyItem.getId());
                String evidenceId = String.valueOf(selected.getId());
                String userSubject = selected.getDn();
                try {
                    message = resources.getString("main.screen.nfqes.scs.setup.progress.generatecsr");
                    dialogController.setProgress(0.6, message, "", false);

                    X500Name subject = new X500Name(userSubject);
                    CertificationRequest csr;
                    try {
                        csr = CardOperations.generateCertificateSigningRequest(currentCardInfo.getCardType(),
                                null,
                                subject, label, id, QSCD);
                    } catch (NexuException e) {
                        String error = getErrorMessage(e);
                        dialogController.setProgress(0.6, message, resources.getString("main.screen.nfqes.scs.setup.progress.failed.generatecsr"), true);
                        logger.error("generateCertificateSigningRequest: " + error);
                        throw e;
                    }

                    message = resources.getString("main.screen.nfqes.scs.setup.progress.getcert");
                    dialogController.setProgress(0.7, message, "",false);

                    // The DER CSR is Base64 encoded with line breaks stripped, so the service
                    // receives one unbroken string.
                    String b64Enc = Base64.encode(csr.getEncoded()).replace("\n", "").replace("\r", "");
                    String generated;
                    try {
                        generated = CertEvidenceOperation.postCertificateSigningDerRequest(evidenceId, b64Enc);
                        logger.info("CERT: {}", generated);
                    } catch (Exception e) {
                        String error = getErrorMessage(e);
                        dialogController.setProgress(0.7, message, resources.getString("main.screen.nfqes.scs.setup.progress.failed.getcert"), true);
                        logger.error("Error fetching certificate: {}", error);
                        throw e;
                    }
                    logger.info("CERT: {}", generated);
                    try {
                        // A null or empty reply skips the upload; the task then succeeds without a
                        // certificate, and the dialog stays on the 0.7 stage until onSucceeded
                        // closes it.
                        if (generated != null && !generated.isEmpty()) {
                            message = resources.getString("main.screen.nfqes.scs.setup.progress.uploadcert");
                            dialogController.setProgress(0.9, message, "",false);

                            uploaded.addAll(
                                    CardOperations.uploadCertificate(currentCardInfo.getCardType(), Base64.decode(generated), QSCD)
                            );

                            message = resources.getString("main.screen.nfqes.scs.setup.progress.done");
                            dialogController.setProgress(1.0, message, "",true);
                        }
                    } catch (Exception e) {
                        String error = getErrorMessage(e);
                        dialogController.setProgress(0.9, message, resources.getString("main.screen.nfqes.scs.setup.progress.failed.uploading"), true);
                        logger.info(error);
                        throw e;
                    }
                } catch (NexuException | IOException e) {
                    // Cleanup for a failed CSR, service call or upload: the key is dropped from
                    // keysList so getNewKeySpecs can hand out its id again. Only NexuException and
                    // IOException reach here; any other exception skips this cleanup and goes
                    // straight to onFailed.
                    String error = getErrorMessage(e);
                    // The qualified key pair was on the card before, so only a new one is removed.
                    if (!QSCD) {
                        performRemoveKeyPair(keyItem);
                    }
                    keysList.remove(keyItem);
                    dialogController.setProgress(null, message, error, true);
                    throw e;
                }
                return null;
            }
        };

        // Task handlers run on the FX thread. On failure only the message is logged, and the
        // progress dialog stays open showing the error text set by the failing stage.
        task.setOnFailed(wse -> {
            logger.error("exception: {} ", wse.getSource().getException().getMessage());
        });
        // Only the first certificate returned by the upload is added to certsList, as a CertItem
        // built from its PKCS#11 label, CKA_ID, type name and validity; the dialog closes on every
        // success.
        task.setOnSucceeded(wse -> {
            if (!uploaded.isEmpty()) {
                Certificate cert = uploaded.get(0);
                String clabel = String.valueOf(cert.getLabel().getCharArrayValue());
                String cid = cert.getAttribute(PKCS11Constants.CKA_ID).toString();
                String ctype = Certificate.getCertificateTypeName(cert.getCertificateType().getLongValue());
                boolean valid = verifyValidityOfCert(cert);
                certsList.getItems().add(new CertItem(cid, clabel, ctype, valid, null));
            }
            dialog.close();
        });
        new Thread(task).start();
    }

    /**
     * Prefers the cause's message because card and service errors often arrive wrapped; for
     * example, a NexuException wrapping a TokenException yields the TokenException's message. The
     * result is null when the chosen exception has no message.
     */
    private static String getErrorMessage(Exception e) {
        return (e.getCause() != null) ? e.getCause().getMessage() : e.getMessage();
    }

    /**
     * Loads the progress dialog and starts the task before showAndWait, so the work runs while the
     * modal dialog blocks this thread; it returns once the dialog closes, from onSucceeded or by
     * the user.
     */
    private void generateKeyPairAndCertificateWithProgressDialog(CertEvidence selected) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/new_gui/progress-create-certificate.fxml"));
            loader.setResources(resources);

            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.getDialogPane().setStyle(FX_DIALOG_STYLE);

            Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
            setStageStyle(stage);

            Parent root = loader.load();
            setParentStyle(root);

            dialog.getDialogPane().setContent(root);

            ProgressCertificateController dialogController = loader.getController();
            dialogController.setDialog(dialog);
            root.getStylesheets().add(
                    Objects.requireNonNull(getClass().getResource(dialogController.getStyle())).toExternalForm());

            startTaskGenerateKeyPairAndCertificate(dialog, dialogController, selected);

            dialog.showAndWait();

        } catch (IOException e) {
            logger.error("Error showing dialog for certificate generation", e);
        }
    }

    /**
     * Handles adding a certificate for the user's own requests: it checks the login, fetches and
     * filters requests, lets the user pick one, checks for a card, frees a slot when the list is
     * full and then starts generation. Every failed check shows a dialog and returns before the
     * card is touched.
     */
    public void doAddCert(ActionEvent actionEvent) {
        boolean notAuth = !UserData.getInstance().isAuthenticated();

        if(notAuth){
            Dialog<ButtonType> error =
                getInformationDialog(resources,
                        resources.getString("main.screen.nfqes.scs.setup.message.certcreate.title"),
                        resources.getString("main.screen.nfqes.scs.setup.message.certcreate.header.nologin"),
                        "",
                        List.of(ButtonType.CLOSE));
            error.showAndWait();
            return;
        }
        // A null response and a response without content both mean the service could not be used;
        // an empty content list instead reaches the "nodb" dialog after filtering.
        CertEvidenceResponse evidence = CertEvidenceOperation.getUserCertificateEvidence();
        if (evidence == null || evidence.getContent() == null) {
            logger.error("Service returned null or unavailable content");
            showErrorDialog(StageHelper.getInstance().getBundle().getString("alert.error.service.unavailable"));
            return;
        }
        List<CertEvidence> certRequests = evidence.getContent();
        List<CertEvidence> readyCertRequests = filterCertRequests(certRequests);
        if (readyCertRequests.isEmpty()) {
            Dialog<ButtonType> error =
                getInformationDialog(resources,
                        resources.getString("main.screen.nfqes.scs.setup.message.certcreate.title"),
                        resources.getString("main.screen.nfqes.scs.setup.message.certcreate.header.nodb"),
                        "",
                        List.of(ButtonType.CLOSE));
            error.showAndWait();
        } else {
            CertEvidence selected = dialogCertificateRequest(readyCertRequests);
            if (selected == null) {
                return;
            }

            // With no card, the CA toggle, the stored PIN codes and the button states are reset
            // before the message, so the screen keeps nothing from a removed card.
            CardInfo card = getCard();

            if (card == null){
                resetToggleCaCerts();
                CardApi.resetPinCodes();
                refreshUpdate();
                Dialog<ButtonType> error =
                    getInformationDialog(resources,
                            resources.getString("main.screen.nfqes.scs.setup.message.certcreate.title"),
                            resources.getString("main.screen.nfqes.scs.setup.message.certcreate.header.nocard"),
                            "",
                            List.of(ButtonType.CLOSE));
                error.showAndWait();
                return;
            }

            // With two certificates listed, the user must pick one to delete; it is removed from
            // the card and the list before generation starts, so a later failure in the task
            // leaves one fewer certificate on the card.
            if (certsList.getItems().size() >= MAX_CERTIFICATE_COUNT) {
                CertItem certToRemove = dialogRemoveCertificate(certsList.getItems());
                if (certToRemove == null) {
                    return;
                }
                logger.info("selected certificate will be removed {}", certToRemove);
                performRemoveCertAndKey(certToRemove);

                certsList.getItems().removeAll(certToRemove);
            }
            generateKeyPairAndCertificateWithProgressDialog(selected);
        }
    }

    /**
     * Same flow as doAddCert, except that the requests come from getUserWorkerCertificateEvidence;
     * addOtherUserCert is shown only when isWorker is set.
     */
    public void doAddOtherUserCert(ActionEvent actionEvent) {
        boolean notAuth = !UserData.getInstance().isAuthenticated();

        if(notAuth){
            Dialog<ButtonType> error =
                getInformationDialog(resources,
                        resources.getString("main.screen.nfqes.scs.setup.message.certcreate.title"),
                        resources.getString("main.screen.nfqes.scs.setup.message.certcreate.header.nologin"),
                        "",
                        List.of(ButtonType.CLOSE));
            error.showAndWait();
            return;
        }
        CertEvidenceResponse evidence = CertEvidenceOperation.getUserWorkerCertificateEvidence();
        if (evidence == null || evidence.getContent() == null) {
            logger.error("Service returned null or unavailable content");
            showErrorDialog(StageHelper.getInstance().getBundle().getString("alert.error.service.unavailable"));
            return;
        }
        List<CertEvidence> certRequests = evidence.getContent();
        List<CertEvidence> readyCertRequests = filterCertRequests(certRequests);
        if (readyCertRequests.isEmpty()) {
            Dialog<ButtonType> error =
                getInformationDialog(resources,
                        resources.getString("main.screen.nfqes.scs.setup.message.certcreate.title"),
                        resources.getString("main.screen.nfqes.scs.setup.message.certcreate.header.nodb"),
                        "",
                        List.of(ButtonType.CLOSE));
            error.showAndWait();
        } else {
            CertEvidence selected = dialogCertificateRequest(readyCertRequests);
            if (selected == null) {
                return;
            }

            CardInfo card = getCard();

            if (card == null){
                resetToggleCaCerts();
                CardApi.resetPinCodes();
                refreshUpdate();
                Dialog<ButtonType> error =
                    getInformationDialog(resources,
                            resources.getString("main.screen.nfqes.scs.setup.message.certcreate.title"),
                            resources.getString("main.screen.nfqes.scs.setup.message.certcreate.header.nocard"),
                            "",
                            List.of(ButtonType.CLOSE));
                error.showAndWait();
                return;
            }

            if (certsList.getItems().size() >= MAX_CERTIFICATE_COUNT) {
                CertItem certToRemove = dialogRemoveCertificate(certsList.getItems());
                if (certToRemove == null) {
                    return;
                }
                logger.info("selected certificate will be removed {}", certToRemove);
                performRemoveCertAndKey(certToRemove);

                certsList.getItems().removeAll(certToRemove);
            }
            generateKeyPairAndCertificateWithProgressDialog(selected);
        }
    }

    /**
     * Deletes the certificate by its label and id first, then calls removeKeys with the same id
     * and no label.
     */
    private void performRemoveCertAndKey(CertItem selectedCert) {

        // Odstranit certifikat
        CardOperations.removeCerts(currentCardInfo.getCardType(), selectedCert.getLabel(), Hex.decode(selectedCert.getId()));

        CardOperations.removeKeys(currentCardInfo.getCardType(), null, Hex.decode(selectedCert.getId()));
    }

    /**
     * Deletes a key pair matched by its label and its hex id decoded to bytes.
     */
    private Map<String, Object> performRemoveKeyPair(KeyItem key) {
        return CardOperations.removeKeys(currentCardInfo.getCardType(), key.getLabel(), Hex.decode(key.getId()));
    }

    /**
     * Creates a key pair with the next free label and id and records it in keysList. Here the
     * result's "keys" entry is a single map, unlike the list that retrieveKeys reads; an empty
     * result or a missing entry returns null, which ends the task without a certificate.
     */
    private KeyItem generateNewKeyPair() {
        KeySpecs specs = getNewKeySpecs();
        Map<String, Object> added = performCreateKeyPair(specs);
        if (!added.isEmpty()) {
            Map<String, Object> key = (Map<String, Object>) added.get("keys");
            if (key != null) {
                KeyPairDetail pair = (KeyPairDetail) key.get("pair");
                KeyInfo pubk = pair.getInfoPublic();
                KeyItem item = new KeyItem(pubk.getId(), pubk.getLabel(),
                        String.valueOf(pubk.getSize()),
                        pubk.getCipher(), pubk.getDetails());
                keysList.add(item);
                return item;
            }
        }
        return null;
    }

    /**
     * Takes a key pair from the active token of the card's PKCS#11 module instead of creating one,
     * and records it in keysList; a token with no key pairs throws TokenException, which the task
     * reports at the key pair stage.
     */
    private KeyItem findQSCDKeyPair() throws TokenException {
        logger.info("Začiatok metódy findQSCDKeyPair.");

        iaik.pkcs.pkcs11.Module pkcs11Module = CardApi.getModuleInstance(currentCardInfo.getCardType().name());

        Token token = CardOperations.selectActiveToken(pkcs11Module, true);

        List<KeyPair> keyPairs = CardOperations.getAllKeyPairs(token);
        logger.debug("Počet kľúčových párov načítaných z tokenu: {}", keyPairs.size());

        if (keyPairs.isEmpty()) {
            throw new TokenException("Na tokene sa nenachádzajú žiadne kľúčové páry.");
        }

        // Index 0 is used without matching the chosen request, so a token holding several pairs
        // always yields the one getAllKeyPairs lists first.
        KeyPair keyPair = keyPairs.get(0);
        logger.debug("Prvý kľúčový pár vybratý");

        String slot = CardOperations.replaceNewlines("" + token.getSlot().getSlotID());
        String tokenlabel = CardOperations.replaceNewlines(token.getTokenInfo().getLabel());

        Map<String, Object> keysDetails = CardOperations.fillKeyPairDetail(-1, slot, tokenlabel, keyPair, CardOperations.DEFAULT_KEYS_DETAIL);
        logger.debug("Detaily o kľúčovom páre boli naplnené.");

        KeyPairDetail pair = (KeyPairDetail) keysDetails.get("pair");
        KeyInfo pubk = pair.getInfoPublic();
        KeyItem item = new KeyItem(pubk.getId(), pubk.getLabel(),
                String.valueOf(pubk.getSize()),
                pubk.getCipher(), pubk.getDetails());
        keysList.add(item);
        logger.info("KeyItem pridaný do keysList.");
        logger.info("Koniec metódy findQSCDKeyPair.");
        return item;
    }

    /**
     * Picks a 4K key spec with the first label and id pair not used by any key or certificate,
     * counting up from getStartingIndex. The label carries the decimal index and the id the hex
     * index padded to four digits: index 10 gives the label KEY_LABEL_NEW followed by "10" and the
     * id "000a".
     */
    private KeySpecs getNewKeySpecs() {
        int size = KEY_4K;
        int index = getStartingIndex();

        String label;
        String id;

        // For example, keys with ids "0001" and "0003" give a start of 3; "0003" is taken, so
        // index 4 yields "0004" unless a certificate or a label already uses it. leftPad never
        // truncates, so index 0x10000 gives a five-digit id.
        do {
            label = KEY_LABEL_NEW + index;
            id = StringUtils.leftPad(String.format("%x", index), 4, '0');
            index++;
        } while (isPresentInKeyList(label, id) || isPresentInCertList(id));

        return new KeySpecs(size, label, id, null);
    }

    /**
     * Takes the largest key id in plain string order and parses it as hex; with no keys, or with
     * an id that is not valid hex, counting starts at 1. String order matches numeric order for
     * padded ids of equal length, so "0003" sorts above "0001".
     */
    private int getStartingIndex() {
        int index;
        if (keysList.isEmpty()) {
            index = 1;
        } else {
            String lastid = keysList.stream().sorted((k1, k2) -> k2.getId().compareTo(k1.getId()))
                    .findFirst().get().getId();
            try {
                index = Integer.parseInt(lastid, 16);
            } catch (Exception e) {
                index = 1;
            }
        }
        return index;
    }

    /**
     * A match on either the id or the label counts as used, ignoring case, so the ids "000A" and
     * "000a" collide.
     */
    private boolean isPresentInKeyList(String label, String id) {
        return keysList.stream().anyMatch(k -> k.getId().equalsIgnoreCase(id) || k.getLabel().equalsIgnoreCase(label));
    }

    /**
     * Certificates are checked by id only, so a new key never shares an id with a certificate
     * still listed.
     */
    private boolean isPresentInCertList(String id) {
        return certsList.getItems().stream().anyMatch(c -> c.getId().equalsIgnoreCase(id));
    }

    /**
     * Blocks until the user closes the alert; the header is cleared so only the title and the
     * message show.
     */
    private void showErrorDialog(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(StageHelper.getInstance().getBundle().getString("alert.error"));
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * Static entry point that unchecks the CA toggle of the last initialized controller, which
     * fires the toggle listener from initialize when the box was checked. Before any controller is
     * initialized it only prints a note to standard error.
     */
    public static void resetToggleCaCerts() {
        if (instance != null && instance.toggleCaCerts != null) {
            instance.toggleCaCerts.setSelected(false);
        } else {
            System.err.println("SmartCardSetupController is not initialized!");
        }
    }
}
