/*
 * Merges the detected cards and the listed products into one list without duplicates and
 * preselects the first entry. OK ends the operation with the selected product and stays disabled
 * while nothing is selected; cancel signals a user cancel.
 */
package lu.fenvorix.nexu.view.ui;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;

import lu.fenvorix.nexu.api.Product;
import lu.fenvorix.nexu.flow.StageHelper;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;

/**
 * Lets the user pick the product to work with. Parameters: the application name, the detected
 * cards, the products and the API.
 */
public class ProductSelectionController extends AbstractUIOperationController<Product> {

    @FXML
    private ListView<Product> products;

    @FXML
    private Button ok;

    @FXML
    private Button cancel;

    @Override
    @SuppressWarnings("unchecked")
    public void init(Object... params) {
        StageHelper.getInstance().setTitle((String) params[0], "product.selection.title");
        // The LinkedHashSet keeps the detected cards first, in their order, then adds each product
        // not already present by equals. For example, detected [A] and products [B, A] give [A,
        // B].
        final Set<Product> choices = new LinkedHashSet<>((List<Product>) params[1]);
        choices.addAll((List<Product>) params[2]);
        products.getItems().setAll(choices);
        products.getSelectionModel().selectFirst();
        // Because of this binding, an empty list leaves OK disabled, so OK never passes null to
        // signalEnd.
        ok.disableProperty().bind(products.getSelectionModel().selectedItemProperty().isNull());
        ok.setOnAction(e -> signalEnd(products.getSelectionModel().getSelectedItem()));
        cancel.setOnAction(e -> signalUserCancel());
    }
}
