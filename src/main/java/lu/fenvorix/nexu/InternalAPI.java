/*
 * Implements NexuAPI for the flows. It lists cards through CardDetector and keeps those that a
 * registered ProductAdapter accepts, and it stores open token connections under fresh TokenIds. It
 * runs named flows from FlowRegistry on one daemon thread, so flows run one after another in
 * submission order while each caller waits for its result. blockTasks and currentTask hold the
 * shared state of that queue: while the flag is set, execute answers UPDATE_IN_PROGRESS at once,
 * and currentTask holds the last submitted future.
 */
package lu.fenvorix.nexu;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lu.fenvorix.nexu.api.AppConfig;
import lu.fenvorix.nexu.api.DetectedCard;
import lu.fenvorix.nexu.api.EidApi;
import lu.fenvorix.nexu.api.EnvironmentInfo;
import lu.fenvorix.nexu.api.Execution;
import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.api.Product;
import lu.fenvorix.nexu.api.ProductAdapter;
import lu.fenvorix.nexu.api.TokenId;
import lu.fenvorix.nexu.api.flow.BasicOperationStatus;
import lu.fenvorix.nexu.api.flow.OperationFactory;
import lu.fenvorix.nexu.api.flow.OperationResult;
import lu.fenvorix.nexu.flow.Flow;
import lu.fenvorix.nexu.flow.FlowRegistry;
import lu.fenvorix.nexu.flow.operation.CoreOperationStatus;
import lu.fenvorix.nexu.generic.DatabaseCardAdapter;
import lu.fenvorix.nexu.generic.SCDatabase;
import lu.fenvorix.nexu.view.core.UIDisplay;
import lu.fenvorix.nexu.view.core.UIOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The API behind the flows: cards, product adapters, open token connections, and the flows
 * themselves, which run one at a time.
 */
public class InternalAPI implements NexuAPI {

    private static final Logger logger = LoggerFactory.getLogger(InternalAPI.class.getName());

    /**
     * The PKCS#11 middleware used for the eID card.
     */
    public static EidApi selectedEidApi = EidApi.EID_KLIENT;

    private final UIDisplay display;
    private final CardDetector detector;
    private final FlowRegistry flowRegistry;
    private final OperationFactory operationFactory;
    private final AppConfig appConfig;
    private final EnvironmentInfo environmentInfo = EnvironmentInfo.buildFromSystemProperties(System.getProperties());
    /**
     * Copy-on-write, so an iteration such as the tray menu's loop over getProductAdapters sees a
     * fixed snapshot while adapters are added.
     */
    private final List<ProductAdapter> adapters = new CopyOnWriteArrayList<>();
    /**
     * Its get rejects a null key, which is why getTokenConnection checks for null first.
     */
    private final Map<TokenId, SignatureTokenConnection> connections = new ConcurrentHashMap<>();
    /**
     * One daemon thread named "flow": tasks queue up and run strictly one at a time, and the
     * thread does not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "flow");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * While set, new flows are refused.
     */
    protected final AtomicBoolean blockTasks = new AtomicBoolean(false);
    /**
     * The flow running or last run.
     */
    protected Future<?> currentTask;

    private Product previousProductChoice;
    private DSSPrivateKeyEntry previousKey;

    public InternalAPI(UIDisplay display, SCDatabase database, CardDetector detector, FlowRegistry flowRegistry,
            OperationFactory operationFactory, AppConfig appConfig) {
        this.display = display;
        this.detector = detector;
        this.flowRegistry = flowRegistry;
        this.operationFactory = operationFactory;
        this.appConfig = appConfig;
        // Adapters are only ever appended, so the database adapter stays first in the list.
        registerProductAdapter(new DatabaseCardAdapter(database));
    }

    @Override
    public AppConfig getAppConfig() {
        return appConfig;
    }

    @Override
    public EnvironmentInfo getEnvironmentInfo() {
        return environmentInfo;
    }

    @Override
    public List<DetectedCard> detectCards() {
        return detector.detectCard();
    }

    @Override
    public List<Product> detectProducts() {
        // A card is kept when at least one adapter accepts it, and card order is preserved; a card
        // that no adapter accepts is dropped.
        return detectCards().stream().filter(card -> adapters.stream().anyMatch(adapter -> adapter.accept(card)))
                .collect(Collectors.toList());
    }

    @Override
    public void registerProductAdapter(ProductAdapter adapter) {
        adapters.add(adapter);
    }

    @Override
    public List<ProductAdapter> getProductAdapters() {
        return adapters;
    }

    @Override
    public TokenId registerTokenConnection(SignatureTokenConnection connection) {
        // Each registration creates a new TokenId, which the caller keeps for later lookups.
        final TokenId tokenId = new TokenId();
        connections.put(tokenId, connection);
        return tokenId;
    }

    @Override
    public SignatureTokenConnection getTokenConnection(TokenId tokenId) {
        // A null id yields null instead of the exception that ConcurrentHashMap.get throws for a
        // null key.
        return tokenId == null ? null : connections.get(tokenId);
    }

    @Override
    public Map<TokenId, SignatureTokenConnection> getConnections() {
        return connections;
    }

    @Override
    public <I, O> Execution<O> execute(String flowName, I request) {
        // Checked before the flow is looked up, so during an update no flow is created or queued.
        if (blockTasks.get()) {
            return new Execution<>(CoreOperationStatus.UPDATE_IN_PROGRESS);
        }
        final Flow<I, O> flow = flowRegistry.getFlow(flowName, display, this);
        flow.setOperationFactory(operationFactory);
        final Future<Execution<O>> task;
        // The lock keeps the submission and the assignment of currentTask together, so currentTask
        // is the last task queued by any thread.
        synchronized (this) {
            task = executor.submit(() -> flow.execute(this, request));
            currentTask = task;
        }
        try {
            // Blocks the caller until the flow thread has run this flow and every flow queued
            // before it.
            return task.get();
        } catch (ExecutionException | InterruptedException e) {
            // An ExecutionException wraps what the flow threw, so its cause is logged and
            // reported; an interrupt of the waiting thread is reported as it is.
            final Throwable cause = e instanceof ExecutionException ? e.getCause() : e;
            logger.error("Flow " + flowName + " failed", cause);
            final Execution<O> execution = new Execution<>(BasicOperationStatus.EXCEPTION);
            // String.valueOf turns a missing message into the text "null".
            execution.setErrorMessage(String.valueOf(cause.getMessage()));
            return execution;
        }
    }

    public OperationResult<?> performOperation(Class<? extends UIOperation> operationClass, String fxml, Object... params) {
        // Calls perform synchronously and returns its result.
        return operationFactory.getOperation(operationClass, fxml, params).perform();
    }

    public void setPreviousProductChoice(Product previousProductChoice) {
        this.previousProductChoice = previousProductChoice;
    }

    public void setPreviousKey(DSSPrivateKeyEntry previousKey) {
        this.previousKey = previousKey;
    }
}
