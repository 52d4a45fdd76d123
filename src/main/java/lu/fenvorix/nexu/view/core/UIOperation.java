/*
 * Runs one FXML screen as an operation. perform loads the FXML on the JavaFX thread, links the
 * controller back to this operation, passes it the parameters and then hands the operation to the
 * display. With StandaloneUIDisplay the caller's thread then waits on a one-shot latch, which
 * signalEnd or signalUserCancel releases after storing the result and hiding the window.
 * callOnFxThread carries out every JavaFX step, running the task at once on the FX thread or
 * queuing it and waiting otherwise.
 */
package lu.fenvorix.nexu.view.core;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

import lu.fenvorix.nexu.NexuException;
import lu.fenvorix.nexu.api.flow.BasicOperationStatus;
import lu.fenvorix.nexu.api.flow.FutureOperationInvocation;
import lu.fenvorix.nexu.api.flow.OperationResult;
import lu.fenvorix.nexu.flow.StageHelper;
import lu.fenvorix.nexu.flow.operation.AbstractCompositeOperation;

/**
 * Shows an FXML screen through the display and returns what its controller reports. The first
 * parameter is the FXML path; the others, one by one or as one array, go to the controller's init.
 * perform waits until the user answers; a NonBlockingUIOperation returns at once.
 */
public class UIOperation<R> extends AbstractCompositeOperation<R> {

    private String fxml;
    private Object[] params;
    private Parent root;
    protected AbstractUIOperationController<R> controller;

    /**
     * Volatile because the FX thread writes it and the caller's thread reads it after the latch
     * opens; it starts as a null result for the case where display returns before any answer.
     */
    private volatile OperationResult<R> result = new OperationResult<>((R) null);
    /**
     * One count, so the first end releases the waiting thread; later ends find the latch already
     * open.
     */
    private final CountDownLatch end = new CountDownLatch(1);

    @Override
    public void setParams(Object... params) {
        // params[0] must be the FXML path; a call with no parameters throws.
        this.fxml = (String) params[0];
        // (fxml, new Object[]{null, name}) gives {null, name}; (fxml, a, b) gives {a, b}; (fxml)
        // alone gives an empty array.
        this.params = params.length == 2 && params[1] instanceof Object[] ? (Object[]) params[1]
                : Arrays.copyOfRange(params, 1, params.length);
    }

    @Override
    public OperationResult<R> perform() {
        callOnFxThread(() -> {
            // The bundle lets the FXML use %key texts.
            final FXMLLoader loader = new FXMLLoader(getClass().getResource(fxml), StageHelper.getInstance().getBundle());
            root = loader.load();
            controller = loader.getController();
            // Linked before init, so the controller can already reach the operation from init.
            controller.setUIOperation(this);
            controller.init(params);
            return null;
        });
        // Runs on the caller's thread after loading; subclasses may override display so that it
        // does not wait.
        display(controller.getStyle());
        // What end stored, or the initial null result if display returned first.
        return result;
    }

    protected void display(String style) {
        getDisplay().displayAndWaitUIOperation(this);
    }

    protected void hide() {
        getDisplay().close(true);
    }

    public boolean isBlockingOtherWindows() {
        return false;
    }

    Parent getRoot() {
        return root;
    }

    void waitEnd() {
        try {
            end.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into a NexuException.
            Thread.currentThread().interrupt();
            throw new NexuException(e);
        }
    }

    void signalEnd(R value) {
        end(new OperationResult<>(value));
    }

    void signalUserCancel() {
        end(new OperationResult<>(BasicOperationStatus.USER_CANCEL));
    }

    private void end(OperationResult<R> operationResult) {
        // The result is written before the latch opens, so the waiting thread reads the new value;
        // the window is hidden before the release.
        result = operationResult;
        hide();
        end.countDown();
    }

    public static FutureOperationInvocation<Void> getFutureOperationInvocation(
            Class<? extends UIOperation> operationClass, String fxml, Object... params) {
        // Builds and performs the operation only when the returned invocation is given an
        // operation factory.
        return operationFactory -> operationFactory.getOperation(operationClass, fxml, params).perform();
    }

    /**
     * Runs the task on the JavaFX thread and waits for its result.
     */
    static <T> T callOnFxThread(Callable<T> task) {
        final FutureTask<T> futureTask = new FutureTask<>(task);
        // Running inline on the FX thread avoids a deadlock: runLater would queue the task behind
        // the very thread that is waiting for it.
        if (Platform.isFxApplicationThread()) {
            futureTask.run();
        } else {
            Platform.runLater(futureTask);
        }
        try {
            return futureTask.get();
        } catch (ExecutionException e) {
            // The task's own exception, not the ExecutionException around it, becomes the
            // NexuException's cause.
            throw new NexuException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new NexuException(e);
        }
    }
}
