/*
 * Work run by perform, which reports its outcome as an OperationResult.
 */
package lu.fenvorix.nexu.api.flow;

public interface Operation<R> {
    OperationResult<R> perform();
}
