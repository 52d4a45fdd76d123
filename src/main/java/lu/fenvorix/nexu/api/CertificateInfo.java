package lu.fenvorix.nexu.api;

import eu.europa.esig.dss.model.x509.CertificateToken;

/**
 * A certificate on the card with its object label and CKA_ID in hex.
 */
public class CertificateInfo {

	private final CertificateToken certificate;
	private final String alias;
	private final String keyId;

	public CertificateInfo(CertificateToken certificate, String alias, String keyId) {
		this.certificate = certificate;
		this.alias = alias;
		this.keyId = keyId;
	}

	public CertificateToken getCertificate() {
		return certificate;
	}

	public String getAlias() {
		return alias;
	}

	public String getKeyId() {
		return keyId;
	}
}
