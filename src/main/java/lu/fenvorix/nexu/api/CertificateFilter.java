package lu.fenvorix.nexu.api;

import lu.fenvorix.dss.sscd.eid.Purpose;

/**
 * Restricts the keys offered for a request.
 */
public class CertificateFilter {

	private Purpose purpose;

	/**
	 * Null means no filtering.
	 */
	public Purpose getPurpose() {
		return purpose;
	}
}
