/*
 * Keeps one lazily created instance. It loads the main window from FXML into the primary stage and
 * remembers the operation factory passed with it. Later it uses that factory to open the update or
 * no-update window, depending on the shared UpdateData, so showMainScreen must run before
 * showUpdateScreen. shutdown ends JavaFX and the JVM.
 */
package lu.fenvorix.nexu;

import java.io.IOException;
import java.text.MessageFormat;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import lu.fenvorix.nexu.api.flow.OperationFactory;
import lu.fenvorix.nexu.api.update.UpdateData;
import lu.fenvorix.nexu.flow.StageHelper;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;
import lu.fenvorix.nexu.view.core.NonBlockingUIOperation;

/**
 * Owns the main window and the update windows, and ends the program.
 */
public class ScreenManager {

    private static ScreenManager instance;

    private OperationFactory operationFactory;

    private ScreenManager() {
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized ScreenManager getInstance() {
        if (instance == null) {
            instance = new ScreenManager();
        }
        return instance;
    }

    /**
     * Shows the main window in the primary stage; the factory serves the windows opened later.
     */
    public void showMainScreen(Stage stage, OperationFactory operationFactory) throws IOException {
        // Kept for showUpdateScreen; until this runs, the field is null.
        this.operationFactory = operationFactory;
        final FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/new_gui/main-screen.fxml"),
                StageHelper.getInstance().getBundle());
        final Parent root = loader.load();
        final AbstractUIOperationController<?> controller = loader.getController();
        final Scene scene = new Scene(root);
        // The controller names its own stylesheet, which is resolved as a class-path resource
        // before the scene is shown.
        scene.getStylesheets().add(getClass().getResource(controller.getStyle()).toExternalForm());
        stage.setScene(scene);
        stage.setTitle(NexuLauncher.getConfig().getApplicationName());
        stage.getIcons().add(new Image("/images/NFQES_new.png"));
        stage.show();
    }

    /**
     * Offers the newer version for download, or says that there is none.
     */
    public void showUpdateScreen(Boolean isCritical) {
        final UpdateData updateData = NexuLauncher.getConfig().getUpdateData();
        if (updateData.isHasUpdate()) {
            // The new version fills the first argument of the bundle's "update.title" pattern.
            final String title = MessageFormat.format(StageHelper.getInstance().getBundle().getString("update.title"),
                    updateData.getNewVersion());
            // isCritical and the title are passed as operation parameters.
            operationFactory.getOperation(NonBlockingUIOperation.class, "/fxml/update.fxml", isCritical, title).perform();
        } else {
            operationFactory.getOperation(NonBlockingUIOperation.class, "/fxml/no-update.fxml").perform();
        }
    }

    public void shutdown() {
        // Platform.exit is needed because NexUApp turns implicit exit off; System.exit(0) then
        // ends the JVM whatever threads remain.
        Platform.exit();
        System.exit(0);
    }
}
