/*
 * Reads every setting once from ConfigurationManager in its constructor and hands them out
 * unchanged. It resolves and creates the home folder, parses the HTTP port, and expands the
 * comma-separated plugin list into an ordered map from id to class, which NexUApp instantiates.
 * The fields are final, but callers can still change the plugin map and UpdateData. Only the OS is
 * read again from the system properties at each call.
 */
package lu.fenvorix.nexu.api;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import lu.fenvorix.nexu.ConfigurationManager;
import lu.fenvorix.nexu.api.update.UpdateData;

/**
 * The program's settings, read once from the configuration. The endpoints keep the
 * "{evidenceId}" and "{id}" placeholders that their callers fill.
 */
public class AppConfig {

    private final String applicationName;
    private final String applicationVersion;
    private final File nexuHome;
    private final int bindingPort;
    private final Map<String, String> plugins = new LinkedHashMap<>();
    private final String checkUpdateApiUrl;
    private final String userSubjectEndpoint;
    private final String certEvidenceEndpoint;
    private final String certWorkerEvidenceEndpoint;
    private final String certGenerateDerEndpoint;
    private final String certGeneratePemEndpoint;
    private final String oauthTokenUrl;
    private final String oauthUserInfoUrl;
    private final String oauthClientId;
    private final String oauthClientSecret;
    private final UpdateData updateData;

    /**
     * An empty nexu.home means the folder .nfqes_desktop_toolkit in the user's home; it is created
     * when missing.
     */
    public AppConfig(ConfigurationManager configuration) {
        applicationName = configuration.getProperty("application.name");
        applicationVersion = configuration.getProperty("application.version");
        final String home = configuration.getProperty("nexu.home");
        // A missing value and an empty one are treated alike; whitespace is not empty and is used
        // as a path.
        nexuHome = home == null || home.isEmpty() ? new File(System.getProperty("user.home"), ".nfqes_desktop_toolkit")
                : new File(home);
        // An existing folder is left as it is; mkdirs also creates missing parent folders.
        nexuHome.mkdirs();
        // http.server.port must be a decimal integer; a missing or different value throws
        // NumberFormatException and stops construction.
        bindingPort = Integer.parseInt(configuration.getProperty("http.server.port"));
        // Ids are split on commas and trimmed: "rest, sign" gives the ids rest and sign, whose
        // class names come from plugin.rest and plugin.sign. A trailing comma adds nothing,
        // because split drops trailing empty parts; a repeated id keeps its first position and
        // takes the last class name.
        for (String pluginId : configuration.getProperty("plugins").split(",")) {
            plugins.put(pluginId.trim(), configuration.getProperty("plugin." + pluginId.trim()));
        }
        checkUpdateApiUrl = configuration.getProperty("update.check.url");
        userSubjectEndpoint = configuration.getProperty("evidence.user.subject.url");
        certEvidenceEndpoint = configuration.getProperty("evidence.url");
        certWorkerEvidenceEndpoint = configuration.getProperty("evidence.worker.url");
        certGenerateDerEndpoint = configuration.getProperty("evidence.certificate.der.url");
        certGeneratePemEndpoint = configuration.getProperty("evidence.certificate.pem.url");
        oauthTokenUrl = configuration.getProperty("oauth.token.url");
        oauthUserInfoUrl = configuration.getProperty("oauth.userinfo.url");
        oauthClientId = configuration.getProperty("oauth.client.id");
        oauthClientSecret = configuration.getProperty("oauth.client.secret");
        // The update state starts from the running version; NexUApp.afterStart later records
        // whether an update exists.
        updateData = new UpdateData(applicationVersion);
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public File getNexuHome() {
        return nexuHome;
    }

    public OS getOs() {
        // Built again from the system properties at each call instead of being stored.
        return EnvironmentInfo.buildFromSystemProperties(System.getProperties()).getOs();
    }

    public int getBindingPort() {
        return bindingPort;
    }

    /**
     * Plugin id to plugin class name, in the configured order.
     */
    public Map<String, String> getPlugins() {
        // The live map, not a copy, in the configured order.
        return plugins;
    }

    public UpdateData getUpdateData() {
        return updateData;
    }

    public String getCheckUpdateApiUrl() {
        return checkUpdateApiUrl;
    }

    public String getUserSubjectEndpoint() {
        return userSubjectEndpoint;
    }

    public String getCertEvidenceEndpoint() {
        return certEvidenceEndpoint;
    }

    public String getCertWorkerEvidenceEndpoint() {
        return certWorkerEvidenceEndpoint;
    }

    public String getCertGenerateDerEndpoint() {
        return certGenerateDerEndpoint;
    }

    public String getCertGeneratePemEndpoint() {
        return certGeneratePemEndpoint;
    }

    public String getOauthTokenUrl() {
        return oauthTokenUrl;
    }

    public String getOauthUserInfoUrl() {
        return oauthUserInfoUrl;
    }

    public String getOauthClientId() {
        return oauthClientId;
    }

    public String getOauthClientSecret() {
        return oauthClientSecret;
    }
}
