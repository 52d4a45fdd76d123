/*
 * Fills a grid with one row per label/value pair and makes the close button end the caller's
 * dialog. The dialog's result is CLOSE.
 */
package lu.fenvorix.nexu.view.ui.new_gui;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.util.Pair;

import lu.fenvorix.nexu.view.core.AbstractUIOperationController;

/**
 * Shows label and value rows of a certificate until closed.
 */
public class DetailsCertificateController extends AbstractUIOperationController<Void> {

	@FXML
	private GridPane detailsGridPane;

	@FXML
	private Button closeButton;

	public void setDialog(Dialog<ButtonType> dialog, List<Pair<String, String>> info) {
		for (int row = 0; row < info.size(); row++) {
			// The row index is the list position, so pair 0 goes to grid row 0, with its key in
			// column 0 and its value in column 1.
			detailsGridPane.addRow(row, new Label(info.get(row).getKey()), new Label(info.get(row).getValue()));
		}
		closeButton.setOnAction(event -> {
			// The result is set before close, so the dialog reports CLOSE rather than no result.
			dialog.setResult(ButtonType.CLOSE);
			dialog.close();
		});
		makeDialogDraggable(dialog);
	}
}
