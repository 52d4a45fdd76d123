/*
 * Plugin entry point: on init it registers a single card adapter built on the given API and
 * returns no initialization messages.
 */
package lu.fenvorix.nexu.luxtrust;

import java.util.Collections;
import java.util.List;

import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.api.plugin.InitializationMessage;
import lu.fenvorix.nexu.api.plugin.SignaturePlugin;

public class LuxtrustPlugin implements SignaturePlugin {

	@Override
	public List<InitializationMessage> init(String pluginId, NexuAPI api) {
		api.registerProductAdapter(new LuxtrustCardAdapter(api));
		return Collections.emptyList();
	}
}
