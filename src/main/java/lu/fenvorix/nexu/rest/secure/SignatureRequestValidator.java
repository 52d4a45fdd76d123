/*
 * Checks incoming requests for a nonce not seen before and a seal that verifies against one of the
 * certificates loaded from the /public.crt resource. The certificates and a size-limited nonce
 * cache are set up once in the constructor. verify then uses both on each request.
 */
package lu.fenvorix.nexu.rest.secure;

import eu.europa.esig.dss.model.x509.CertificateToken;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Map;

import lu.fenvorix.nexu.api.NexUProAppConfig;
import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.api.NexuRequest;
import lu.fenvorix.nexu.cache.FIFOCache;
import lu.fenvorix.nexu.seal.NexuRequestSeal;

public class SignatureRequestValidator {

	private final CertificateToken[] certificates;
	private final Map<String, Boolean> nonces;

	public SignatureRequestValidator(NexuAPI api) {
		try {
			final NexUProAppConfig appConfig = (NexUProAppConfig)api.getAppConfig();
			try (InputStream in = getClass().getResourceAsStream("/public.crt")) {
				final CertificateFactory factory = CertificateFactory.getInstance("X509");
				final Collection<? extends Certificate> certs = factory.generateCertificates(in);
				certificates = certs.stream()
						.map(c -> new CertificateToken((X509Certificate)c))
						.toArray(CertificateToken[]::new);
			}
			nonces = new FIFOCache<>(appConfig.getSignatureRequestValidatorNoncesCacheMaxSize());
		} catch(Exception e) {
			// Any failure, such as a bad certificate resource or config, becomes an unchecked
			// exception.
			throw new RuntimeException(e);
		}
	}
	
	public boolean verify(final NexuRequest req) {
		if(req.getNonce() == null || req.getRequestSeal() == null) {
			return false;
		}
		
		// Reject replayed nonces
		final String nonce = req.getNonce();
		// The nonce is recorded before the seal is checked, so a request whose seal fails still
		// uses up its nonce.
		if(nonces.containsKey(nonce)) {
			return false;
		} else {
			nonces.put(nonce, true);
		}
		
		NexuRequestSeal seal = new NexuRequestSeal();
		// The first certificate that verifies the seal accepts the request; if none does, or none
		// were loaded, it is rejected.
		for(CertificateToken certificate : certificates) {
			if(seal.verify(req, certificate)) {
				return true;
			}
		}
		
		return false;
	}
}
