/*
 * Fetches a URL with a GET that the IProxyConfigurer routes through its proxy, using that
 * configurer's credentials for the target host. getUrlAsString reads the whole body, while
 * getUrlAsHttpEntity hands the open stream and its length to the caller.
 */
package lu.fenvorix.nexu.generic;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;

import lu.fenvorix.nexu.web.IProxyConfigurer;

/**
 * Downloads over HTTP through the user's proxy settings.
 */
public class HttpDataLoader {

	private final IProxyConfigurer proxyConfigurer;

	public HttpDataLoader(IProxyConfigurer proxyConfigurer) {
		this.proxyConfigurer = proxyConfigurer;
	}

	public String getUrlAsString(String url) throws IOException {
		try (InputStream in = getUrlAsHttpEntity(url).getContent()) {
			// The body is decoded as UTF-8 whatever charset the server declares, and the try block
			// closes the stream afterwards.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Any status but 200 is an IOException. Closing the content releases the connection.
	 */
	public HttpEntity getUrlAsHttpEntity(String url) throws IOException {
		final HttpGet get = new HttpGet(url);
		proxyConfigurer.setupProxy(get);
		// The credentials are built for the URL's own host, port and scheme; a URL without a port
		// gives port -1.
		final CloseableHttpResponse response = HttpClients.custom()
				.setDefaultCredentialsProvider(proxyConfigurer.getProxyCredentialsProvider(
						new HttpHost(get.getURI().getHost(), get.getURI().getPort(), get.getURI().getScheme())))
				.build().execute(get);
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			response.close();
			throw new IOException(url + " answered " + response.getStatusLine());
		}
		// On success the response is not closed here; the returned stream is the caller's only
		// handle to it.
		return new HttpEntity(response.getEntity().getContent(), response.getEntity().getContentLength());
	}

	public static class HttpEntity {

		private final InputStream content;
		private final long contentLength;

		HttpEntity(InputStream content, long contentLength) {
			this.content = content;
			this.contentLength = contentLength;
		}

		public InputStream getContent() {
			return content;
		}

		/**
		 * A negative value when the server did not say.
		 */
		public long getContentLength() {
			return contentLength;
		}
	}
}
