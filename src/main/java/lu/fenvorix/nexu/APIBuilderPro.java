package lu.fenvorix.nexu;

import lu.fenvorix.nexu.api.AppConfig;
import lu.fenvorix.nexu.api.EnvironmentInfo;
import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.api.flow.OperationFactory;
import lu.fenvorix.nexu.flow.FlowRegistry;
import lu.fenvorix.nexu.generic.SCDatabase;
import lu.fenvorix.nexu.view.core.UIDisplay;

/**
 * Class to build an instance of the Nexu API.
 *
 */
public class APIBuilderPro extends APIBuilder {

    /**
     * Builds an instance of the Nexu API.
     * @return the Nexu API instance
     */
    @Override
    public NexuAPI build(UIDisplay display, AppConfig appConfig, FlowRegistry flowRegistry, SCDatabase localDatabase, OperationFactory operationFactory, IAutoUpdateService autoUpdateService) {
        final CardDetector detector = new CardDetector(EnvironmentInfo.buildFromSystemProperties(System.getProperties()));

        return new InternalProAPI(display, localDatabase, detector, flowRegistry, operationFactory, appConfig, autoUpdateService);
    }
}
