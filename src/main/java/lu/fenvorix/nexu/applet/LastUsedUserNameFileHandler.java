/*
 * Stores and reads one user name as UTF-8 text in last-user-name.txt under the configured home
 * folder. Both directions log I/O failures as warnings instead of throwing them.
 */
package lu.fenvorix.nexu.applet;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import lu.fenvorix.nexu.NexuLauncher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remembers the last user name that logged in, in the home folder.
 */
public final class LastUsedUserNameFileHandler {

	private static final Logger logger = LoggerFactory.getLogger(LastUsedUserNameFileHandler.class);

	private LastUsedUserNameFileHandler() {
	}

	private static File getFile() {
		return new File(NexuLauncher.getConfig().getNexuHome(), "last-user-name.txt");
	}

	/**
	 * "" when no name is remembered.
	 */
	public static String getLastUsedUserName() {
		try {
			// Surrounding whitespace, including a trailing newline, is trimmed, and an absent file
			// gives "" without any read.
			return getFile().exists() ? Files.readString(getFile().toPath(), StandardCharsets.UTF_8).trim() : "";
		} catch (IOException e) {
			logger.warn("Unable to read the last user name", e);
			return "";
		}
	}

	public static void saveUserNameToFile(String userName) {
		try {
			// Replaces the whole file, and the name is written untrimmed.
			Files.writeString(getFile().toPath(), userName, StandardCharsets.UTF_8);
		} catch (IOException e) {
			logger.warn("Unable to save the last user name", e);
		}
	}
}
