package lu.fenvorix.nexu.view.ui;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import lu.fenvorix.nexu.flow.StageHelper;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;

/**
 * A message, or with a cancel button a question: OK ends with success, cancel as cancelled.
 * Parameters: the message key, where {0} is the application name, and the application name.
 */
public class MessageController extends AbstractUIOperationController<Void> {

    @FXML
    private Label message;

    @FXML
    private Button ok;

    @FXML
    private Button cancel;

    @Override
    public void init(Object... params) {
        final ResourceBundle bundle = StageHelper.getInstance().getBundle();
        message.setText(MessageFormat.format(bundle.getString((String) params[0]), params[1]));
        ok.setOnAction(e -> signalEnd(null));
        if (cancel != null) {
            cancel.setOnAction(e -> signalUserCancel());
        }
    }
}
