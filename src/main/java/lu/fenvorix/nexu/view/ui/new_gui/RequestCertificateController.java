package lu.fenvorix.nexu.view.ui.new_gui;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import lu.fenvorix.nexu.evidence.CertEvidence;
import lu.fenvorix.nexu.view.components.Header;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for selecting a certain request
 */
public class RequestCertificateController extends AbstractUIOperationController<Void> implements Initializable {

	private static final Logger logger = LoggerFactory.getLogger(RequestCertificateController.class.getName());

	/**
	 * The dialog for this controller
	 */
	private Dialog<CertEvidence> certEvidenceDialog;

	/**
	 * The full, unfiltered list of ready certificate evidence records
	 */
	private ObservableList<CertEvidence> originalCertList = FXCollections.observableArrayList();

	/**
	 * the ok button to continue the certificate creating routine based on the selected request
	 */
	@FXML
	private Button okButton;

	@FXML
	private Header header;

	@FXML
	private Label labelNumRequests;

	@FXML
	private ChoiceBox<CertEvidence> choiceRequest;

	@FXML
	private TextField searchField;


	/**
	 * Associates the Dialog with this controller
	 * @param dialog the certificate evidence dialog
	 * @param readyCerts the list of certificates which are in phase: ready (for creation of an actual certificate)
	 */
	public void setDialog(Dialog<CertEvidence> dialog, List<CertEvidence> readyCerts) {
		this.certEvidenceDialog = dialog;
		// The full list is kept separately from the choice box items, so every filter starts from
		// all ready records.
		originalCertList.setAll(readyCerts);
		this.choiceRequest.getItems().setAll(readyCerts);
		this.choiceRequest.setPrefWidth(300); // Set a wider preferred width
		// An empty list disables OK, so the button cannot return a null selection.
		this.okButton.setDisable(readyCerts.isEmpty());
		if (!readyCerts.isEmpty()) {
			this.choiceRequest.setValue(readyCerts.get(0)); // Default the first option
		}
		// Appends to the label's current text, e.g. "Requests" with 3 records becomes "Requests :
		// 3".
		this.labelNumRequests.setText(this.labelNumRequests.getText() + " : " + readyCerts.size());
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
		this.okButton.setOnAction(event -> handleOk(resources));
		this.choiceRequest.setMaxWidth(Double.MAX_VALUE);

		// Add listener to search field
		searchField.textProperty().addListener((observable, oldValue, newValue) -> {
			filterCerts(newValue);
		});

		logger.info("Dialog opened ...");

	}


	/**
	 * Handles the ok button, thus closing the dialog and setting the selected request as the result
	 * @param resources the language resource bundle
	 */
	private void handleOk(ResourceBundle resources) {
		logger.info("Continue creation...");
		this.certEvidenceDialog.setResult(this.choiceRequest.getValue());
		this.certEvidenceDialog.close();
	}

	/**
	 * Filters the certificates based on the query
	 * @param searchTerm Text by which certificates are filtered
	 */
	private void filterCerts(String searchTerm) {
		// Matching is a case-insensitive substring test on toString(). An empty term matches every
		// record.
		String lowerCaseTerm = searchTerm.toLowerCase();
		ObservableList<CertEvidence> filteredList = FXCollections.observableArrayList();
		for (CertEvidence cert : originalCertList) {
			if (cert.toString().toLowerCase().contains(lowerCaseTerm)) {
				filteredList.add(cert);
			}
		}
		// Replacing the items resets the selection. After each change the first match is selected
		// again, or null when nothing matches.
		choiceRequest.getItems().setAll(filteredList);
		if (!filteredList.isEmpty()) {
			choiceRequest.setValue(filteredList.get(0));
		} else {
			choiceRequest.setValue(null);
		}
		// OK stays disabled while the filter matches nothing, keeping a null result out of
		// handleOk.
		okButton.setDisable(filteredList.isEmpty());
	}

	@Override
	public String getStyle() {
		return "/styles/new-gui.css";

	}
}
