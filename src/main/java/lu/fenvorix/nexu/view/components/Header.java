package lu.fenvorix.nexu.view.components;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import lu.fenvorix.nexu.login.UserData;

/**
 * The bar at the top of a view or dialog: the logo, and buttons that minimize and close the
 * window. Closing also logs the user out unless that is turned off.
 */
public class Header extends HBox {

	@FXML private Node leadingIcon;
	@FXML private Button minimizeButton;
	@FXML private Button closeButton;

	private boolean clearUserData = true;

	public Header() {
		final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/components/header.fxml"));
		fxmlLoader.setRoot(this);
		fxmlLoader.setController(this);
		try {
			fxmlLoader.load();
		} catch (IOException exception) {
			throw new RuntimeException(exception);
		}
		minimizeButton.setOnAction(event -> ((Stage) getScene().getWindow()).setIconified(true));
		closeButton.setOnAction(event -> {
			if (clearUserData) {
				UserData.getInstance().clearData();
			}
			getScene().getWindow().hide();
		});
	}

	public void removeLeadingIcon() {
		getChildren().remove(leadingIcon);
	}

	public void setMinimizeButtonVisible(boolean visible) {
		minimizeButton.setVisible(visible);
		minimizeButton.setManaged(visible);
	}

	public void setClearUserData(boolean clearUserData) {
		this.clearUserData = clearUserData;
	}
}
