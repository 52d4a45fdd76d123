/*
 * Drives the update dialog. init picks which of OK or Close stays in the bottom bar from the
 * critical flag, the first parameter, and sets the title from the second. A download runs on a
 * background thread. It prepares a temp folder, downloads the archive from the configured URL into
 * install.zip while a shared progress property bound to the bar is updated, extracts it, opens the
 * installer and shuts the application down. Label changes from that thread go through
 * Platform.runLater. When the work returns, the bar is unbound and the buttons are enabled again.
 */
package lu.fenvorix.nexu.view.ui;

import java.awt.Desktop;
import java.awt.SystemTray;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;

import lu.fenvorix.nexu.NexuLauncher;
import lu.fenvorix.nexu.ScreenManager;
import lu.fenvorix.nexu.constants.UpdateConstants;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;
import lu.fenvorix.nexu.web.FileDownloader;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateController extends AbstractUIOperationController<Void> implements Initializable {
    private static final Logger logger = LoggerFactory.getLogger(UpdateController.class.getName());

    @FXML
    private Label title;
    @FXML
    private ProgressBar downloadProgressBar;
    @FXML
    private Label downloadStatus;
    @FXML
    private Button downloadButton;
    @FXML
    private HBox bottomHBox;
    @FXML
    private Button okButton;
    @FXML
    private Button closeButton;

    /**
     * Static, so every instance shares it. initialize replaces it on each load, and it is passed
     * to the downloader, which updates it with progress.
     */
    private static DoubleProperty downloadProgressValue;
    /**
     * Stays false until init reads the first parameter.
     */
    private boolean isUpdateCritical = false;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        downloadProgressValue = new SimpleDoubleProperty(0);
        okButton.setOnAction(e -> handleHide());
        closeButton.setOnAction(e -> handleExit());
        downloadButton.setOnAction(e -> handleDownload());
    }

    @Override
    public void init(Object... params) {
        // params[0] must be a non-null Boolean, or the cast and unboxing throw.
        isUpdateCritical = (boolean)params[0];
        String titleText = (String)params[1];
        // A critical update removes OK, which leaves only Close, and Close exits. Otherwise Close
        // is removed and OK just ends the dialog.
        bottomHBox.getChildren().remove(isUpdateCritical ? okButton : closeButton);
        title.setText(titleText);
    }

    private void handleDownload() {
        initComponentsBeforeDownload();

        // The work runs off the FX thread so the dialog stays responsive. The reset is queued back
        // to the FX thread once the work method returns, including its early return after a failed
        // extraction.
        new Thread(() -> {
            downloadExtractAndStartInstallation();
            Platform.runLater(this::resetComponentsAfterDownload);
        }).start();
    }

    private void downloadExtractAndStartInstallation() {
        ResourceBundle resourceBundle = ResourceBundle.getBundle("bundles/nexu");
        File tempUpdateDir = prepareTempFolder();
        Platform.runLater(() -> downloadStatus.setText(resourceBundle.getString("update.status.download")));

        // For example, "<java.io.tmpdir>/web-signer-update/install.zip".
        File zipFile = new File(tempUpdateDir.getAbsolutePath() + File.separator +"install"+".zip");

        new FileDownloader().downloadFileFromUrlAndUpdateProgress(NexuLauncher.getConfig().getUpdateData().getDownloadUrl(),
                zipFile.getAbsolutePath(), downloadProgressValue);

        String extractedFilePath = tempUpdateDir + File.separator + UpdateConstants.INSTALL_DIRECTORY;
        //Extract files in new folder
        try {
            new ZipFile(zipFile).extractAll(extractedFilePath);
            logger.info("zip file has been extracted");
        } catch (ZipException e) {
            logger.error("Error while extracting .zip file!", e);
            // Nothing to install: the user is told, and the window can be used again.
            Platform.runLater(() -> new Alert(Alert.AlertType.ERROR, MessageFormat.format(resourceBundle.getString(
                    "auto.update.error.message"), NexuLauncher.getConfig().getApplicationName())).show());
            // Skips the installer step, while the caller still queues the reset of the controls.
            return;
        }

        //Try to run the executable installer
        try {
            Platform.runLater(() -> downloadStatus.setText(resourceBundle.getString("update.status.start")));
            // Desktop.open hands the file to the OS default handler. An IOException keeps the app
            // running, and the controls are reset afterwards.
            Desktop.getDesktop().open(new File(extractedFilePath + File.separator + UpdateConstants.SIGNER_INSTALLATION_EXE_FILE_NAME));
            //Close the opened app
            logger.info("Closing application and start update");
            // Reached only when open returned without an exception.
            handleExit();
        } catch (IOException e) {
            logger.warn("Update installation failed! App stays run");
        }
    }

    /**
     * Returns the folder path whether or not it exists afterwards. Because File.delete removes
     * only an empty directory, a folder still holding files from an earlier run stays in place and
     * is reused.
     */
    private File prepareTempFolder() {
        String tempDownloadDirPath = System.getProperty("java.io.tmpdir") + File.separator + "web-signer-update";
        File file = new File(tempDownloadDirPath);

        //If the folder already exists, delete and recreate it; failures are only logged
        if(file.exists() && file.isDirectory()) {
            boolean fileDeleted = file.delete();
            if(!fileDeleted) {
                logger.warn("Enable to delete temp directory!");
            } else {
                //Check if was created?
                boolean directoryCreated = file.mkdir();
                if(directoryCreated) {
                    logger.info("Directory created in: " + file.getAbsolutePath());
                } else {
                    logger.warn("Unable to create temp directory!");
                }
            }
        }
        return file;
    }
    /**
     * The bar is zeroed before binding because a bound property cannot be set. The buttons are
     * disabled so no second download, hide or exit can start while the work runs.
     */
    private void initComponentsBeforeDownload(){
        downloadProgressBar.setProgress(0);
        downloadProgressBar.setVisible(true);
        downloadProgressBar.progressProperty().bind(downloadProgressValue);
        handleDisableButtons(true);
    }

    /**
     * The unbind must come before setProgress(0), because setting a bound property throws.
     */
    private void resetComponentsAfterDownload(){
        downloadProgressBar.progressProperty().unbind();
        downloadProgressValue.setValue(0);
        downloadProgressBar.setProgress(0);
        handleDisableButtons(false);
        Platform.runLater(() -> downloadStatus.setText(""));
    }

    private void handleDisableButtons(boolean disable) {
        downloadButton.setDisable(disable);
        okButton.setDisable(disable);
        closeButton.setDisable(disable);
    }

    private void handleExit() {
        logger.info("Exiting app...");
        // The tray icon is removed only for a non-critical update, and indexing [0] needs at least
        // one icon to be present.
        if(!isUpdateCritical)
            SystemTray.getSystemTray().remove(SystemTray.getSystemTray().getTrayIcons()[0]);
        ScreenManager.getInstance().shutdown();
    }

    /**
     * Ends the dialog with a null result and leaves the application running.
     */
    private void handleHide() {
        signalEnd(null);
    }
}
