/*
 * Fills the title, header and message labels and builds one button per ButtonType, in list order.
 * Pressing a button sets its type as the caller's dialog result and closes the dialog. An empty
 * list leaves the dialog with no buttons.
 */
package lu.fenvorix.nexu.view.ui.new_gui;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import lu.fenvorix.nexu.view.core.AbstractUIOperationController;

/**
 * A message dialog; the button pressed is its result.
 */
public class InfoDialogController extends AbstractUIOperationController<Void> {

	@FXML
	private Label titleLabel;

	@FXML
	private Label headerLabel;

	@FXML
	private Label messageLabel;

	@FXML
	private HBox buttonsHBox;

	public void setDialog(Dialog<ButtonType> dialog, String title, String header, String message, List<ButtonType> buttons) {
		titleLabel.setText(title);
		headerLabel.setText(header);
		messageLabel.setText(message);
		for (ButtonType buttonType : buttons) {
			// Only the type's text is taken over for the button.
			final Button button = new Button(buttonType.getText());
			button.setOnAction(event -> {
				// Each handler captures the buttonType of its own loop pass, so each button
				// reports its own type.
				dialog.setResult(buttonType);
				dialog.close();
			});
			buttonsHBox.getChildren().add(button);
		}
		makeDialogDraggable(dialog);
	}
}
