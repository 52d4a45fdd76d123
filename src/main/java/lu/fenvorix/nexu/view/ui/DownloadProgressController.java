package lu.fenvorix.nexu.view.ui;

import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

import lu.fenvorix.nexu.flow.StageHelper;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;

/**
 * Progress of the auto-update download. Cancel asks the download to stop.
 */
public class DownloadProgressController extends AbstractUIOperationController<Void> {

	@FXML
	private Label message;

	@FXML
	private ProgressBar progressBar;

	@FXML
	private Button cancel;

	/**
	 * Parameters: the message key, the AtomicBoolean that stops the download, the application name.
	 */
	@Override
	public void init(Object... params) {
		message.setText(MessageFormat.format(StageHelper.getInstance().getBundle().getString((String) params[0]), params[2]));
		final AtomicBoolean stopDownload = (AtomicBoolean) params[1];
		cancel.setOnAction(e -> {
			stopDownload.set(true);
			signalUserCancel();
		});
	}

	public void updateProgressBar(double progress) {
		Platform.runLater(() -> progressBar.setProgress(progress));
	}
}
