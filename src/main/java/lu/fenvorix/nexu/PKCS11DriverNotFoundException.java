/*
 * Exception derived from NexuException whose four constructors only pass an optional message and
 * cause to the parent.
 */
package lu.fenvorix.nexu;

public class PKCS11DriverNotFoundException extends NexuException {
    /**
     * A fixed serial version keeps serialized forms of this class compatible.
     */
    private static final long serialVersionUID = 1L;

    public PKCS11DriverNotFoundException() {
	super();
    }

    public PKCS11DriverNotFoundException(String message) {
	super(message);
    }

    public PKCS11DriverNotFoundException(Throwable cause) {
	super(cause);
    }

    public PKCS11DriverNotFoundException(String message, Throwable cause) {
	super(message, cause);
    }
}
