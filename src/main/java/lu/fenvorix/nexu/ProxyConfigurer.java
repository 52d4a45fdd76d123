/*
 * Keeps the proxy server, port, authentication flag and credentials in the user's Java preferences
 * and applies them to Apache HttpClient requests. setupProxy gives a request a proxy only when a
 * server is stored. getProxyCredentialsProvider fills in credentials only when both a server and
 * the authentication flag are set.
 */
package lu.fenvorix.nexu;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.BasicCredentialsProvider;

import lu.fenvorix.nexu.api.AppConfig;
import lu.fenvorix.nexu.web.IProxyConfigurer;

/**
 * The proxy settings as the user stored them in the preferences; they are read at each request, so
 * a change applies at once. No server set means a direct connection.
 */
public class ProxyConfigurer implements IProxyConfigurer {

	/**
	 * Keys within the application's own preference node.
	 */
	private static final String SERVER = "proxy.server";
	private static final String PORT = "proxy.port";
	private static final String AUTHENTICATION = "proxy.authentication";
	private static final String USERNAME = "proxy.username";
	private static final String PASSWORD = "proxy.password";

	private final UserPreferences userPreferences;

	public ProxyConfigurer(AppConfig appConfig, UserPreferences userPreferences) {
		this.userPreferences = userPreferences;
	}

	public String getServer() {
		// An empty string means no proxy.
		return userPreferences.prefs.get(SERVER, "");
	}

	public void setServer(String server) {
		userPreferences.prefs.put(SERVER, server);
	}

	public int getPort() {
		// Defaults to 80 when no port has been stored.
		return userPreferences.prefs.getInt(PORT, 80);
	}

	public void setPort(int port) {
		userPreferences.prefs.putInt(PORT, port);
	}

	public boolean isAuthentication() {
		return userPreferences.prefs.getBoolean(AUTHENTICATION, false);
	}

	public void setAuthentication(boolean authentication) {
		userPreferences.prefs.putBoolean(AUTHENTICATION, authentication);
	}

	public String getUsername() {
		return userPreferences.prefs.get(USERNAME, "");
	}

	public void setUsername(String username) {
		userPreferences.prefs.put(USERNAME, username);
	}

	public String getPassword() {
		return userPreferences.prefs.get(PASSWORD, "");
	}

	public void setPassword(String password) {
		userPreferences.prefs.put(PASSWORD, password);
	}

	@Override
	public void setupProxy(HttpRequestBase httpRequestBase) {
		// When a server is set, the request's whole RequestConfig is replaced, so settings put on
		// it before this call are lost; with no server the request is left as it is.
		if (!getServer().isEmpty()) {
			httpRequestBase.setConfig(RequestConfig.custom().setProxy(new HttpHost(getServer(), getPort())).build());
		}
	}

	/**
	 * Holds the proxy credentials when the proxy needs authentication; they are offered to the
	 * proxy only, whatever the target.
	 */
	@Override
	public CredentialsProvider getProxyCredentialsProvider(HttpHost target) {
		final CredentialsProvider provider = new BasicCredentialsProvider();
		// Scoped to the stored proxy host and port, for example port 8080 when that is stored;
		// without authentication the provider is returned empty.
		if (!getServer().isEmpty() && isAuthentication()) {
			provider.setCredentials(new AuthScope(getServer(), getPort()),
					new UsernamePasswordCredentials(getUsername(), getPassword()));
		}
		return provider;
	}
}
