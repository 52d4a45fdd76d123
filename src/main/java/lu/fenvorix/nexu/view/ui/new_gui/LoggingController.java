/*
 * Lets the user open the application home directory in the system file browser, or copy the log
 * file from it to a place picked in a save dialog. Both actions read the home directory from the
 * launcher config. A missing home, directory or file is reported through a modal error alert, and
 * the action then stops. All user-visible text goes through msg, which looks up a bundle key and
 * fills its MessageFormat placeholders. msg depends on the resources field, so it needs injection
 * or initialize to have supplied a bundle first.
 */
package lu.fenvorix.nexu.view.ui.new_gui;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.layout.Pane;
import javafx.stage.FileChooser;

import lu.fenvorix.nexu.NexuLauncher;
import lu.fenvorix.nexu.view.components.Header;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller pre stránku s výpismi debug súboru.
 */
public class LoggingController extends AbstractUIOperationController<Void> implements Initializable {

    private static final Logger logger = LoggerFactory.getLogger(LoggingController.class);

    @FXML
    private Button openLogsButton;

    @FXML
    private Header header;

    @FXML
    private Button saveLogButton;

    @FXML
    private Pane rootPane;

    @FXML
    private ResourceBundle resources;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Setting the handlers here replaces any onAction that the FXML may have assigned to these
        // buttons.
        openLogsButton.setOnAction((ActionEvent e) -> openLogDirectory());
        saveLogButton.setOnAction((ActionEvent e) -> saveLogFile());
        header.removeLeadingIcon();
        // An injected bundle is kept. The parameter is only a fallback, so msg never sees a null
        // bundle after initialize.
        if (this.resources == null) {
            this.resources = resources;
        }
    }

    /**
     * Otvorí adresár s debug súbormi v systéme (Explorer/Finder).
     */
    @FXML
    private void openLogDirectory() {
        File nexuHome = NexuLauncher.getConfig().getNexuHome();
        if (nexuHome == null) {
            showError(msg("main.screen.logging.error.missingHome"));
            return;
        }

        // The log directory is the home directory itself. Opening it requires that it exists and
        // is a directory; otherwise its absolute path fills placeholder {0} of the error message.
        File logsDir = nexuHome;
        if (logsDir.exists() && logsDir.isDirectory()) {
            try {
                Desktop.getDesktop().open(logsDir);
            } catch (IOException | UnsupportedOperationException ex) {
                logger.error("Chyba pri otváraní adresára s logmi", ex);
                showError(msg("main.screen.logging.error.openLogsFailed"));
            }
        } else {
            showError(msg("main.screen.logging.error.logsDirNotFound", logsDir.getAbsolutePath()));
        }
    }

    /**
     * Umožní používateľovi uložiť debug súbor (napr. pre diagnostiku).
     * Vyžaduje, aby používateľ zadal cieľový súbor (JavaFX FileChooser)
     */
    @FXML
    private void saveLogFile() {
        File nexuHome = NexuLauncher.getConfig().getNexuHome();
        if (nexuHome == null) {
            showError(msg("main.screen.logging.error.missingHome"));
            return;
        }

        // The log is expected under a fixed name directly in the home directory. The save dialog
        // proposes the same name.
        File logFile = new File(nexuHome, "nfqes_desktop_toolkit.log");
        if (!logFile.exists()) {
            showError(msg("main.screen.logging.error.logFileMissing", logFile.getAbsolutePath()));
            return;
        }

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(msg("main.screen.logging.save.dialog.title"));
        fileChooser.setInitialFileName("nfqes_desktop_toolkit.log");
        // showSaveDialog blocks until the dialog closes and returns null on cancel. That case
        // returns silently, with no alert.
        File destFile = fileChooser.showSaveDialog(rootPane.getScene().getWindow());
        if (destFile == null) {
            return;
        }
        try {
            // REPLACE_EXISTING lets the copy overwrite the chosen destination instead of failing
            // when the file is already there.
            Files.copy(logFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            showInfo(msg("main.screen.logging.save.success", destFile.getAbsolutePath()));
        } catch (IOException e) {
            logger.error(msg("main.screen.logging.save.error"), e);
            // The exception is passed as argument {0}, so its toString text fills that placeholder
            // in the alert.
            showError(msg("main.screen.logging.save.error", e));
        }
    }

    /**
     * Zobrazí chybový alert s danou správou.
     */
    private void showError(String message) {
        // A null header leaves only the content text in the dialog. showAndWait blocks the caller
        // until the user dismisses it.
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.setTitle(msg("alert.info"));
        alert.showAndWait();
    }

    /**
     * Zobrazí informačný alert s danou správou.
     */
    private void showInfo(String message) {
        // Uses the same title key as the error alert; only the alert type differs.
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.setTitle(msg("alert.info"));
        alert.showAndWait();
    }

    /**
     * Formátuje lokalizovanú správu s parametrami.
     */
    private String msg(String key, Object... args) {
        // getString throws MissingResourceException for an absent key. In MessageFormat patterns,
        // single quotes act as escapes, so literal apostrophes must be doubled. For example,
        // "Saved to {0}" with "/tmp/a.log" gives "Saved to /tmp/a.log".
        String pattern = resources.getString(key);
        return MessageFormat.format(pattern, args);
    }
}
