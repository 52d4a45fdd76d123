package lu.fenvorix.nexu.api;

import eu.europa.esig.dss.enumerations.EncryptionAlgorithm;
import eu.europa.esig.dss.model.x509.CertificateToken;

/**
 * Response of the "certificate" flow: the chosen key's certificate, and the token and key ids that
 * a signature request names.
 */
public class GetCertificateResponse {

	private final TokenId tokenId;
	private final String keyId;
	private final CertificateToken certificate;
	private final CertificateToken[] certificateChain;
	private final EncryptionAlgorithm encryptionAlgorithm;

	public GetCertificateResponse(TokenId tokenId, String keyId, CertificateToken certificate,
			CertificateToken[] certificateChain, EncryptionAlgorithm encryptionAlgorithm) {
		this.tokenId = tokenId;
		this.keyId = keyId;
		this.certificate = certificate;
		this.certificateChain = certificateChain;
		this.encryptionAlgorithm = encryptionAlgorithm;
	}
}
