/*
 * Prepares the home screen's header once the FXML is loaded by removing its leading icon; this
 * controller holds no other logic.
 */
package lu.fenvorix.nexu.view.ui.new_gui;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;

import lu.fenvorix.nexu.view.components.Header;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;

/**
 * The "home" screen.
 */
public class HomeController extends AbstractUIOperationController<Void> implements Initializable {

	@FXML
	private Header header;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		header.removeLeadingIcon();
	}
}
