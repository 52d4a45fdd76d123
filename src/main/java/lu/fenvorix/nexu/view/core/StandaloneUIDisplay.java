/*
 * Implements UIDisplay with separate JavaFX stages. Each shown operation replaces the current
 * stage, which is kept in one field so that close and the file chooser can reach it. All stage
 * work goes through UIOperation.callOnFxThread, so a caller on any thread waits until the JavaFX
 * thread has done it. The PIN and message callbacks build password and message operations through
 * the operation factory, which must be set before either callback runs.
 */
package lu.fenvorix.nexu.view.core;

import eu.europa.esig.dss.token.PasswordInputCallback;

import java.io.File;

import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lu.fenvorix.nexu.NexuException;
import lu.fenvorix.nexu.NexuLauncher;
import lu.fenvorix.nexu.api.MessageDisplayCallback;
import lu.fenvorix.nexu.api.flow.BasicOperationStatus;
import lu.fenvorix.nexu.api.flow.OperationFactory;
import lu.fenvorix.nexu.api.flow.OperationResult;
import lu.fenvorix.nexu.flow.StageHelper;

/**
 * Shows each UI operation in a window of its own; one dialog window is open at a time.
 */
public class StandaloneUIDisplay implements UIDisplay {

    /**
     * Set after construction; the callbacks read it only when they run, not when they are created.
     */
    private OperationFactory operationFactory;

    /**
     * The open window, or null after close; show hides the previous window before replacing it.
     */
    private Stage stage;

    public void setOperationFactory(OperationFactory operationFactory) {
        this.operationFactory = operationFactory;
    }

    @Override
    public <T> void displayAndWaitUIOperation(UIOperation<T> uiOp) {
        show(uiOp, uiOp.controller.getStyle());
        // show returns once the window is on screen; waitEnd then blocks until the controller
        // signals an end or a cancel, and the operation's end also hides the window.
        uiOp.waitEnd();
    }

    @Override
    public void display(NonBlockingUIOperation operation, String style) {
        // Shows the window and returns without waiting for an answer.
        show(operation, style);
    }

    private void show(UIOperation<?> operation, String style) {
        UIOperation.callOnFxThread(() -> {
            if (stage != null) {
                stage.hide();
            }
            final Stage newStage = new Stage();
            // The root was loaded by the operation's perform before this runs.
            final Scene scene = new Scene(operation.getRoot());
            scene.getStylesheets().add(getClass().getResource(style).toExternalForm());
            newStage.setScene(scene);
            // A title set through StageHelper wins; with none, the configured application name is
            // used.
            newStage.setTitle(StageHelper.getInstance().getTitle() != null ? StageHelper.getInstance().getTitle()
                    : NexuLauncher.getConfig().getApplicationName());
            newStage.getIcons().add(new Image("/images/NFQES_new.png"));
            // Application-modal only when the operation asks for it; the base UIOperation answers
            // false.
            if (operation.isBlockingOtherWindows()) {
                newStage.initModality(Modality.APPLICATION_MODAL);
            }
            // Closing the window is a cancel.
            newStage.setOnCloseRequest(event -> operation.signalUserCancel());
            newStage.setAlwaysOnTop(true);
            newStage.show();
            stage = newStage;
            return null;
        });
    }

    /**
     * resetState also drops the title that a controller set for the window.
     */
    @Override
    public void close(boolean resetState) {
        UIOperation.callOnFxThread(() -> {
            if (stage != null) {
                stage.hide();
                // Cleared so that a later show has nothing to hide and the file chooser opens
                // without an owner.
                stage = null;
            }
            if (resetState) {
                StageHelper.getInstance().resetTitle();
            }
            return null;
        });
    }

    /**
     * Asks the PIN in the password dialog; a cancel fails the token operation.
     */
    @Override
    public PasswordInputCallback getPasswordInputCallback() {
        return () -> {
            @SuppressWarnings("unchecked")
            final OperationResult<char[]> result = operationFactory.getOperation(UIOperation.class, "/fxml/password-input.fxml",
                    new Object[] { null, NexuLauncher.getConfig().getApplicationName() }).perform();
            // Any status other than SUCCESS, such as USER_CANCEL after the window is closed,
            // becomes a NexuException thrown out of the token's PIN request.
            if (!BasicOperationStatus.SUCCESS.equals(result.getStatus())) {
                throw new NexuException("PIN entry cancelled");
            }
            // The PIN as the char array the dialog's controller reported.
            return result.getResult();
        };
    }

    /**
     * Shows each message in the message dialog, its text from the bundle key "message." + name.
     */
    @Override
    public MessageDisplayCallback getMessageDisplayCallback() {
        return new MessageDisplayCallback() {
            @Override
            public void display(Message message) {
                // PIN_LOCKED, for example, shows the bundle text under "message.PIN_LOCKED".
                operationFactory.getOperation(NonBlockingUIOperation.class, "/fxml/message.fxml",
                        new Object[] { "message." + message.name(), NexuLauncher.getConfig().getApplicationName() }).perform();
            }

            @Override
            public void dispose() {
                // Closes the current window but keeps any title a controller set, since resetState
                // is false.
                close(false);
            }
        };
    }

    @Override
    public File displayFileChooser(ExtensionFilter... filters) {
        return UIOperation.callOnFxThread(() -> {
            final FileChooser fileChooser = new FileChooser();
            // Each filter becomes a JavaFX filter, in the given order; with no filters the chooser
            // lists all files.
            for (ExtensionFilter filter : filters) {
                fileChooser.getExtensionFilters().add(
                        new FileChooser.ExtensionFilter(filter.getDescription(), filter.getExtensions()));
            }
            // The dialog is owned by the current stage when one is open, and returns the chosen
            // file, or null when the user cancels.
            return fileChooser.showOpenDialog(stage);
        });
    }
}
