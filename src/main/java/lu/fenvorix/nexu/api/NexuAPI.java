package lu.fenvorix.nexu.api;

import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.util.List;
import java.util.Map;

public interface NexuAPI {

    AppConfig getAppConfig();

    EnvironmentInfo getEnvironmentInfo();

    List<DetectedCard> detectCards();

    /**
     * The detected cards that a registered product adapter serves.
     */
    List<Product> detectProducts();

    void registerProductAdapter(ProductAdapter adapter);

    List<ProductAdapter> getProductAdapters();

    TokenId registerTokenConnection(SignatureTokenConnection connection);

    SignatureTokenConnection getTokenConnection(TokenId tokenId);

    Map<TokenId, SignatureTokenConnection> getConnections();

    /**
     * Runs the flow of this name on the request.
     */
    <I, O> Execution<O> execute(String flowName, I request);
}
