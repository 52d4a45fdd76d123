package lu.fenvorix.nexu.login;

/**
 * The logged-in user as the OAuth server describes them.
 */
public class UserInfo {

	private String full_name;

	public String getFull_name() {
		return full_name;
	}
}
