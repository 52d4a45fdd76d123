/*
 * Streams a URL to a file in 8 KB chunks. After each chunk it posts the fraction of the expected
 * length to a JavaFX property, and it posts 1 when the stream ends. IOExceptions are logged rather
 * than thrown, and the method returns nothing either way.
 */
package lu.fenvorix.nexu.web;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileDownloader {

    private static final Logger logger = LoggerFactory.getLogger(FileDownloader.class.getName());

    /**
     * Downloads the URL into the file, creating its folder, and moves the progress from 0 to 1 on
     * the JavaFX thread. Failures are logged, leaving whatever was written.
     */
    public void downloadFileFromUrlAndUpdateProgress(String url, String targetPath, DoubleProperty progress) {
        try {
            new File(targetPath).getParentFile().mkdirs();
            final URLConnection connection = new URL(url).openConnection();
            // getContentLengthLong returns -1 when the length is unknown; each update then posts
            // -1 instead of a fraction.
            final long length = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(targetPath)) {
                final byte[] buffer = new byte[8192];
                long total = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    total += read;
                    // A fresh final value per chunk lets the lambda capture it; for example, 16384
                    // of 65536 bytes gives 0.25.
                    final double value = length > 0 ? (double) total / length : -1;
                    // Updates are queued, not awaited, so the property can lag behind the bytes
                    // written.
                    Platform.runLater(() -> progress.set(value));
                }
            }
            // Queued after every chunk update, so 1 arrives last. It is not posted when an
            // IOException skips here.
            Platform.runLater(() -> progress.set(1));
            logger.info("Downloaded " + url + " to " + targetPath);
        } catch (IOException e) {
            logger.error("Download of " + url + " failed", e);
        }
    }
}
