/*
 * Startup application for the pro edition, which changes the base application by supplying its own
 * flow registry, API builder, tray menu and auto-update service, and by narrowing the
 * configuration type. After the base start-up has run, afterStart decides whether to look for an
 * update. A user preference decides this when one is stored; otherwise the application
 * configuration decides.
 */
package lu.fenvorix.nexu;

import lu.fenvorix.nexu.api.NexUProAppConfig;
import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.api.NexuProAPI;
import lu.fenvorix.nexu.api.flow.OperationFactory;
import lu.fenvorix.nexu.flow.BasicFlowRegistry;
import lu.fenvorix.nexu.flow.FlowRegistry;

/**
 * Startup class.
 *
 */
public class NexUProApp extends NexUApp {
	@Override
	protected FlowRegistry getFlowRegistry() {
		return new BasicFlowRegistry();
	}

	@Override
	protected SystrayMenu createSystrayMenu(final OperationFactory operationFactory, final NexuAPI api) {	
		// A fresh preferences object is built here and another one in afterStart, so each keeps
		// its own copy of the value it read when it was constructed.
		return new NexUProSystrayMenu(operationFactory, api, new NexUProUserPreferences(getConfig().getApplicationName()));
	}

	@Override
	protected NexUProAppConfig getConfig() {
		// The cast throws ClassCastException unless the base configuration is a NexUProAppConfig,
		// which is the type NexuProLauncher creates.
		return (NexUProAppConfig)super.getConfig();
	}

	@Override
	protected APIBuilder getAPIBuilder() {
		return new APIBuilderPro();
	}

	@Override
	protected IAutoUpdateService getAutoUpdateService(final OperationFactory operationFactory) {
		return new AutoUpdateService(operationFactory, getConfig());
	}
	
	@Override
	protected void afterStart(NexuAPI api) {
		super.afterStart(api);
		// The cast expects the API to be the pro variant, presumably the one produced by the
		// APIBuilderPro returned above.
		final NexuProAPI proApi = (NexuProAPI)api;
		
		// Autoupdate
		final NexUProUserPreferences userPreferences = new NexUProUserPreferences(getConfig().getApplicationName());
		NexUProAppConfig config = getConfig();
		
		boolean update = config.isAutoUpdateEnabled();
		// A null preference means the user made no choice, so the configuration value stands; for
		// example, with the configuration enabled and the preference stored as false, no update
		// check runs.
		if(userPreferences.isAutoUpdateEnabled() != null) {
			update = userPreferences.isAutoUpdateEnabled().booleanValue();
		}
		
		if(update) {
			proApi.checkForUpdate();
		}
	}	
}
