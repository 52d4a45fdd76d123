/*
 * A labelled tray menu entry whose action runs as a deferred invocation.
 */
package lu.fenvorix.nexu.api;

import lu.fenvorix.nexu.api.flow.FutureOperationInvocation;

public interface SystrayMenuItem {

    String getLabel();

    FutureOperationInvocation<Void> getFutureOperationInvocation();
}
