/*
 * Immutable answer of the signature flow: the signature value together with the signing
 * certificate and its chain, all fixed at construction.
 */
package lu.fenvorix.nexu.api;

import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.x509.CertificateToken;

/**
 * Response of the "signature" flow.
 */
public class SignatureResponse {

	private final SignatureValue signatureValue;
	private final CertificateToken certificate;
	private final CertificateToken[] certificateChain;

	public SignatureResponse(SignatureValue signatureValue, CertificateToken certificate,
			CertificateToken[] certificateChain) {
		this.signatureValue = signatureValue;
		this.certificate = certificate;
		this.certificateChain = certificateChain;
	}
}
