/*
 * An operation with no result that shows through the display's non-waiting call and hides with
 * close(false).
 */
package lu.fenvorix.nexu.view.core;

public class NonBlockingUIOperation extends UIOperation<Void> {

    @Override
    protected void display(String style) {
        getDisplay().display(this, style);
    }

    @Override
    protected void hide() {
        getDisplay().close(false);
    }
}
