package lu.fenvorix.nexu.rest;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import lu.fenvorix.nexu.api.Execution;
import lu.fenvorix.nexu.api.GetCertificateRequest;
import lu.fenvorix.nexu.api.GetVerifyWithEidRequest;
import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.api.NexuRequest;
import lu.fenvorix.nexu.api.SignatureRequest;
import lu.fenvorix.nexu.api.card.CardRequest;
import lu.fenvorix.nexu.api.plugin.HttpPlugin;
import lu.fenvorix.nexu.api.plugin.HttpResponse;
import lu.fenvorix.nexu.api.plugin.HttpStatus;
import lu.fenvorix.nexu.api.plugin.InitializationMessage;
import lu.fenvorix.nexu.api.plugin.SignaturePlugin;
import lu.fenvorix.nexu.json.GsonHelper;

/**
 * The REST service: POST /rest/{flow} with the flow's JSON request (an empty body is an empty
 * request) answers the JSON Execution, with status 200 on success and 500 otherwise. The path
 * listcertificates runs the flow listrequest.
 */
public class RestHttpPlugin implements SignaturePlugin, HttpPlugin {

	private static final Map<String, Class<? extends NexuRequest>> REQUEST_TYPES = Map.of(
			"listrequest", NexuRequest.class,
			"certificate", GetCertificateRequest.class,
			"signature", SignatureRequest.class,
			"verifyIdCard", GetVerifyWithEidRequest.class,
			"cardrequest", CardRequest.class);

	@Override
	public List<InitializationMessage> init(String pluginId, NexuAPI api) {
		return Collections.emptyList();
	}

	@Override
	public HttpResponse process(NexuAPI api, String target, String body) {
		final String flowName = "listcertificates".equals(target) ? "listrequest" : target;
		final Class<? extends NexuRequest> requestType = REQUEST_TYPES.get(flowName);
		if (requestType == null) {
			return new HttpResponse(HttpStatus.ERROR, "{\"success\":false,\"errorMessage\":\"Unknown request " + flowName + "\"}");
		}
		final NexuRequest request = GsonHelper.fromJson(body.isBlank() ? "{}" : body, requestType);
		if (request == null) {
			return new HttpResponse(HttpStatus.ERROR, "{\"success\":false,\"errorMessage\":\"Malformed request\"}");
		}
		Execution<?> execution = returnNullIfValid(request);
		if (execution == null) {
			execution = api.execute(flowName, request);
		}
		return new HttpResponse(execution.isSuccess() ? HttpStatus.OK : HttpStatus.ERROR, GsonHelper.toJson(execution));
	}

	/**
	 * Null accepts the request; any other value is answered instead of running the flow.
	 */
	protected <T> Execution<T> returnNullIfValid(NexuRequest request) {
		return null;
	}
}
