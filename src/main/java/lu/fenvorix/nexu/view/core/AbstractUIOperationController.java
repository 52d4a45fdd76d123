package lu.fenvorix.nexu.view.core;

import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

/**
 * Base of the FXML controllers. A controller shown by a UIOperation reports the user's answer to
 * it; a view loaded into the main window has no operation to report to.
 */
public abstract class AbstractUIOperationController<R> {

    private UIOperation<R> uiOperation;

    void setUIOperation(UIOperation<R> uiOperation) {
        this.uiOperation = uiOperation;
    }

    /**
     * Receives the operation's parameters; controllers that take none keep this default.
     */
    public void init(Object... params) {
    }

    protected final void signalEnd(R result) {
        if (uiOperation != null) {
            uiOperation.signalEnd(result);
        }
    }

    protected final void signalUserCancel() {
        if (uiOperation != null) {
            uiOperation.signalUserCancel();
        }
    }

    protected final UIDisplay getDisplay() {
        return uiOperation.getDisplay();
    }

    public String getStyle() {
        return "/styles/new-gui.css";
    }

    /**
     * Undecorated dialogs have no title bar, so they move when their content is dragged.
     */
    protected void makeDialogDraggable(Dialog<?> dialog) {
        final DialogPane pane = dialog.getDialogPane();
        final double[] offset = new double[2];
        pane.setOnMousePressed(event -> {
            final Window window = pane.getScene().getWindow();
            offset[0] = event.getScreenX() - window.getX();
            offset[1] = event.getScreenY() - window.getY();
        });
        pane.setOnMouseDragged(event -> {
            final Window window = pane.getScene().getWindow();
            window.setX(event.getScreenX() - offset[0]);
            window.setY(event.getScreenY() - offset[1]);
        });
    }
}
