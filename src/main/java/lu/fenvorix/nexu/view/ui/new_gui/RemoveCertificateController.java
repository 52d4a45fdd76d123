/*
 * Lists the given certificates and enables Remove only while one is selected. Remove closes the
 * caller's dialog with that certificate as the result; cancel closes it with null.
 */
package lu.fenvorix.nexu.view.ui.new_gui;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Dialog;
import javafx.scene.control.ListView;

import lu.fenvorix.nexu.view.core.AbstractUIOperationController;
import lu.fenvorix.nexu.view.data.CertItem;

/**
 * Asks which certificate to remove; the result is the chosen one, or none on cancel.
 */
public class RemoveCertificateController extends AbstractUIOperationController<Void> {

	@FXML
	private ListView<CertItem> certsListView;

	@FXML
	private Button removeButton;

	@FXML
	private Button cancelButton;

	public void setDialog(Dialog<CertItem> dialog, List<CertItem> presentCerts) {
		certsListView.getItems().setAll(presentCerts);
		// Remove is disabled while nothing is selected, so the result it sets is never null, and
		// null always means cancel.
		removeButton.disableProperty().bind(certsListView.getSelectionModel().selectedItemProperty().isNull());
		removeButton.setOnAction(event -> {
			dialog.setResult(certsListView.getSelectionModel().getSelectedItem());
			dialog.close();
		});
		cancelButton.setOnAction(event -> {
			// Setting null before close tells the caller that no certificate was chosen.
			dialog.setResult(null);
			dialog.close();
		});
		makeDialogDraggable(dialog);
	}
}
