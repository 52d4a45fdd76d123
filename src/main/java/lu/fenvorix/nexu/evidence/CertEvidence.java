package lu.fenvorix.nexu.evidence;

/**
 * A certificate request recorded at the backend for the user.
 */
public class CertEvidence {

	private long id;
	private String dn;
	private EvidenceCode certificateEvidenceType;
	private EvidenceCode certificateStatus;
	private EvidenceCode certificateEvidenceStatus;
	private EvidenceCode certificateType;

	public long getId() {
		return id;
	}

	/**
	 * The subject of the certificate to issue.
	 */
	public String getDn() {
		return dn;
	}

	public EvidenceCode getCertificateEvidenceType() {
		return certificateEvidenceType;
	}

	public EvidenceCode getCertificateStatus() {
		return certificateStatus;
	}

	public EvidenceCode getCertificateEvidenceStatus() {
		return certificateEvidenceStatus;
	}

	public EvidenceCode getCertificateType() {
		return certificateType;
	}

	@Override
	public String toString() {
		return id + " - " + certificateType.getTitleEn() + " - " + dn;
	}
}
