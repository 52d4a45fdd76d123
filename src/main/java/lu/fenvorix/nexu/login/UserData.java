/*
 * Holds one process-wide login session as a singleton: the OAuth tokens, the user's description
 * and an authenticated flag. Callers set each of these separately, and clearData drops all three
 * together. The fields are plain and unsynchronized.
 */
package lu.fenvorix.nexu.login;

/**
 * The session of the logged-in user.
 */
public class UserData {

	private static final UserData INSTANCE = new UserData();

	private TokenData tokenData;
	private UserInfo userInfo;
	private boolean authenticated;

	private UserData() {
	}

	public static UserData getInstance() {
		return INSTANCE;
	}

	public TokenData getTokenData() {
		return tokenData;
	}

	public void setTokenData(TokenData tokenData) {
		this.tokenData = tokenData;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}

	/**
	 * Logs out: forgets the tokens and the user.
	 */
	public void clearData() {
		tokenData = null;
		userInfo = null;
		authenticated = false;
	}

	@Override
	public String toString() {
		// The tokens are left out of the text; a missing user prints as null.
		return "UserData{authenticated=" + authenticated + ", user=" + (userInfo == null ? null : userInfo.getFull_name()) + "}";
	}
}
