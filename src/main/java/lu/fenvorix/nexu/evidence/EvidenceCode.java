package lu.fenvorix.nexu.evidence;

/**
 * A coded value of an evidence record: a type or status with its English title.
 */
public class EvidenceCode {

	private int id;
	private String titleEn;

	public int getId() {
		return id;
	}

	public String getTitleEn() {
		return titleEn;
	}
}
