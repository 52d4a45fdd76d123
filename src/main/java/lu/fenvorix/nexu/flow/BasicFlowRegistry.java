/*
 * Maps a flow code to a new flow bound to the given display and API, so each call builds a fresh
 * flow. An unknown code is logged as a warning and rejected with a NullPointerException; null is
 * never returned.
 */
package lu.fenvorix.nexu.flow;

import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.view.core.UIDisplay;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicFlowRegistry implements FlowRegistry {
	
	private static Logger logger = LoggerFactory.getLogger(BasicFlowRegistry.class.getName());
	
//	Hard codes Flows inside the getFlow method

	/* (non-Javadoc)
	 * @see lu.fenvorix.nexu.flow.FlowRegistry#getFlow(java.lang.String, lu.fenvorix.nexu.view.core.UIDisplay, lu.fenvorix.nexu.api.NexuAPI)
	 */
	@Override
	public Flow<?, ?> getFlow(String code, UIDisplay display, NexuAPI api) {

		switch (code) {

			case "verifyIdCard":
				return new GetVerifyIdCardFlow(display, api);

			case CERTIFICATE_FLOW:
				return new GetCertificateFlow(display, api);

			case SIGNATURE_FLOW:
				return new SignatureFlow(display, api);

			case "cardrequest":
				return new CardOperationFlow(display, api);

			case "listrequest":
				return new ListCertificateFlow(display, api);

			default:
				logger.warn("Unknown flow code {}", code);
				throw new NullPointerException("Flow not recognized/not implemented in this version.");
		}
	}
}
