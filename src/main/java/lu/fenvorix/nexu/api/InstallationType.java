/*
 * Whether an installation serves one user or the whole machine.
 */
package lu.fenvorix.nexu.api;

public enum InstallationType {
    PER_USER,
    PER_MACHINE
}
