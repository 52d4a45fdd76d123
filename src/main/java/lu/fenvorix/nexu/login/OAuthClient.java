/*
 * Talks to the OAuth server named in the application configuration. getAccessToken posts a
 * password-grant form to the token URL and parses the JSON answer as TokenData. getUserInfo sends
 * an access token to the user-info URL through HttpSender and parses the answer as UserInfo. Each
 * call reads the URLs and client credentials from NexuLauncher.getConfig().
 */
package lu.fenvorix.nexu.login;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import lu.fenvorix.nexu.NexuLauncher;
import lu.fenvorix.nexu.api.AppConfig;
import lu.fenvorix.nexu.json.GsonHelper;
import lu.fenvorix.nexu.rest.HttpSender;
import lu.fenvorix.nexu.rest.RequestMethod;

/**
 * Logs in at the OAuth server of the configuration with the password grant.
 */
public final class OAuthClient {

	private OAuthClient() {
	}

	/**
	 * Any answer but 200, such as wrong credentials, is an IOException.
	 */
	public static TokenData getAccessToken(String username, String password) throws IOException {
		final AppConfig config = NexuLauncher.getConfig();
		// Every value is form-encoded, so a password such as "a&b c" is sent as "a%26b+c" and
		// cannot split into extra fields.
		final String form = "grant_type=password&username=" + encode(username) + "&password=" + encode(password)
				+ "&client_id=" + encode(config.getOauthClientId()) + "&client_secret=" + encode(config.getOauthClientSecret());
		final HttpURLConnection connection = (HttpURLConnection) new URL(config.getOauthTokenUrl()).openConnection();
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// Times are in milliseconds: 2.5 s to connect and 10 s to read.
		connection.setConnectTimeout(2500);
		connection.setReadTimeout(10000);
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("OAuth server answered " + connection.getResponseCode());
		}
		// A 200 whose body does not parse gives null rather than an exception, because
		// GsonHelper.fromJson swallows parse errors.
		return GsonHelper.fromJson(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8),
				TokenData.class);
	}

	/**
	 * Null when the server does not describe the user.
	 */
	public static UserInfo getUserInfo(String accessToken) {
		// A GET with an empty body and the token; empty or unparsable content gives null through
		// GsonHelper.
		return GsonHelper.fromJson(new HttpSender().sendRequestWithTokenAuthentication(
				NexuLauncher.getConfig().getOauthUserInfoUrl(), RequestMethod.GET, "", accessToken, null).getContent(),
				UserInfo.class);
	}

	private static String encode(String value) {
		// UTF-8 form encoding, which writes a space as "+".
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
