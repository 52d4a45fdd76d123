/*
 * Prepares the process before JavaFX starts. The subclass builds the configuration, a log file in
 * its home folder is attached to the root java.util.logging logger, and the proxy settings are
 * bound to the user preferences. The hook then runs before Application.launch. The configuration
 * and the proxy settings sit in static fields that stay null until launch has set them.
 */
package lu.fenvorix.nexu;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.SimpleFormatter;

import javafx.application.Application;

import lu.fenvorix.nexu.api.AppConfig;

/**
 * Starts the program: reads the configuration, logs into the home folder, runs the platform hook
 * and launches the JavaFX application. The configuration stays reachable from everywhere.
 */
public abstract class NexuLauncher {

    private static AppConfig config;
    private static ProxyConfigurer proxyConfigurer;

    public static AppConfig getConfig() {
        return config;
    }

    public static ProxyConfigurer getProxyConfigurer() {
        return proxyConfigurer;
    }

    public void launch(String[] args) throws IOException {
        // Set first because the log path needs the home folder, and the JavaFX application reads
        // this field through getConfig.
        config = createAppConfig();
        // Opened in append mode, so the log of earlier runs is kept.
        final FileHandler logFile = new FileHandler(
                new File(config.getNexuHome(), "nfqes_desktop_toolkit.log").getAbsolutePath(), true);
        logFile.setFormatter(new SimpleFormatter());
        java.util.logging.Logger.getLogger("").addHandler(logFile);
        proxyConfigurer = new ProxyConfigurer(config, new UserPreferences(config.getApplicationName()));
        beforeLaunch();
        Application.launch(getApplicationClass(), args);
    }

    protected abstract void beforeLaunch();

    protected abstract Class<? extends Application> getApplicationClass();

    protected abstract AppConfig createAppConfig();
}
