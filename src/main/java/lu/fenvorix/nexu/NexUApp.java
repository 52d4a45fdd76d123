/*
 * Starts the desktop program inside JavaFX. start links a display and an operation factory to each
 * other and loads the smart-card database from the home folder. It then has the subclass's
 * APIBuilder build the NexuAPI, and opens the HTTP server, the tray menu and, through afterStart,
 * the main window, in that order. Each configured plugin is created by reflection and initialized
 * with the API; a plugin that also handles HTTP gets its own path on the loopback address. The
 * subclass supplies the flow registry, the tray menu, the API builder and the update service.
 */
package lu.fenvorix.nexu;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Executors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

import lu.fenvorix.nexu.api.AppConfig;
import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.api.flow.OperationFactory;
import lu.fenvorix.nexu.api.plugin.HttpPlugin;
import lu.fenvorix.nexu.api.plugin.HttpResponse;
import lu.fenvorix.nexu.api.plugin.SignaturePlugin;
import lu.fenvorix.nexu.flow.BasicOperationFactory;
import lu.fenvorix.nexu.flow.FlowRegistry;
import lu.fenvorix.nexu.generic.SCDatabase;
import lu.fenvorix.nexu.update.VersionVerifier;
import lu.fenvorix.nexu.view.core.StandaloneUIDisplay;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The JavaFX application: builds the API, initializes the configured plugins, serves the HTTP
 * plugins on localhost, and shows the tray menu and the main window.
 */
public abstract class NexUApp extends Application {

	private static final Logger logger = LoggerFactory.getLogger(NexUApp.class.getName());

	private Stage primaryStage;
	private OperationFactory operationFactory;

	@Override
	public void start(Stage primaryStage) throws Exception {
		this.primaryStage = primaryStage;
		// Closing the main window leaves the program in the tray.
		Platform.setImplicitExit(false);
		final AppConfig config = getConfig();
		final StandaloneUIDisplay display = new StandaloneUIDisplay();
		final BasicOperationFactory basicOperationFactory = new BasicOperationFactory();
		// The display and the factory refer to each other, so both links are set before either is
		// handed on.
		basicOperationFactory.setDisplay(display);
		display.setOperationFactory(basicOperationFactory);
		operationFactory = basicOperationFactory;

		// When the file is missing, ProductDatabaseLoader.load falls back to the bundled resource
		// or to an empty database.
		final SCDatabase database = ProductDatabaseLoader.load(SCDatabase.class,
				new File(config.getNexuHome(), "database-smartcard.xml"));
		final NexuAPI api = getAPIBuilder().build(display, config, getFlowRegistry(), database, operationFactory,
				getAutoUpdateService(operationFactory));
		startHttpServer(api, config);
		createSystrayMenu(operationFactory, api);
		afterStart(api);
	}

	private void startHttpServer(NexuAPI api, AppConfig config) throws ReflectiveOperationException, IOException {
		// Bound to the loopback address only, on the configured port; a backlog of 0 leaves the
		// queue length to the system.
		final HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), config.getBindingPort()), 0);
		for (Map.Entry<String, String> plugin : config.getPlugins().entrySet()) {
			// The configured value must name a class with a no-argument constructor; a class that
			// cannot be loaded or created ends start with an exception.
			final SignaturePlugin signaturePlugin = (SignaturePlugin) Class.forName(plugin.getValue())
					.getDeclaredConstructor().newInstance();
			signaturePlugin.init(plugin.getKey(), api).forEach(message -> logger.info(plugin.getKey() + ": " + message));
			if (signaturePlugin instanceof HttpPlugin) {
				// The plugin receives the part of the path after its context: with key "rest", a
				// request for /rest/sign reaches process as "sign".
				final String context = "/" + plugin.getKey() + "/";
				server.createContext(context, exchange -> {
					exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
					// Preflight requests get a 204 with no body (length -1) and never reach the
					// plugin.
					if ("OPTIONS".equals(exchange.getRequestMethod())) {
						exchange.getResponseHeaders().set("Access-Control-Allow-Headers", "Content-Type");
						exchange.sendResponseHeaders(204, -1);
						exchange.close();
						return;
					}
					final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
					final HttpResponse response = ((HttpPlugin) signaturePlugin).process(api,
							exchange.getRequestURI().getPath().substring(context.length()), body);
					final byte[] content = response.getContent().getBytes(StandardCharsets.UTF_8);
					exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
					// The length is the UTF-8 byte count rather than the character count, so
					// non-ASCII JSON is sent in full.
					exchange.sendResponseHeaders(response.getHttpStatus().getHttpCode(), content.length);
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(content);
					}
				});
			}
		}
		// Handlers run on a pool of daemon threads named "http", so several requests can be
		// processed at once and none of them keeps the JVM alive.
		server.setExecutor(Executors.newCachedThreadPool(runnable -> {
			final Thread thread = new Thread(runnable, "http");
			thread.setDaemon(true);
			return thread;
		}));
		server.start();
		logger.info("Listening on " + server.getAddress());
	}

	protected AppConfig getConfig() {
		return NexuLauncher.getConfig();
	}

	/**
	 * Checks for an update, so that the navigation shows it, then shows the main window.
	 */
	protected void afterStart(NexuAPI api) {
		final AppConfig config = getConfig();
		// The result goes into the shared UpdateData, which ScreenManager.showUpdateScreen reads
		// later.
		config.getUpdateData().setHasUpdate(new VersionVerifier().checkForUpdates(config.getApplicationVersion()));
		try {
			ScreenManager.getInstance().showMainScreen(primaryStage, operationFactory);
		} catch (IOException e) {
			throw new NexuException("Cannot show the main window", e);
		}
	}

	protected abstract FlowRegistry getFlowRegistry();

	protected abstract SystrayMenu createSystrayMenu(OperationFactory operationFactory, NexuAPI api);

	protected abstract APIBuilder getAPIBuilder();

	protected abstract IAutoUpdateService getAutoUpdateService(OperationFactory operationFactory);
}
