/*
 * Counts down to an automatic logout and then logs out through whichever card controllers have
 * been registered. One shared instance holds the controllers. startTimer schedules a one-second
 * tick on a java.util.Timer thread, which updates the label through Platform.runLater. When the
 * count drops below zero, the tick calls stopTimer on the JavaFX thread. Calling resetCountDown
 * while the timer runs restarts the fifteen minutes without creating a new Timer.
 */
package lu.fenvorix.nexu.login;

import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.scene.control.Label;

import lu.fenvorix.nexu.flow.card.CardApi;
import lu.fenvorix.nexu.view.components.UserIdentity;
import lu.fenvorix.nexu.view.ui.new_gui.SmartCardSetupController;
import lu.fenvorix.nexu.view.ui.new_gui.VirtualSmartCardController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogoutCountDownTimer {

    private static final Logger logger = LoggerFactory.getLogger(LogoutCountDownTimer.class.getName());

    private static LogoutCountDownTimer instance = null;

    private VirtualSmartCardController virtualSmartCardController;
    /* Smart Cards */
    private SmartCardSetupController smartCardSetupController;

    /* Contains information about which interface, either Tokens or Smart cards were used. */
    private Object lastController;

    /* Time until automatic logout in seconds */
    private static int timeLeftInSeconds;

    /* States whether the timer has started or not */
    private boolean isRunning = false;

    /**
     * The timer and the count are static, and the running task rereads timeLeftInSeconds on every
     * tick, which is how resetCountDown extends a session already in progress.
     */
    private static Timer timer;

    private Label timeLeftLabel;

    private UserIdentity userIdentity;

    /* Singleton */
    private LogoutCountDownTimer() {}

    public static LogoutCountDownTimer getInstance() {
        if (instance == null) instance = new LogoutCountDownTimer();
        return instance;
    }

    // Main method to start the timer
    public void startTimer(final ResourceBundle resources, final Label timeLeftLabel, UserIdentity userIdentityPanel) {
        /* Initialize the timer values */
        resetCountDown();

        this.timeLeftLabel = timeLeftLabel;
        this.userIdentity = userIdentityPanel;
        /* If another timer hasn't started, otherwise do not create a new timer but use the current ongoing */
        if (!isRunning) {
            timer = new Timer();
            isRunning = true;

            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    isRunning = true;
                    // The minutes and seconds are taken before the decrement, so the first tick,
                    // which runs at once, shows 15:00. When the count reaches 0 the tick shows
                    // 00:00, the count becomes -1 and the stop is queued, after 901 ticks in all.
                    int minutesLeft = timeLeftInSeconds / 60;
                    int secondsLeft = timeLeftInSeconds % 60;
                    Platform.runLater(() -> {
                        LogoutCountDownTimer.this.timeLeftLabel.setText(String.format("%02d:%02d", minutesLeft, secondsLeft));
                    });
                    timeLeftInSeconds--;

                    if (timeLeftInSeconds < 0) {
                        // The stop is handed to the JavaFX thread because it updates controls and
                        // calls the controllers' logout handlers.
                        Platform.runLater(() -> stopTimer(resources, false));
                    }
                }
            }, 0, 1000);
        }
    }

    public static void resetCountDown() {
        // 15 minutes in seconds
        timeLeftInSeconds = 900;
        logger.info("Logout timer restarted");
    }

    public void stopTimer(final ResourceBundle resources, final boolean isExitingApp) {
        if (timer != null) {
            timer.cancel();
            // Clearing isRunning lets a later startTimer create a fresh Timer, since a cancelled
            // java.util.Timer cannot schedule new tasks.
            timeLeftInSeconds = 0;
            isRunning = false;
            Platform.runLater(() -> {
                timeLeftLabel.setText(String.format("%02d:%02d", LogoutCountDownTimer.timeLeftInSeconds, LogoutCountDownTimer.timeLeftInSeconds));
            });

            /* If a token controller was used */
            if (virtualSmartCardController != null) {
                userIdentity.setVisible(false);
                SmartCardSetupController.resetToggleCaCerts();
                CardApi.resetPinCodes();
                virtualSmartCardController.handleLogoutButtonPress(resources, isExitingApp);
            }

            /* If a smart card controller was used */
            if (smartCardSetupController != null) {
                userIdentity.setVisible(false);
                SmartCardSetupController.resetToggleCaCerts();
                CardApi.resetPinCodes();
                smartCardSetupController.handleLogoutButtonPress(resources, isExitingApp);
            }

            logger.info("Timer canceled");
        }
    }

    public void setVirtualSmartCardController(final VirtualSmartCardController newVirtualSmartCardController) {
        virtualSmartCardController = newVirtualSmartCardController;
        // lastController records whichever setter was called most recently; neither setter clears
        // the other controller field.
        lastController = newVirtualSmartCardController;
    }

    public VirtualSmartCardController getVirtualSmartCardController() {
        return virtualSmartCardController;
    }

    public void setSmartCardSetupController(final SmartCardSetupController newSmartCardSetupController) {
        smartCardSetupController = newSmartCardSetupController;
        lastController = newSmartCardSetupController;
    }

    public SmartCardSetupController getSmartCardSetupController() {
        return smartCardSetupController;
    }

    public Object getLastController() { return lastController; }
}
