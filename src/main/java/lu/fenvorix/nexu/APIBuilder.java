/*
 * Turns the display, configuration, flow registry, smart-card database, operation factory and
 * update service into the NexuAPI; the subclass chooses the implementation.
 */
package lu.fenvorix.nexu;

import lu.fenvorix.nexu.api.AppConfig;
import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.api.flow.OperationFactory;
import lu.fenvorix.nexu.flow.FlowRegistry;
import lu.fenvorix.nexu.generic.SCDatabase;
import lu.fenvorix.nexu.view.core.UIDisplay;

/**
 * Builds the API that the flows and plugins use.
 */
public abstract class APIBuilder {

	/**
	 * NexUApp.start calls this once, after the database has been loaded.
	 */
	public abstract NexuAPI build(UIDisplay display, AppConfig appConfig, FlowRegistry flowRegistry,
			SCDatabase localDatabase, OperationFactory operationFactory, IAutoUpdateService autoUpdateService);
}
