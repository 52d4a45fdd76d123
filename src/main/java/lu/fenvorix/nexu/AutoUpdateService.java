/*
 * Asks a configured server for the latest published version and, on request, downloads and
 * launches the matching installer. Both requests go through buildUrl, which appends the current
 * OS, architecture, UI language and, when known, distribution and installation type. They are
 * fetched with HttpDataLoader using the launcher's proxy settings. downloadAndRunInstaller shows a
 * progress UI sharing a stop flag that the download loop polls, then writes the installer to a
 * temp file. It then registers a shutdown hook that runs the OS-specific install command and exits
 * the JVM, so the installer starts only as the application shuts down.
 */
package lu.fenvorix.nexu;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import lu.fenvorix.nexu.api.Arch;
import lu.fenvorix.nexu.api.Distribution;
import lu.fenvorix.nexu.api.EnvironmentInfo;
import lu.fenvorix.nexu.api.InstallationType;
import lu.fenvorix.nexu.api.NexUProAppConfig;
import lu.fenvorix.nexu.api.OS;
import lu.fenvorix.nexu.api.flow.OperationFactory;
import lu.fenvorix.nexu.generic.HttpDataLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoUpdateService implements IAutoUpdateService {

    private static final Logger logger = LoggerFactory.getLogger(AutoUpdateService.class.getName());

    private final NexUProAppConfig nexuProAppConfig;
    private final OperationFactory operationFactory;

    public AutoUpdateService(OperationFactory operationFactory, NexUProAppConfig nexuProAppConfig) {
        this.operationFactory = operationFactory;
        this.nexuProAppConfig = nexuProAppConfig;
    }

    @Override
    public boolean isNewerVersionAvailable() throws IOException {
        final EnvironmentInfo environmentInfo = EnvironmentInfo.buildFromSystemProperties(System.getProperties());
        return isVersionNewer(getLastAvailableVersion(environmentInfo.getOs(), environmentInfo.getArch(), environmentInfo.getDistribution(), environmentInfo.getInstallationType()));
    }

    /**
     * Compares dot-separated numeric parts from left to right, treating a missing part as zero.
     * For example, "1.2" against "1.2.0" is equal and gives false, while "1.3" against "1.2.9"
     * gives true at the second part. A non-numeric part throws NumberFormatException.
     */
    private boolean isVersionNewer(String lastVersion) {
        final String[] lastVersionParts = lastVersion.split("\\.");
        final String[] currentVersionParts = nexuProAppConfig.getApplicationVersion().split("\\.");

        for (int i = 0; i < lastVersionParts.length || i < currentVersionParts.length; i++) {
            if (i < lastVersionParts.length && i < currentVersionParts.length) {
                if (Integer.parseInt(lastVersionParts[i]) < Integer.parseInt(currentVersionParts[i])) {
                    return false;
                } else if (Integer.parseInt(lastVersionParts[i]) > Integer.parseInt(currentVersionParts[i])) {
                    return true;
                }
            } else if (i < lastVersionParts.length) {
                if (Integer.parseInt(lastVersionParts[i]) != 0) {
                    return true;
                }
            } else if (Integer.parseInt(currentVersionParts[i]) != 0) {
                return false;
            }
        }

        // All parts are equal after zero padding, so the server version is not newer.
        return false;
    }

    /**
     * Enums are added by their toString, the architecture by its auto-update value, and the
     * language from the JVM default locale. A result looks like
     * "base?os=X&architecture=Y&language=en".
     */
    private String buildUrl(String baseUrl, OS os, Arch arch, Distribution distribution, InstallationType installationType) {
        String url = baseUrl
                + "?os=" + os
                + "&architecture=" + arch.getAutoUpdateValue()
                + "&language=" + Locale.getDefault().getLanguage();

        // Optional parameters are left out entirely when unknown rather than being sent empty.
        if (distribution != null) {
            url+= "&distribution=" + distribution;
        }

        if (installationType != null) {
            url+= "&installationType=" + installationType;
        }

        return url;
    }

    private String getLastAvailableVersion(OS os, Arch arch, Distribution distribution, InstallationType installationType) throws IOException {
        final String url = buildUrl(nexuProAppConfig.getAutoUpdateCheckLastVersionUrl(), os, arch, distribution, installationType);

        final String result = new HttpDataLoader(NexuProLauncher.getProxyConfigurer()).getUrlAsString(url);

        // The response must be a JSON object with a "version" field. If that field is missing, get
        // returns null and getAsString throws NullPointerException.
        final JsonObject jsonObject = new JsonParser().parse(result).getAsJsonObject();
        return jsonObject.get("version").getAsString();
    }

    @Override
    public boolean downloadAndRunInstaller() throws IOException {
        // The flag is handed to the progress UI together with the message key and application
        // name; the download loop stops once the flag becomes true.
        final AtomicBoolean stopDownload = new AtomicBoolean(false);
        final DownloadProgressUIOperation operation = operationFactory.getOperation(
                DownloadProgressUIOperation.class,
                nexuProAppConfig.getFxmlAutoUpdateDownload(),
                new Object[]{ "auto.update.download", stopDownload, nexuProAppConfig.getApplicationName() });
        // The progress UI is shown before the environment is read or the file is created, which is
        // why the failure path below must hide it.
        operation.perform();

        File targetInstallerFile = null;
        final EnvironmentInfo envInfo;
        try {
            envInfo = EnvironmentInfo.buildFromSystemProperties(System.getProperties());

            // Create temp file.
            targetInstallerFile = File.createTempFile(nexuProAppConfig.getApplicationName(), envInfo.getOs().getInstallerExtension());

            // False here means the download was stopped, so the partial file is removed.
            if(!downloadInstaller(envInfo.getOs(), envInfo.getArch(), envInfo.getDistribution(), envInfo.getInstallationType(), targetInstallerFile, operation, stopDownload)) {
                targetInstallerFile.delete();
                return false;
            }
        } catch (Exception e) {
            // Delete temp file on failure.
            if (targetInstallerFile != null) {
                targetInstallerFile.delete();
            }
            // After hiding the UI, the caught exception is rethrown. Java's precise rethrow lets a
            // catch of Exception still fit the IOException-only throws clause.
            operation.hide();

            throw e;
        }

        // The installer is launched from a shutdown hook so that it runs while the JVM exits after
        // System.exit(0). The temp file is kept so the hook can use it.
        Runtime.getRuntime().addShutdownHook(new RunInstaller(targetInstallerFile, envInfo.getOs().getRunInstallerCommand()));

        System.exit(0);
        // System.exit does not return normally, so in practice this line is not reached.
        return true;
    }

    /**
     * Returns true only if the stream was read to its end without the stop flag being set.
     */
    private boolean downloadInstaller(OS os, Arch arch, Distribution distribution, InstallationType installationType, File targetInstallerFile, DownloadProgressUIOperation operation, AtomicBoolean stopDownload) throws IOException {
        // Download the file & show progress bar
        final String url = buildUrl(nexuProAppConfig.getAutoUpdateDownloadUrl(), os, arch, distribution, installationType);
        final HttpDataLoader.HttpEntity entity = new HttpDataLoader(NexuProLauncher.getProxyConfigurer()).getUrlAsHttpEntity(url);
        try(final InputStream in = entity.getContent()){
            try (FileOutputStream fileOutputStream = new FileOutputStream(targetInstallerFile)) {
                long contentLength = entity.getContentLength();
                byte[] dataBuffer = new byte[4096];
                int bytesRead;
                int totalBytesRead = 0;
                // The flag is checked after each read, so a stop discards the chunk just read,
                // which is at most 4096 bytes.
                while (((bytesRead = in.read(dataBuffer, 0, 4096)) != -1) && !stopDownload.get()) {
                    fileOutputStream.write(dataBuffer, 0, bytesRead);
                    totalBytesRead += bytesRead;
                    // Progress is a fraction of the reported content length: 8192 of 16384 bytes
                    // gives 0.5.
                    final double progress = (double) totalBytesRead / contentLength;
                    operation.updateProgressBar(progress);
                }
            }
        }

        // The flag is checked again after the streams close, so a stop set at any moment, even
        // after the last chunk, reports the download as cancelled.
        return !stopDownload.get();
    }

    /**
     * Shutdown-hook thread that starts the OS install command with the installer's absolute path
     * as the last argument and reports the outcome in the log.
     */
    private static class RunInstaller extends Thread {

        private final File targetInstallerFile;
        private final String[] runInstallerCommand;

        public RunInstaller(File targetInstallerFile, String[] runInstallerCommand) {
            this.targetInstallerFile = targetInstallerFile;
            this.runInstallerCommand = runInstallerCommand;
        }

        @Override
        public void run() {
            try {
                // The copy has one extra slot for the path, so a two-element command becomes three
                // elements.
                final String[] command = Arrays.copyOf(runInstallerCommand, runInstallerCommand.length + 1);
                command[runInstallerCommand.length] = targetInstallerFile.getAbsolutePath();
                logger.info("Executing command: " + String.join(" ", command));

                final Process exec = Runtime.getRuntime().exec(command);

                try {
                    // exitValue throws IllegalThreadStateException while the process still runs,
                    // which is the expected case. Only an installer that has already finished gets
                    // its exit code and output logged.
                    final int exitCode = exec.exitValue();

                    // Command terminated before program exit, log errors.
                    logger.error("Execution of the command returned: " + exitCode);

                    // Lines from stderr are joined without separators before logging, and stdout
                    // below is handled the same way.
                    try (final InputStream is = exec.getErrorStream();
                         final InputStreamReader isReader = new InputStreamReader(is);
                         final BufferedReader reader = new BufferedReader(isReader)) {
                        final StringBuilder sb = new StringBuilder();
                        String errorMessage;
                        while ((errorMessage = reader.readLine()) != null) {
                            sb.append(errorMessage);
                        }

                        logger.error("Stderr: " + sb);
                    }

                    try (final InputStream is = exec.getInputStream();
                         final InputStreamReader isReader = new InputStreamReader(is);
                         final BufferedReader reader = new BufferedReader(isReader)) {
                        final StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }

                        logger.error("Stdout: " + sb);
                    }
                } catch (IllegalThreadStateException e) {
                    // This is the normal outcome: the installer keeps running while the JVM exits.
                    logger.info("Command is still running...");
                }
            } catch (IOException e) {
                // A failure to start the command is only logged, because by this point the
                // application is already shutting down.
                logger.warn("IOException occured when trying to run the installer " + targetInstallerFile.getAbsolutePath() + " with the command " + String.join(" ", runInstallerCommand) + ": " + e.getMessage(), e);
            }
        }
    }
}
