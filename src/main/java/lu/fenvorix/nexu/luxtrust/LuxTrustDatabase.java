package lu.fenvorix.nexu.luxtrust;

import lu.fenvorix.nexu.ProductDatabase;

/**
 * The PKCS#11 library path of the LuxTrust cards, kept in luxtrust-database.xml.
 */
public class LuxTrustDatabase extends ProductDatabase {

	private String pkcs11LibPath;

	public String getPkcs11LibPath() {
		return pkcs11LibPath;
	}

	/**
	 * Stores the path in the database file at once.
	 */
	public void setPkcs11LibPath(String pkcs11LibPath) {
		this.pkcs11LibPath = pkcs11LibPath;
		save();
	}
}
