/*
 * Lets HTTP code apply proxy settings to an outgoing Apache HttpClient request and supply
 * credentials for reaching a given target host through the proxy.
 */
package lu.fenvorix.nexu.web;

import org.apache.http.HttpHost;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpRequestBase;

public interface IProxyConfigurer {

	public void setupProxy(HttpRequestBase httpRequestBase);

	public CredentialsProvider getProxyCredentialsProvider(HttpHost target);
}
