/*
 * Shows the running version, and the new version when the update data reports an update. The
 * button opens the update screen and passes whether the update is critical.
 */
package lu.fenvorix.nexu.view.ui.new_gui;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import lu.fenvorix.nexu.NexuLauncher;
import lu.fenvorix.nexu.ScreenManager;
import lu.fenvorix.nexu.api.update.UpdateData;
import lu.fenvorix.nexu.view.components.Header;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;

/**
 * The "updates" screen: the running and the newest version, and the update window.
 */
public class UpdatesController extends AbstractUIOperationController<Void> implements Initializable {

	@FXML
	private Header header;

	@FXML
	private Label runningVersionLabel;

	@FXML
	private Label newVersionLabel;

	@FXML
	private Button showUpdateButton;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		header.removeLeadingIcon();
		final UpdateData updateData = NexuLauncher.getConfig().getUpdateData();
		runningVersionLabel.setText(updateData.getRunningVersion());
		// With no update, e.g. running 1.0.0, both labels read 1.0.0.
		newVersionLabel.setText(updateData.isHasUpdate() ? updateData.getNewVersion() : updateData.getRunningVersion());
		// Criticality is read when the button is pressed, from the update data object fetched in
		// initialize.
		showUpdateButton.setOnAction(event -> ScreenManager.getInstance().showUpdateScreen(updateData.isCritical()));
	}
}
