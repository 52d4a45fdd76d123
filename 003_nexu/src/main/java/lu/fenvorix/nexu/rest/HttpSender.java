package lu.fenvorix.nexu.rest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Using HttpURLConnection in order to send basic and simple requests to the API. Each method returns API response
 */
public class HttpSender {

    private static final Logger logger = LoggerFactory.getLogger(HttpSender.class.getName());

    /**
     * Returns null when the connection cannot be opened. Returns an empty string for a response
     * code of 400 or more, or for any failure while sending or reading. Otherwise returns the
     * response lines joined without line breaks.
     */
    public String sendRequest(String apiUrl, RequestMethod requestMethod, String requestBody) {
        final HttpURLConnection httpURLConnection = initConnection(apiUrl, requestMethod);
        if (httpURLConnection == null) {
            logger.warn("Url connection was not initialized correctly!");
            return null;
        }

        String responseBody = finalizeRequestAndGetResponseBody(httpURLConnection, requestBody);
        httpURLConnection.disconnect();

        return responseBody;
    }

    private HttpURLConnection initConnection(String apiUrl, RequestMethod requestMethod) {
        try {
            final URL url = new URL(apiUrl);
            final HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod(requestMethod.getName());
            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            // Connecting and reading each get 2.5 seconds, so an unresponsive API ends in the null
            // or empty result instead of blocking.
            httpURLConnection.setConnectTimeout(2500);
            httpURLConnection.setReadTimeout(2500);
            // Required for getOutputStream below, because every request writes a body.
            httpURLConnection.setDoOutput(true);
            httpURLConnection.connect();

            return httpURLConnection;
        } catch (MalformedURLException e) {
            logger.warn("MalformedURLException: Unable to create API URL = " + apiUrl);
            return null;
        } catch (IOException e) {
            logger.warn("IOException: Connection to API failed, error = " + e);
            return null;
        }
    }

    private String finalizeRequestAndGetResponseBody(HttpURLConnection httpURLConnection, String requestBody) {
        final StringBuilder responseBody = new StringBuilder();

        try {
            // A null requestBody throws inside this block and ends as an empty string.
            OutputStream outputStream = httpURLConnection.getOutputStream();
            outputStream.write(requestBody.getBytes());
            outputStream.flush();

            logger.info("Response code = " + httpURLConnection.getResponseCode());
            // Error responses are not read, since getInputStream throws for them.
            if (httpURLConnection.getResponseCode() >= 400) {
                outputStream.close();
                return "";
            }

            final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));

            String line;
            // readLine drops line terminators, so a multi-line body is concatenated into one line.
            while ((line = bufferedReader.readLine()) != null) {
                responseBody.append(line);
            }
            outputStream.close();
        } catch (IOException e) {
            logger.warn("IOException: " + e);
            return "";
        } catch (Exception e) {
            logger.warn("Exception: " + e);
            return "";
        }

        return responseBody.toString();
    }
}
