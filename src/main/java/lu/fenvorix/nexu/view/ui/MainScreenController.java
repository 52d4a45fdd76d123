/*
 * Controller of the main window: each navigation box, when clicked, highlights itself and loads a
 * page from /fxml/new_gui/ into rightPane. navigationVBox holds one of two entry sets at a time.
 * initialize removes the preferences entries and the back box. handlePreferencesButtonPress and
 * handleBackButtonPress swap the sets at fixed indices, swap the footer icon and open the first
 * page of the new set. Loaded VirtualSmartCardController and SmartCardSetupController instances
 * are registered with the LogoutCountDownTimer singleton, which UserIdentity reads when logging
 * out. Missing or invalid page names show an error dialog that offers to close the application.
 */
package lu.fenvorix.nexu.view.ui;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import lu.fenvorix.nexu.NexuLauncher;
import lu.fenvorix.nexu.login.LogoutCountDownTimer;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;
import lu.fenvorix.nexu.view.ui.new_gui.SmartCardSetupController;
import lu.fenvorix.nexu.view.ui.new_gui.VirtualSmartCardController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainScreenController extends AbstractUIOperationController<Void> implements Initializable {
    private static final Logger logger = LoggerFactory.getLogger(MainScreenController.class.getName());

    //Navigation links
    @FXML private VBox navigationVBox;
    @FXML private HBox homeHBox;
    @FXML private HBox virtualSmartCardHBox;
    @FXML private HBox smartCardHBox;
    @FXML private HBox smartCardSimpleHBox;
    @FXML private HBox updateHBox;
    @FXML private Label updateCircleLabel;
    @FXML private HBox preferencesHBox;
    @FXML private HBox cardsHBox;
    @FXML private Button preferencesIconButton;
    @FXML private HBox preferencesFooterHBox;
    @FXML private HBox backHBox;
    @FXML private HBox loggingHBox;

    //Right Display content
    @FXML private StackPane rightPane;


    //INITIALIZE

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Each key is an FXML file base name, so "smart-card-setup" loads
        // /fxml/new_gui/smart-card-setup.fxml.
        homeHBox.setOnMouseClicked(event -> {
            handleNavigationBoxPress("home",  homeHBox);
        });
        virtualSmartCardHBox.setOnMouseClicked(event -> {
            handleNavigationBoxPress("virtual-smart-card", virtualSmartCardHBox);
        });
        smartCardHBox.setOnMouseClicked(event -> {handleNavigationBoxPress("smart-card", smartCardHBox);});
        smartCardSimpleHBox.setOnMouseClicked(event -> {
            handleNavigationBoxPress("smart-card-setup", smartCardSimpleHBox);
        });
        updateHBox.setOnMouseClicked(event -> {handleNavigationBoxPress("updates", updateHBox);});
        preferencesHBox.setOnMouseClicked(event -> {handleNavigationBoxPress("preferences", preferencesHBox);});
        cardsHBox.setOnMouseClicked(event -> {handleNavigationBoxPress("cards", cardsHBox);});
        loggingHBox.setOnMouseClicked(event -> {handleNavigationBoxPress("logging", loggingHBox);});
        preferencesIconButton.setOnAction(event -> {handlePreferencesButtonPress();});
        backHBox.setOnMouseClicked(event -> {handleBackButtonPress(); });

        // The home page opens at startup, while the preferences boxes are still attached;
        // unselectAllNavigationHBoxes styles them whether attached or not.
        handleNavigationBoxPress("home", homeHBox);

        //Virtual smart card is only available on Windows
        if (!System.getProperty("os.name").toLowerCase().contains("windows")) {
            // On systems whose os.name lacks "windows", the virtual smart card entry is dropped;
            // handleBackButtonPress repeats the same check, so the entry is not added back there.
            navigationVBox.getChildren().remove(virtualSmartCardHBox);
        }

        // The update indicator is hidden when the configuration reports no pending update.
        if (!NexuLauncher.getConfig().getUpdateData().isHasUpdate()){
            updateCircleLabel.setVisible(false);
        }

        //Preferences links
        navigationVBox.getChildren().remove(preferencesHBox);
        // The removed boxes stay referenced by their fields, so handlePreferencesButtonPress can
        // reinsert the same nodes; the back box leaves the footer until preferences mode.
        navigationVBox.getChildren().remove(cardsHBox);
        navigationVBox.getChildren().remove(loggingHBox);
        preferencesFooterHBox.getChildren().remove(backHBox);
    }


    //HANDLING FOR LINKS NAVIGATION

    private void handleNavigationBoxPress(String fxmlFileName, HBox activeHbox) {
        // The previous page is cleared first, so after a failed load the pane stays empty.
        rightPane.getChildren().clear();

        //Odznacenie vsetkych HBoxov ( zrusenie zvyraznenia )
        unselectAllNavigationHBoxes();

        //Skontrolujte, či je activeHbox platný
        if (activeHbox == null) {
            // This check sits outside the try, so the exception reaches the click handler instead
            // of the error dialog, and every box is already unhighlighted.
            logger.error("activeHbox súbor nebol zadaný.");
            throw new IllegalArgumentException("komponent HBox activeHbox nebol nájdený.");
        }

        logger.info(" activeHbox: " + activeHbox.toString());
        // A white overlay at alpha 0.15 with rounded corners marks the active entry.
        activeHbox.setStyle("-fx-background-color: rgb(255, 255, 255, 0.15); -fx-background-radius: 9;");

        //Načítajte nový FXML obsah

        try {
            logger.info("fxmlFileName: " + fxmlFileName);
            //Skontrolujte, či fxmlFileName nie je null alebo prázdny
            if (fxmlFileName == null || fxmlFileName.isEmpty()) {
                logger.error("FXML súbor nebol zadaný (fxmlFileName je null alebo prázdny).");
                throw new IllegalArgumentException("FXML súbor nebol zadaný.");
            }

            // The leading slash resolves from the classpath root; getResource returns null when
            // the file is absent.
            URL fxmlUrl = getClass().getResource("/fxml/new_gui/" + fxmlFileName + ".fxml");
            String fxmlURI = (getClass() == null ? "null" : (getClass().getResource("/fxml/new_gui/" + fxmlFileName + ".fxml") == null ? "null" : "/fxml/new_gui/" + fxmlFileName + ".fxml"));
            logger.info("fxmlUrl: " +  fxmlURI);

            // A missing file raises IllegalStateException, which the catch below turns into the
            // error dialog.
            if (fxmlUrl == null) {
                logger.debug("FXML súbor sa nenašiel: " + fxmlFileName + ".fxml");
                throw new IllegalStateException("FXML súbor sa nenašiel: " + fxmlFileName + ".fxml");
            }

            FXMLLoader loader = new FXMLLoader(fxmlUrl);
            // Setting the bundle lets %key references inside the page FXML resolve to localized
            // text.
            loader.setResources(ResourceBundle.getBundle("bundles/nexu"));
            Node node = loader.load();

            AbstractUIOperationController<Void> controller = loader.getController();
            rightPane.getChildren().add(node);

            logger.info("controller: {}", controller.getClass().getName());

            // Every navigation builds a new controller, so this replaces the timer's earlier
            // registration with the page now shown.
            if (controller instanceof VirtualSmartCardController) {
                LogoutCountDownTimer.getInstance().setVirtualSmartCardController((VirtualSmartCardController) controller);
                ((VirtualSmartCardController) controller).requestFocus();
            } else if (controller instanceof SmartCardSetupController) {
                LogoutCountDownTimer.getInstance().setSmartCardSetupController((SmartCardSetupController) controller);
                ((SmartCardSetupController) controller).requestFocus();
            }
        } catch (IOException e) {
            // A load failure is only logged; no dialog is shown and the pane stays empty.
            logger.info("Error while creating new right side content", e);
        } catch (IllegalStateException | IllegalArgumentException e) {
            logger.error("Chyba pri načítaní FXML: " + e.getMessage(), e);

            showErrorDialogWithRecommendation();
        }
    }

    /**
     * showAndWait blocks until the dialog closes; only the turn-off button exits, with status 1,
     * while cancelling or closing the window leaves the application running.
     */
    public void showErrorDialogWithRecommendation() {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        ResourceBundle resources = ResourceBundle.getBundle("bundles/nexu");
        alert.setHeaderText(resources.getString("alert.error"));
        alert.setContentText(resources.getString("alert.application.load.error.recommendation"));

        ButtonType buttonTypeClose = new ButtonType(resources.getString("dialog.button.turn.off"));
        ButtonType buttonTypeCancel = new ButtonType(resources.getString("dialog.button.cancel"));

        alert.getButtonTypes().setAll(buttonTypeClose, buttonTypeCancel);

        Optional<ButtonType> result = alert.showAndWait();

        if (result.isPresent() && result.get() == buttonTypeClose) {
            System.exit(1);
        }
    }



    //HANDLE PREFERENCE LINKS
    private void handlePreferencesButtonPress(){
        //vymazanie all normal activities
        navigationVBox.getChildren().remove(homeHBox);
        // Removing a node that is not a child, such as the virtual card box on non-Windows
        // systems, changes nothing.
        navigationVBox.getChildren().remove(virtualSmartCardHBox);
        navigationVBox.getChildren().remove(updateHBox);
        navigationVBox.getChildren().remove(smartCardHBox);
        navigationVBox.getChildren().remove(smartCardSimpleHBox);

        //pridaj activies ktore patria preferences
        if (System.getProperty("os.name").toLowerCase().contains("windows"))
        {
            // Inserting from index 1 keeps whatever child sits at index 0 ahead of the entries; on
            // Windows the order becomes preferences at 1, cards at 2, logging at 3, elsewhere
            // preferences at 1 and logging at 2.
            navigationVBox.getChildren().add(1, preferencesHBox);
            navigationVBox.getChildren().add(2, cardsHBox);
            navigationVBox.getChildren().add(3, loggingHBox);
        }
        else
        {
            navigationVBox.getChildren().add(1, preferencesHBox);
            navigationVBox.getChildren().add(2, loggingHBox);
        }

        //zmen inu ikonu ( preferences < > back )
        preferencesFooterHBox.getChildren().remove(preferencesIconButton);
        // The back box takes index 0 of the footer, where the preferences icon was.
        preferencesFooterHBox.getChildren().add(0, backHBox);

        handleNavigationBoxPress("preferences", preferencesHBox);
    }

    //HANDLING NAVIGATION BUTTON BACK - ( FROM PREFERENCES TO DASHBOARD )
    private void handleBackButtonPress() {
        //vymaz links ktore patri preferencies
        navigationVBox.getChildren().remove(preferencesHBox);
        navigationVBox.getChildren().remove(cardsHBox);
        navigationVBox.getChildren().remove(loggingHBox);

        //pridaj normal Links
        navigationVBox.getChildren().add(1, homeHBox);
        // The indices rebuild the dashboard order after index 0: on Windows home, virtual card,
        // smart card, setup and updates at 1 to 5; elsewhere the virtual card is skipped and the
        // rest shift down by one.
        if (System.getProperty("os.name").toLowerCase().contains("windows"))
        {
            navigationVBox.getChildren().add(2, virtualSmartCardHBox);
            navigationVBox.getChildren().add(3, smartCardHBox);
            navigationVBox.getChildren().add(4, smartCardSimpleHBox);
            navigationVBox.getChildren().add(5, updateHBox);

        }
        else
        {
            navigationVBox.getChildren().add(2, smartCardHBox);
            navigationVBox.getChildren().add(3, smartCardSimpleHBox);
            navigationVBox.getChildren().add(4, updateHBox);
        }


        //zmen ikonu ( back to preferences icon )
        preferencesFooterHBox.getChildren().remove(backHBox);
        // The preferences icon returns to footer index 0 in place of the back box.
        preferencesFooterHBox.getChildren().add(0, preferencesIconButton);

        handleNavigationBoxPress("home", homeHBox);

    }

    //UNSELEC ALL NAVIGATIONS BUTTONS
    private void unselectAllNavigationHBoxes() {
        // Detached boxes are reset too, so an entry reinserted later does not keep an old
        // highlight.
        String unselectedButtonStyle = "-fx-background-color: transparent;";

        homeHBox.setStyle(unselectedButtonStyle);
        virtualSmartCardHBox.setStyle(unselectedButtonStyle);
        smartCardHBox.setStyle(unselectedButtonStyle);
        smartCardSimpleHBox.setStyle(unselectedButtonStyle);
        updateHBox.setStyle(unselectedButtonStyle);

        preferencesHBox.setStyle(unselectedButtonStyle);
        cardsHBox.setStyle(unselectedButtonStyle);
        loggingHBox.setStyle(unselectedButtonStyle);
    }

    @FXML
    private void handlePressEvviVanLogo() {
        Desktop desk = Desktop.getDesktop();
        try {
            // Opens the vendor page in the default browser; a failure in the URI or browse call is
            // logged, not rethrown.
            desk.browse(new URI("https://vendor.example/"));
        } catch (Exception e) {
            logger.error("Unable to open vendor web page", e);
        }
    }

    @Override
    public String getStyle() {
        // Classpath location of the stylesheet this controller reports for its scene.
        return "/styles/new-gui.css";
    }
}
