package lu.fenvorix.nexu.api.card;

/**
 * The subject of a certificate signing request when the request names no subject.
 */
public class UserData {

	private String commonName;
	private String givenName;
	private String surname;
	private String serialNumber;
	private String country;

	public String getCommonName() {
		return commonName;
	}

	public String getGivenName() {
		return givenName;
	}

	public String getSurname() {
		return surname;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getCountry() {
		return country;
	}
}
