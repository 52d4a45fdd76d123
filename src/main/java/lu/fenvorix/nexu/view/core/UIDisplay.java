/*
 * The view side that UI operations call. It shows operations, either waiting or not, closes the
 * view, opens file choosers and hands out password and message callbacks.
 */
package lu.fenvorix.nexu.view.core;

import eu.europa.esig.dss.token.PasswordInputCallback;

import java.io.File;

import lu.fenvorix.nexu.api.MessageDisplayCallback;

public interface UIDisplay {

	<T> void displayAndWaitUIOperation(UIOperation<T> uiOp);

	PasswordInputCallback getPasswordInputCallback();

	MessageDisplayCallback getMessageDisplayCallback();

	File displayFileChooser(ExtensionFilter... filters);

    void display(NonBlockingUIOperation operation, String style);

    void close(boolean resetState);
}
