/*
 * Resolves the token id and key id that GetCertificateFlow returned back to a registered
 * connection and key. It then signs the request's data with the requested digest algorithm and
 * returns the signature with the key's certificate and chain.
 */
package lu.fenvorix.nexu.flow;

import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.SignatureTokenConnection;

import lu.fenvorix.nexu.api.Execution;
import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.api.SignatureRequest;
import lu.fenvorix.nexu.api.SignatureResponse;
import lu.fenvorix.nexu.api.flow.BasicOperationStatus;
import lu.fenvorix.nexu.api.flow.OperationResult;
import lu.fenvorix.nexu.flow.operation.CoreOperationStatus;
import lu.fenvorix.nexu.flow.operation.GetTokenConnectionOperation;
import lu.fenvorix.nexu.view.core.UIDisplay;

/**
 * Signs the data with the key that a certificate response named, on its open token.
 */
class SignatureFlow extends AbstractCoreFlow<SignatureRequest, SignatureResponse> {

	public SignatureFlow(UIDisplay display, NexuAPI api) {
		super(display, api);
	}

	@Override
	protected Execution<SignatureResponse> process(NexuAPI api, SignatureRequest req) throws Exception {
		final OperationResult<SignatureTokenConnection> connection = getOperationFactory()
				.getOperation(GetTokenConnectionOperation.class, api, req.getTokenId()).perform();
		// A token id the API does not hold gives NO_TOKEN here, through
		// handleErrorOperationResult.
		if (!connection.getStatus().equals(BasicOperationStatus.SUCCESS)) {
			return handleErrorOperationResult(connection);
		}
		// Keys are matched on the certificate's DSS id string, the same value GetCertificateFlow
		// returned; when several keys share that id, the first one is used.
		final DSSPrivateKeyEntry key = connection.getResult().getKeys().stream()
				.filter(k -> k.getCertificate().getDSSIdAsString().equals(req.getKeyId())).findFirst().orElse(null);
		if (key == null) {
			return new Execution<>(CoreOperationStatus.NO_KEY);
		}
		final SignatureValue signatureValue = connection.getResult().sign(req.getToBeSigned(), req.getDigestAlgorithm(), key);
		return new Execution<>(new SignatureResponse(signatureValue, key.getCertificate(), key.getCertificateChain()));
	}
}
