/*
 * Names the HTTP verbs GET and POST; getName returns the constant's name as the verb.
 */
package lu.fenvorix.nexu.rest;

public enum RequestMethod {
    GET,
    POST;

    /**
     * The HTTP verb.
     */
    public String getName() {
        return name();
    }
}
