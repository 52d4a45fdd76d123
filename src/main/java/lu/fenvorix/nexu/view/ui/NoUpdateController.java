/*
 * Controller for a one-button dialog: pressing OK ends the operation with a null result through
 * signalEnd, and nothing else needs setting up.
 */
package lu.fenvorix.nexu.view.ui;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;

import lu.fenvorix.nexu.view.core.AbstractUIOperationController;

public class NoUpdateController extends AbstractUIOperationController<Void> implements Initializable{
    @FXML
    private Button okButton;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        okButton.setOnAction(e -> handleOkButton());
    }

    private void handleOkButton() {
        signalEnd(null);
    }
}
