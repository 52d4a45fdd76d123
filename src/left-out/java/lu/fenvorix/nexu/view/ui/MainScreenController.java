/*
 * Runs the main window's navigation. On FXML initialization it loads the about page into the
 * right-hand pane, then wires two buttons to swap that pane for other pages and a third to ask the
 * screen manager for the update screen. Each swap clears the pane, loads "/fxml/main/<name>.fxml"
 * with the shared resource bundle and adds the loaded node. A page that fails with an IOException
 * is only logged, which leaves the pane empty. The class also supplies its stylesheet path and
 * opens a fixed web page in the system browser.
 */
package lu.fenvorix.nexu.view.ui;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.layout.StackPane;

import lu.fenvorix.nexu.ScreenManager;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainScreenController extends AbstractUIOperationController<Void> implements Initializable {

	private static final Logger logger = LoggerFactory.getLogger(MainScreenController.class.getName());

	@FXML
	private Button introScreenButton;
	@FXML
	private Button optionsScreenButton;
	@FXML
	private Button updateScreenButton;

	@FXML
	private StackPane rightPane;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Loaded here so the pane already shows the about page before any button is pressed.
		handleNavigationButtonPress("main-about");
		introScreenButton.setOnAction(e -> handleNavigationButtonPress("main-about"));
		optionsScreenButton.setOnAction(e -> handleNavigationButtonPress("main-preferences"));
		updateScreenButton.setOnAction(e -> ScreenManager.getInstance().showUpdateScreen(Boolean.FALSE));
	}

	@Override
	public void init(Object... params) {
		super.init(params);
	}

	/**
	 * Called when the user presses a navigation button; loads the given FXML
	 * file into the right pane.
	 */
	private void handleNavigationButtonPress(String fxmlFileName) {
		// clear right pane before add new content
		rightPane.getChildren().clear();
		// The pane was cleared before loading, so a failed load leaves it empty rather than
		// showing the previous page.
		try {
			// create loader for FXML source file
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(getClass().getResource("/fxml/main/" + fxmlFileName + ".fxml"));
			loader.setResources(ResourceBundle.getBundle("bundles/nexu"));
			// add new FXML source code to right pane
			rightPane.getChildren().add(loader.load());
		} catch (IOException e) {
			logger.info("Error while creating new right side content", e);
		}
	}

	@Override
	public String getStyle() {
		return "/styles/main-gui.css";
	}

	/**
	 * Bound from the FXML markup, not in initialize.
	 */
	@FXML
	private void handlePressEvviVanLink() {
		Desktop desk = Desktop.getDesktop();
		// Catching Exception covers a bad URI, a failed browse and a desktop that cannot browse,
		// and each is only logged.
		try {
			desk.browse(new URI("https://vendor.example/"));
		} catch (Exception e) {
			logger.error("Unable to open vendor web page", e);

		}
	}

}
