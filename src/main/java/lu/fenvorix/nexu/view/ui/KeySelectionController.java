/*
 * Shows the keys handed to init in a list, each labelled by its certificate subject, and
 * preselects the first. OK ends the operation with whichever key is selected at that moment, and
 * cancel signals a user cancel.
 */
package lu.fenvorix.nexu.view.ui;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.KSPrivateKeyEntry;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;

import lu.fenvorix.nexu.flow.StageHelper;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;

/**
 * Lets the user pick a key by its certificate. Parameters: the application name and the keys.
 */
public class KeySelectionController extends AbstractUIOperationController<DSSPrivateKeyEntry> {

    @FXML
    private ListView<DSSPrivateKeyEntry> keys;

    @FXML
    private Button ok;

    @FXML
    private Button cancel;

    @Override
    @SuppressWarnings("unchecked")
    public void init(Object... params) {
        StageHelper.getInstance().setTitle((String) params[0], "key.selection.title");
        keys.setCellFactory(list -> new ListCell<DSSPrivateKeyEntry>() {
            @Override
            protected void updateItem(DSSPrivateKeyEntry key, boolean empty) {
                super.updateItem(key, empty);
                // The ternary binds last, so an empty or null cell shows no text. Otherwise a
                // keystore entry gets its alias and ": " in front, as in "alias1: " followed by
                // the subject, while any other entry type shows the subject alone.
                setText(empty || key == null ? null : (key instanceof KSPrivateKeyEntry ? ((KSPrivateKeyEntry) key).getAlias() + ": " : "")
                        + key.getCertificate().getSubject().getPrettyPrintRFC2253());
            }
        });
        // params[1] must be a List; the unchecked cast does not check the element type.
        keys.getItems().setAll((List<DSSPrivateKeyEntry>) params[1]);
        // With an empty list nothing is selected, so OK then passes null to signalEnd.
        keys.getSelectionModel().selectFirst();
        ok.setOnAction(e -> signalEnd(keys.getSelectionModel().getSelectedItem()));
        cancel.setOnAction(e -> signalUserCancel());
    }
}
