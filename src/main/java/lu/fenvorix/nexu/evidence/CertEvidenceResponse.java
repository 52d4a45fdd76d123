package lu.fenvorix.nexu.evidence;

import java.util.List;

/**
 * A page of evidence records.
 */
public class CertEvidenceResponse {

	private List<CertEvidence> content;

	public List<CertEvidence> getContent() {
		return content;
	}
}
