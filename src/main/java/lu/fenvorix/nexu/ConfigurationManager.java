package lu.fenvorix.nexu;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Reads the configuration shipped as /nexu-config.properties. A system property of the same name
 * takes precedence over the file.
 */
public class ConfigurationManager {

	private final Properties properties = new Properties();

	public ConfigurationManager() {
		try (InputStream in = getClass().getResourceAsStream("/nexu-config.properties")) {
			properties.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String getProperty(String key) {
		return System.getProperty(key, properties.getProperty(key));
	}
}
