/*
 * One OperationStatus constant, REQUEST_NOT_SIGNED, that an operation result can carry.
 */
package lu.fenvorix.nexu.rest.secure;

import lu.fenvorix.nexu.api.flow.OperationStatus;

public enum SecureRestPluginOperationStatus implements OperationStatus {
	REQUEST_NOT_SIGNED
}
