package lu.fenvorix.dss.sscd.eid;

/**
 * Interface for callbacks to input passwords or PIN codes.
 */
public interface PasswordInputCallback {

    /**
     * Return a password previously entered.
     *
     * @return the user entered password
     */
    char[] getPassword();

    /**
     * Return a password for a specific purpose.
     * 
     * @param purpose the purpose the password is asked for
     * @return the user entered password
     */
    char[] getPassword(int purpose);
}
