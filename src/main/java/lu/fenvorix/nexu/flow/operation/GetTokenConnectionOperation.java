/*
 * Looks up a token id among the connections registered with the API, such as those
 * CreateTokenOperation registers, so a later request can reuse an open token.
 */
package lu.fenvorix.nexu.flow.operation;

import eu.europa.esig.dss.token.SignatureTokenConnection;

import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.api.TokenId;
import lu.fenvorix.nexu.api.flow.OperationResult;

/**
 * The open connection of a token id. Parameters: the API and the token id.
 */
public class GetTokenConnectionOperation extends AbstractCompositeOperation<SignatureTokenConnection> {

	private NexuAPI api;
	private TokenId tokenId;

	@Override
	public void setParams(Object... params) {
		api = (NexuAPI) params[0];
		tokenId = (TokenId) params[1];
	}

	@Override
	public OperationResult<SignatureTokenConnection> perform() {
		final SignatureTokenConnection connection = api.getTokenConnection(tokenId);
		// A null lookup, for an id the API does not hold, becomes NO_TOKEN.
		return connection == null ? new OperationResult<>(CoreOperationStatus.NO_TOKEN) : new OperationResult<>(connection);
	}
}
