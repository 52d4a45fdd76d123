/*
 * Extends the REST plugin so that each request must pass a seal and nonce check before it is
 * handled. The validator is created in init after the parent setup, and any failure in its
 * constructor propagates out of init.
 */
package lu.fenvorix.nexu.rest.secure;

import java.util.Collections;
import java.util.List;

import lu.fenvorix.nexu.api.Execution;
import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.api.NexuRequest;
import lu.fenvorix.nexu.api.plugin.InitializationMessage;
import lu.fenvorix.nexu.rest.RestHttpPlugin;

public class SecureRestHttpPlugin extends RestHttpPlugin {

	private SignatureRequestValidator requestValidator;

	@Override
	public List<InitializationMessage> init(String pluginId, NexuAPI api) {
		super.init(pluginId, api);
		requestValidator = new SignatureRequestValidator(api);
		return Collections.emptyList();
	}

	@Override
	protected <T> Execution<T> returnNullIfValid(NexuRequest request) {
		// Returns null when verification passes; otherwise it returns an Execution with the
		// REQUEST_NOT_SIGNED status.
		if(requestValidator.verify(request)) {
			return null;
		} else {
			return new Execution<>(SecureRestPluginOperationStatus.REQUEST_NOT_SIGNED);
		}
	}
}
