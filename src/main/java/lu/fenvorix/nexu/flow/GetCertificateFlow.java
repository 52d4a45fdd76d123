/*
 * Runs the certificate request as a chain of operations from one factory: detect cards, pair them
 * with adapters, open and register a token on the first match, fetch its connection, then select a
 * key. Each step's result feeds the next. The first step that does not end in SUCCESS returns its
 * status and message through handleErrorOperationResult, and the steps after it are skipped. The
 * returned token id and key id are the pair that SignatureFlow later resolves back to a connection
 * and key.
 */
package lu.fenvorix.nexu.flow;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.util.List;
import java.util.Map;

import lu.fenvorix.nexu.api.DetectedCard;
import lu.fenvorix.nexu.api.Execution;
import lu.fenvorix.nexu.api.GetCertificateRequest;
import lu.fenvorix.nexu.api.GetCertificateResponse;
import lu.fenvorix.nexu.api.Match;
import lu.fenvorix.nexu.api.MessageDisplayCallback;
import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.api.TokenId;
import lu.fenvorix.nexu.api.flow.BasicOperationStatus;
import lu.fenvorix.nexu.api.flow.OperationResult;
import lu.fenvorix.nexu.flow.operation.CoreOperationStatus;
import lu.fenvorix.nexu.flow.operation.CreateTokenOperation;
import lu.fenvorix.nexu.flow.operation.GetMatchingProductAdaptersOperation;
import lu.fenvorix.nexu.flow.operation.GetTokenConnectionOperation;
import lu.fenvorix.nexu.flow.operation.SelectPrivateKeyOperation;
import lu.fenvorix.nexu.flow.operation.TokenOperationResultKey;
import lu.fenvorix.nexu.view.core.UIDisplay;

/**
 * Opens a token on the detected card, lets the user pick a key, and returns its certificate with
 * the ids that a signature request names. The key id is the certificate's DSS id.
 */
class GetCertificateFlow extends AbstractCoreFlow<GetCertificateRequest, GetCertificateResponse> {

	public GetCertificateFlow(UIDisplay display, NexuAPI api) {
		super(display, api);
	}

	@Override
	protected Execution<GetCertificateResponse> process(NexuAPI api, GetCertificateRequest req) throws Exception {
		// With no card, a message is shown before CARD_NOT_AVAILABLE is returned, so the user sees
		// why nothing happens.
		final List<DetectedCard> cards = api.detectCards();
		if (cards.isEmpty()) {
			getDisplay().getMessageDisplayCallback().display(MessageDisplayCallback.Message.CARD_NOT_AVAILABLE);
			return new Execution<>(CoreOperationStatus.CARD_NOT_AVAILABLE);
		}
		final OperationResult<List<Match>> matches = getOperationFactory()
				.getOperation(GetMatchingProductAdaptersOperation.class, cards, api).perform();
		if (!matches.getStatus().equals(BasicOperationStatus.SUCCESS)) {
			return handleErrorOperationResult(matches);
		}
		// The connection is registered with the API inside this step, and nothing in this flow
		// unregisters it if a later step such as key selection fails.
		final OperationResult<Map<TokenOperationResultKey, Object>> token = getOperationFactory()
				.getOperation(CreateTokenOperation.class, api, matches.getResult()).perform();
		if (!token.getStatus().equals(BasicOperationStatus.SUCCESS)) {
			return handleErrorOperationResult(token);
		}
		final TokenId tokenId = (TokenId) token.getResult().get(TokenOperationResultKey.TOKEN_ID);
		final OperationResult<SignatureTokenConnection> connection = getOperationFactory()
				.getOperation(GetTokenConnectionOperation.class, api, tokenId).perform();
		if (!connection.getStatus().equals(BasicOperationStatus.SUCCESS)) {
			return handleErrorOperationResult(connection);
		}
		// The product and adapter come from the map CreateTokenOperation filled. The filter may be
		// null, and then every key of the token is a candidate.
		final OperationResult<DSSPrivateKeyEntry> key = getOperationFactory().getOperation(SelectPrivateKeyOperation.class,
				connection.getResult(), api, token.getResult().get(TokenOperationResultKey.SELECTED_PRODUCT),
				token.getResult().get(TokenOperationResultKey.SELECTED_PRODUCT_ADAPTER), req.getCertificateFilter()).perform();
		if (!key.getStatus().equals(BasicOperationStatus.SUCCESS)) {
			return handleErrorOperationResult(key);
		}
		final DSSPrivateKeyEntry entry = key.getResult();
		// SignatureFlow compares the request's key id with getDSSIdAsString, so changing the id
		// given here breaks signing with the returned ids.
		return new Execution<>(new GetCertificateResponse(tokenId, entry.getCertificate().getDSSIdAsString(),
				entry.getCertificate(), entry.getCertificateChain(), entry.getEncryptionAlgorithm()));
	}
}
