/*
 * Maps a flow name, such as one of the four constants here, to a flow with generic input and
 * output types built for a given display and API.
 */
package lu.fenvorix.nexu.flow;

import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.view.core.UIDisplay;

public interface FlowRegistry {

	String SIGNATURE_FLOW = "signature";
	String CERTIFICATE_FLOW = "certificate";
	String GET_IDENTITY_INFO_FLOW = "getIdentityInfo";
	String AUTHENTICATE_FLOW = "authenticate";

	<I, O> Flow<I, O> getFlow(String name, UIDisplay display, final NexuAPI api);
}
