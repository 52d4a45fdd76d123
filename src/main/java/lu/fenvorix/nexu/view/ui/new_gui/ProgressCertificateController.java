package lu.fenvorix.nexu.view.ui.new_gui;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tooltip;

import lu.fenvorix.nexu.view.components.Header;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller is responsible for displaying the certificate requesting's progress
 */
public class ProgressCertificateController extends AbstractUIOperationController<Void> implements Initializable {

	private static final Logger logger = LoggerFactory.getLogger(ProgressCertificateController.class.getName());

	/**
	 * The dialog for this controller
	 */
	private Dialog<ButtonType> createCertificateProgressDialog;

	/**
	 * The ok button which closes the dialog
	 */
	@FXML
	private Button okButton;

	@FXML
	private Header header;

	/**
	 * Text reporting the creation sub-step
	 */
	@FXML
	private Label labelProgressText;

	/**
	 * The progressbar reporting the progress of request call
	 */
	@FXML
	private ProgressBar progressBar;

	@FXML
	private Label labelProgressError;


	/**
	 * Associates the Dialog with this controller
	 * @param dialog the Dialog
	 */
	public void setDialog(Dialog<ButtonType> dialog) {
		// Must be called after FXML loading because it touches injected controls. The OK button
		// and header stay disabled until setProgress reports done, so the dialog cannot be closed
		// through them before then.
		this.createCertificateProgressDialog = dialog;
		this.labelProgressError.setVisible(false);
		this.okButton.setDisable(true);  // Initially disable the button until the operation is complete
		this.header.setDisable(true);  // Initially disable the header until the operation is complete
		makeDialogDraggable(dialog);
	}

	/**
	 * Initializes the controller class. This method is automatically called
	 * after the fxml file has been loaded.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {

		// Disable minimize button for this dialog
		header.setMinimizeButtonVisible(false);
		header.setClearUserData(false);
		this.okButton.setMaxWidth(Double.MAX_VALUE);
		this.labelProgressText.setPrefWidth(390);
		this.progressBar.setPrefWidth(390);
		this.labelProgressError.setPrefWidth(390);
		this.labelProgressError.setStyle("-fx-text-fill: red;"); // Change text color to red

		this.okButton.setOnAction(event -> handleOk(resources));

		logger.info("Dialog opened ...");

	}

	/**
	 * Sets the progress for certificate creation
	 * @param value progressbar level
	 * @param message text containing sub-steps of the creation
	 * @param errorMessage in the case of an error during creation
	 * @param done true when the creation is complete
	 */
	public void setProgress(Double value, String message, String errorMessage, boolean done) {
		// May be called from a worker thread, because all UI changes are posted to the FX thread.
		Platform.runLater(() -> {
			// A null value leaves the bar at its previous level. The message always replaces the
			// previous text.
			if (value != null) {
				this.progressBar.setProgress(value);
			}
			this.labelProgressText.setText(message);
			// A null error leaves any earlier error displayed. Once shown, the error label is
			// never hidden again by this method.
			if (errorMessage != null) {
				this.labelProgressError.setText(errorMessage);
				// Example: "Error: code: 42" becomes "Error:\n code:\n 42" in the tooltip.
				this.labelProgressError.setTooltip(new Tooltip(errorMessage.replaceAll(":", ":\n"))); // Line break after each colon
				this.labelProgressError.setVisible(true);
			}
			// The done flag only ever enables the controls; passing false later does not disable
			// them.
			if (done) {
				this.okButton.setDisable(false);
				this.header.setDisable(false);
			}
		});
	}

	/**
	 * Handles the ok button, thus closing the dialog
	 * @param resources the language resource bundle
	 */
	private void handleOk(ResourceBundle resources) {
		logger.info("Close ...");
		this.createCertificateProgressDialog.setResult(ButtonType.CLOSE);
		this.createCertificateProgressDialog.close();
	}

	@Override
	public String getStyle() {
		return "/styles/new-gui.css";
	}
}
