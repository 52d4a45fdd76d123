/*
 * Sends HTTP requests through HttpURLConnection along two paths. sendRequest is the plain JSON
 * path: it connects with 2.5 s timeouts, writes the body and returns the response lines joined
 * together. It returns null if the connection could not be opened, and an empty string on status
 * 400 or above or on any failure. The token and no-header methods add an optional query string and
 * share send, which wraps status and body in an HttpResponse and never returns null.
 */
package lu.fenvorix.nexu.rest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import lu.fenvorix.nexu.api.plugin.HttpResponse;
import lu.fenvorix.nexu.api.plugin.HttpStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Using HttpURLConnection in order to send basic and simple requests to the API. Each method returns API response
 */
public class HttpSender {

    private static final Logger logger = LoggerFactory.getLogger(HttpSender.class.getName());

    /**
     * Callers must handle two kinds of no data: null when initConnection fails, and an empty
     * string for every later failure.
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
            httpURLConnection.setConnectTimeout(2500);
            httpURLConnection.setReadTimeout(2500);
            // Output must be enabled before connect(), because setting it afterwards throws
            // IllegalStateException.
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
            OutputStream outputStream = httpURLConnection.getOutputStream();
            // A null body throws here and is caught below as an empty response; getBytes uses the
            // platform default charset, whereas send uses UTF-8.
            outputStream.write(requestBody.getBytes());
            outputStream.flush();

            logger.info("Response code = " + httpURLConnection.getResponseCode());
            // A status from 400 up returns an empty string without reading the error stream, since
            // getInputStream throws for such codes.
            if (httpURLConnection.getResponseCode() >= 400) {
                outputStream.close();
                return "";
            }

            final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));

            String line;
            // readLine drops line breaks, so a multi-line body comes back joined into one line.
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

    /**
     * Sends the request with a bearer token and a JSON content type. queryParams, when not null,
     * is appended after a question mark.
     */
    public HttpResponse sendRequestWithTokenAuthentication(String apiUrl, RequestMethod requestMethod, String requestBody,
            String accessToken, String queryParams) {
        return sendRequestWithTokenAuthentication(apiUrl, requestMethod, requestBody, accessToken, queryParams, false);
    }

    /**
     * With plainText the body (such as a base64 CSR) is sent as text/plain instead of JSON.
     */
    public HttpResponse sendRequestWithTokenAuthentication(String apiUrl, RequestMethod requestMethod, String requestBody,
            String accessToken, String queryParams, boolean plainText) {
        // The token is concatenated into the header value, so a null token becomes the text
        // "Bearer null" rather than a missing header.
        return send(withQuery(apiUrl, queryParams), requestMethod, requestBody,
                Map.of("Authorization", "Bearer " + accessToken, "Content-Type", plainText ? "text/plain" : "application/json"));
    }

    /**
     * Sends the request without any header of its own.
     */
    public HttpResponse sendNoHeaderRequest(String apiUrl, RequestMethod requestMethod, String requestBody, String queryParams) {
        return send(withQuery(apiUrl, queryParams), requestMethod, requestBody, Map.of());
    }

    private static String withQuery(String apiUrl, String queryParams) {
        // A null or empty query leaves the URL unchanged; otherwise "a=1" on ".../certs" gives
        // ".../certs?a=1". The query is appended as given, with no encoding.
        return queryParams == null || queryParams.isEmpty() ? apiUrl : apiUrl + "?" + queryParams;
    }

    /**
     * A status below 300 is OK and any other is ERROR; the body is read in both cases. A request
     * that fails to connect is ERROR with the failure as its content. GET sends no body.
     */
    private HttpResponse send(String apiUrl, RequestMethod requestMethod, String requestBody, Map<String, String> headers) {
        try {
            // There is no explicit connect(); getOutputStream or getResponseCode opens the
            // connection. A malformed URL throws MalformedURLException, an IOException, and so
            // ends up in the catch below.
            final HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl).openConnection();
            connection.setRequestMethod(requestMethod.getName());
            connection.setConnectTimeout(2500);
            // Reads may take up to 30 s here, against 2.5 s on the plain path, while connecting is
            // still capped at 2.5 s.
            connection.setReadTimeout(30000);
            headers.forEach(connection::setRequestProperty);
            if (requestMethod != RequestMethod.GET && requestBody != null) {
                connection.setDoOutput(true);
                // try-with-resources closes the stream, so the body is fully written before the
                // status is requested.
                try (OutputStream outputStream = connection.getOutputStream()) {
                    outputStream.write(requestBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            final int responseCode = connection.getResponseCode();
            logger.info("Response code = " + responseCode);
            // Codes from 400 up are read from the error stream, which can be null when the server
            // sent no body, hence the null check next.
            final InputStream inputStream = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            final String content = inputStream == null ? "" : new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
            connection.disconnect();
            // Only codes below 300 count as OK: a 304 is read from the normal stream but is still
            // ERROR, and a 404 carries its error body as ERROR.
            return new HttpResponse(responseCode < 300 ? HttpStatus.OK : HttpStatus.ERROR, content);
        } catch (IOException e) {
            logger.warn("IOException: Connection to API failed, error = " + e);
            // String.valueOf turns a null exception message into the text "null", so the content
            // is never null.
            return new HttpResponse(HttpStatus.ERROR, String.valueOf(e.getMessage()));
        }
    }
}
