/*
 * Turns the matched products into a registered token. It connects the first match's adapter with
 * the display's password callback and registers the connection with the API. It returns a map that
 * GetCertificateFlow reads for the token id, product and adapter.
 */
package lu.fenvorix.nexu.flow.operation;

import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import lu.fenvorix.nexu.api.Match;
import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.api.flow.OperationResult;

/**
 * Opens a token on the first match through its adapter and registers the connection. Parameters:
 * the API and the matches.
 */
public class CreateTokenOperation extends AbstractCompositeOperation<Map<TokenOperationResultKey, Object>> {

	private NexuAPI api;
	private List<Match> matches;

	@Override
	@SuppressWarnings("unchecked")
	public void setParams(Object... params) {
		api = (NexuAPI) params[0];
		matches = (List<Match>) params[1];
	}

	@Override
	public OperationResult<Map<TokenOperationResultKey, Object>> perform() {
		// An empty list gives UNSUPPORTED_PRODUCT instead of failing on get(0).
		if (matches.isEmpty()) {
			return new OperationResult<>(CoreOperationStatus.UNSUPPORTED_PRODUCT);
		}
		final Match match = matches.get(0);
		// The four-argument connect, which also takes the message callback, is used only when the
		// adapter says it supports one.
		final SignatureTokenConnection connection = match.getAdapter().supportMessageDisplayCallback(api, match.getProduct())
				? match.getAdapter().connect(api, match.getProduct(), getDisplay().getPasswordInputCallback(),
						getDisplay().getMessageDisplayCallback())
				: match.getAdapter().connect(api, match.getProduct(), getDisplay().getPasswordInputCallback());
		final Map<TokenOperationResultKey, Object> result = new EnumMap<>(TokenOperationResultKey.class);
		result.put(TokenOperationResultKey.TOKEN_ID, api.registerTokenConnection(connection));
		result.put(TokenOperationResultKey.SELECTED_PRODUCT, match.getProduct());
		result.put(TokenOperationResultKey.SELECTED_PRODUCT_ADAPTER, match.getAdapter());
		// Always false here, since the token came from an adapter.
		result.put(TokenOperationResultKey.ADVANCED_CREATION, Boolean.FALSE);
		return new OperationResult<>(result);
	}
}
