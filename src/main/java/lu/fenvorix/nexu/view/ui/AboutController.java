/*
 * Controller for a dialog whose OK button ends the operation with a null result. init fills the
 * version label from the second parameter, so callers must pass at least two.
 */
package lu.fenvorix.nexu.view.ui;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import lu.fenvorix.nexu.view.core.AbstractUIOperationController;

public class AboutController extends AbstractUIOperationController<Void> implements Initializable {

	@FXML
	private Button ok;

	@FXML
	private Label applicationVersion;

	@FXML
	private Label dbVersion;

	@FXML
	private Label dbFile;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		ok.setOnAction(e -> signalEnd(null));
	}

	@Override
	public void init(Object... params) {
		// params[0] is ignored here, and params[1] must be a String or the cast throws.
		applicationVersion.setText((String)params[1]);
	}
}
