/*
 * A custom HBox that loads its own FXML layout, acting as both root and controller, and shows the
 * user's name, a logout countdown and a logout button. startLogoutTimer hands the countdown label
 * to the shared LogoutCountDownTimer singleton, copies the two page controllers the timer holds
 * and wires the logout button. A click hides the component, resets the CA certificate toggles and
 * PIN codes, then calls handleLogoutButtonPress on the timer's last controller and on each stored
 * controller that differs from it. startLogoutTimer relies on fields injected by the constructor's
 * load.
 */
package lu.fenvorix.nexu.view.components;

import java.io.IOException;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import lu.fenvorix.nexu.flow.card.CardApi;
import lu.fenvorix.nexu.login.LogoutCountDownTimer;
import lu.fenvorix.nexu.view.ui.new_gui.SmartCardSetupController;
import lu.fenvorix.nexu.view.ui.new_gui.VirtualSmartCardController;

public class UserIdentity extends HBox {

    private VirtualSmartCardController virtualSmartCardController;
    private SmartCardSetupController smartCardSetupController;

    @FXML private Label userNameLabel;
    @FXML private Button logoutButton;
    @FXML private Label logoutInLabel;
    @FXML private Label logoutTimeLabel;

    public UserIdentity() {
        this.requestFocus();

        ResourceBundle resources = ResourceBundle.getBundle("bundles/nexu");

        // setRoot and setController must be set before load, so that this HBox becomes the FXML
        // root and its @FXML fields get injected; the checked IOException is rethrown unchecked
        // because the constructor declares none.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/components/user-identity.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }

        // Runs after load because logoutInLabel stays null until the FXML injects it.
        logoutInLabel.setText(resources.getString("main.screen.footer.logout.text"));
    }

    public void setUserName(String userName) { userNameLabel.setText(userName); }
    public void setVirtualSmartCardController(VirtualSmartCardController virtualSmartCardController) { this.virtualSmartCardController = virtualSmartCardController; }
    public void setSmartCardSetupController(SmartCardSetupController smartCardSetupController) { this.smartCardSetupController = smartCardSetupController; }

    public void startLogoutTimer(ResourceBundle resources) {
        // The timer writes its remaining time into logoutTimeLabel and is given this component.
        LogoutCountDownTimer.getInstance().startTimer(resources, logoutTimeLabel, this);

        setVirtualSmartCardController(LogoutCountDownTimer.getInstance().getVirtualSmartCardController());
        setSmartCardSetupController(LogoutCountDownTimer.getInstance().getSmartCardSetupController());

        // setOnAction replaces any earlier handler, so calling startLogoutTimer again does not
        // stack logout handlers.
        logoutButton.setOnAction( event -> {
            this.setVisible(false);

            SmartCardSetupController.resetToggleCaCerts();
            CardApi.resetPinCodes();

            Object lastController = LogoutCountDownTimer.getInstance().getLastController();

            if (lastController != null) {
                if (lastController instanceof SmartCardSetupController) {
                    ((SmartCardSetupController) lastController).handleLogoutButtonPress(resources, false);
                } else if (lastController instanceof VirtualSmartCardController) {
                    ((VirtualSmartCardController) lastController).handleLogoutButtonPress(resources, false);
                }
            }

            // The equals checks stop a controller from being told twice: if the last controller is
            // this same VirtualSmartCardController, it was already called above and is skipped
            // here.
            if (virtualSmartCardController != null) {
                if (!virtualSmartCardController.equals(lastController)) {
                    virtualSmartCardController.handleLogoutButtonPress(resources, false);
                }
            }

            if (smartCardSetupController != null) {
                if (!smartCardSetupController.equals(lastController)) {
                    smartCardSetupController.handleLogoutButtonPress(resources, false);
                }
            }

        });
    }

}
