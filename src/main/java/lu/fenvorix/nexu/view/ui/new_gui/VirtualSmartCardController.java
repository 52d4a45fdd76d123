/*
 * Sets up the header and the user identity area of the virtual-smart-card screen, and gives
 * callers a focus hook and a logout hook. Logout clears the user data at once and hides the
 * identity area on the JavaFX thread.
 */
package lu.fenvorix.nexu.view.ui.new_gui;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.layout.VBox;

import lu.fenvorix.nexu.login.UserData;
import lu.fenvorix.nexu.view.components.Header;
import lu.fenvorix.nexu.view.components.UserIdentity;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;

/**
 * The "virtual-smart-card" screen, offered on Windows only.
 */
public class VirtualSmartCardController extends AbstractUIOperationController<Void> implements Initializable {

	@FXML
	private VBox mainVBox;

	@FXML
	private Header header;

	@FXML
	private UserIdentity userIdentity;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		header.removeLeadingIcon();
		// An unauthenticated user gets an empty, hidden identity. Otherwise the full name is
		// shown, and the logout timer starts with this screen's resources.
		if (!UserData.getInstance().isAuthenticated()) {
			userIdentity.setUserName("");
			userIdentity.setVisible(false);
		} else {
			userIdentity.setUserName(UserData.getInstance().getUserInfo().getFull_name());
			userIdentity.startLogoutTimer(resources);
		}
	}

	public void requestFocus() {
		// Focus goes to the main container rather than to any control inside it.
		mainVBox.requestFocus();
	}

	/**
	 * Logs the user out.
	 */
	public void handleLogoutButtonPress(ResourceBundle resources, boolean isExitingApp) {
		UserData.getInstance().clearData();
		// The data is cleared synchronously. runLater applies the visibility change on the JavaFX
		// thread even when this is called from another thread.
		Platform.runLater(() -> userIdentity.setVisible(false));
	}
}
