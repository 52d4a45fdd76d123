package lu.fenvorix.nexu.api;

/**
 * Request of the "certificate" flow.
 */
public class GetCertificateRequest extends NexuRequest {

	private CertificateFilter certificateFilter;

	public CertificateFilter getCertificateFilter() {
		return certificateFilter;
	}
}
