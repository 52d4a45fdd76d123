/*
 * Builds modal JavaFX dialogs that share one setup in initDialog: an always-on-top window with the
 * application icon, the given title and the text centred in a vertical box. The yes/no variant is
 * a quit confirmation: yes closes the dialog, removes the first tray icon and exits the JavaFX
 * platform, while no or closing the window does nothing. Yes and no labels come from the resource
 * bundle, and the OK label is fixed.
 */
package lu.fenvorix.nexu.common;

import java.awt.SystemTray;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * General implementation of JavaFx dialogs to be used in a dialog though the project
 */
public class GeneralDialog {
    /**
     * Loaded once for each dialog instance; getBundle throws MissingResourceException if
     * bundles/nexu cannot be found.
     */
    private final ResourceBundle resourceBundle = ResourceBundle.getBundle("bundles/nexu");

    public void openYesNoDialog(String title, String contentText) {
        Dialog<ButtonType> dialog = initDialog(title, contentText);

        ButtonType yesButton = new ButtonType(resourceBundle.getString("dialog.button.yes"), ButtonBar.ButtonData.YES);
        ButtonType noButton = new ButtonType(resourceBundle.getString("dialog.button.no"), ButtonBar.ButtonData.NO);

        dialog.getDialogPane().getButtonTypes().addAll(yesButton, noButton);

        // showAndWait blocks until the dialog closes, and the result is empty when the window is
        // closed without a button.
        dialog.showAndWait().ifPresent(result -> {
            if (result == yesButton) {
                dialog.close();
                // The icon is removed before Platform.exit, which ends the JavaFX side but not the
                // AWT tray.
                SystemTray.getSystemTray().remove(SystemTray.getSystemTray().getTrayIcons()[0]);
                Platform.exit();
            }
        });
    }

    public void openOkDialog(String title, String contentText) {
        Dialog<ButtonType> dialog = initDialog(title, contentText);

        ButtonType okButton = new ButtonType("Ok", ButtonBar.ButtonData.OK_DONE);

        dialog.getDialogPane().getButtonTypes().add(okButton);
        dialog.showAndWait();
    }

    private Dialog<ButtonType> initDialog(String title, String contentText) {
        Dialog<ButtonType> dialog = new Dialog<>();
        // The pane's scene and window exist straight after construction, so icon and always-on-top
        // are set before the dialog is shown.
        Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image("/images/NFQES_icon_black.png"));
        stage.setAlwaysOnTop(true);
        dialog.setTitle(title);

        VBox content = new VBox();
        content.setAlignment(Pos.CENTER);
        content.getChildren().add(new Label(contentText));
        dialog.getDialogPane().setContent(content);

        return dialog;
    }
}
