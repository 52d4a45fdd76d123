package lu.fenvorix.nexu.api;

import java.util.List;

/**
 * Response of the "listrequest" flow: the card's ATR and its certificates.
 */
public class ListCertificateResponse {

	private final String atr;
	private final List<CertificateInfo> certificateInfo;

	public ListCertificateResponse(String atr, List<CertificateInfo> certificateInfo) {
		this.atr = atr;
		this.certificateInfo = certificateInfo;
	}

	public String getAtr() {
		return atr;
	}

	public List<CertificateInfo> getCertificateInfo() {
		return certificateInfo;
	}
}
