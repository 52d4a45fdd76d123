package lu.fenvorix.nexu.api.flow;

/**
 * Outcome of an operation or flow. The status enums implement it, so name() is their constant.
 */
public interface OperationStatus {
    String name();
}
