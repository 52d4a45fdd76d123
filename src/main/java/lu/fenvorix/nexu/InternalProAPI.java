/*
 * Extends the internal API with an auto-update check that runs on a background daemon thread. An
 * atomic flag lets only one check run at a time, and a second request just shows an info message.
 * When a newer version exists, the thread sets blockTasks, waits for currentTask to end, asks the
 * user to confirm, then downloads and runs the installer.
 */
package lu.fenvorix.nexu;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import lu.fenvorix.nexu.api.AppConfig;
import lu.fenvorix.nexu.api.NexUProAppConfig;
import lu.fenvorix.nexu.api.NexuProAPI;
import lu.fenvorix.nexu.api.flow.BasicOperationStatus;
import lu.fenvorix.nexu.api.flow.OperationFactory;
import lu.fenvorix.nexu.api.flow.OperationResult;
import lu.fenvorix.nexu.flow.FlowRegistry;
import lu.fenvorix.nexu.generic.SCDatabase;
import lu.fenvorix.nexu.view.core.NonBlockingUIOperation;
import lu.fenvorix.nexu.view.core.UIDisplay;
import lu.fenvorix.nexu.view.core.UIOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the protocol Internal API.
 *
 */
public class InternalProAPI extends InternalAPI implements NexuProAPI {
	private final Logger logger = LoggerFactory.getLogger(InternalProAPI.class.getName());
	
	private final IAutoUpdateService autoUpdateService;
	/**
	 * True while a check or update runs. It stays true after downloadAndRunInstaller returns true,
	 * so later checks only show the info message.
	 */
	private final AtomicBoolean updateInProgress;

	public InternalProAPI(UIDisplay display, SCDatabase myDatabase, CardDetector detector, FlowRegistry flowRegistry,
			OperationFactory operationFactory, AppConfig appConfig, IAutoUpdateService autoUpdateService) {
		super(display, myDatabase, detector, flowRegistry, operationFactory, appConfig);
		this.autoUpdateService = autoUpdateService;
		this.updateInProgress = new AtomicBoolean(false);
	}

	@Override
	public void checkForUpdate() {
		if(!this.updateInProgress.compareAndSet(false, true)) {
			// Another update is already in progress
			this.performOperation(NonBlockingUIOperation.class, this.getAppConfig().getFxmlMessage(), "auto.update.info.message", this.getAppConfig().getApplicationName());
			return;
		}
		
		Thread t = new Thread() {
			public void run() {
				boolean downloadFinished = false;
				try {
					if(autoUpdateService.isNewerVersionAvailable()) {
						blockTasks.set(true);
						synchronized (this) {
							// Waits for the running task to end. Its cancellation or failure is
							// ignored, while an interruption becomes a RuntimeException that the
							// generic catch below handles.
							if(currentTask != null) {
								try {
									// Wait for the running task to complete
									currentTask.get();
								} catch (CancellationException e) {
									// Do nothing
								} catch (ExecutionException e) {
									// Do nothing
								} catch (InterruptedException e) {
									throw new RuntimeException(e);
								}
							}
						}
						OperationResult<?> result = performOperation(UIOperation.class, getAppConfig().getFxmlConfirmation(), "auto.update.confirmation", getAppConfig().getApplicationName());
						// Only a SUCCESS status from the confirmation dialog starts the download.
						// Any other answer leaves downloadFinished false, so finally releases both
						// flags.
						if(result.getStatus().equals(BasicOperationStatus.SUCCESS)) {
							downloadFinished = autoUpdateService.downloadAndRunInstaller();
						}
					} else {
						logger.info("No new version available.");
					}
				} catch (IOException e) {
					logger.error("An I/O error occurred during the update process. Message: " + e.getMessage(),e);
					performOperation(NonBlockingUIOperation.class, getAppConfig().getFxmlMessage(), "auto.update.error.message", getAppConfig().getApplicationName());
					throw new RuntimeException(e);
				} catch(Exception e) {
					logger.error("An error occurred during the update process. Message: " + e.getMessage(),e);
					performOperation(NonBlockingUIOperation.class, getAppConfig().getFxmlMessage(), "auto.update.error.message", getAppConfig().getApplicationName());
					throw e;
				} finally {
					if(!downloadFinished) {
						blockTasks.set(false);
						updateInProgress.set(false);
					}
				}
			}
		};
		// The thread is a daemon, so a pending check does not keep the JVM from exiting.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * The cast requires the AppConfig passed to the constructor to be a NexUProAppConfig.
	 */
	@Override
	public NexUProAppConfig getAppConfig() {
		return (NexUProAppConfig) super.getAppConfig();
	}

	
}
