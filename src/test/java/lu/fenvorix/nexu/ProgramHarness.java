package lu.fenvorix.nexu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import backend.BackendServer;

import com.google.gson.JsonObject;

import dorkbox.systemTray.MenuItem;
import dorkbox.systemTray.SystemTray;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.security.Permission;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.TextInputControl;
import javafx.stage.Window;

import lu.fenvorix.nexu.api.plugin.HttpResponse;
import lu.fenvorix.nexu.rest.HttpSender;
import lu.fenvorix.nexu.rest.RequestMethod;

/**
 * Runs the program in this JVM as its launcher does, against a fresh backend stand-in, home
 * folder, user preferences and (on request) SoftHSM tokens, and drives it like a user.
 */
public final class ProgramHarness {

    public static final Path ROOT = Paths.get("").toAbsolutePath();
    public static final String EID_ATR = "3BDF18008131FE580031B964050E010073B401D300000022";
    public static final String NFQES_ATR = "3B7F96000080318065B0855956FB120FFE829000";
    public static final String LUXTRUST_ATR = "3B7D94000080318065B0831100C883009000";
    public static final String OTHER_ATR = "3B8F8001804F0CA000000306030001000000006A";

    public static Path work;
    public static BackendServer backend;
    public static int backendPort;
    public static int restPort;

    private ProgramHarness() {
    }

    /**
     * Starts the backend stand-in and, when asked, makes the SoftHSM tokens with its CA.
     */
    public static void prepare(boolean tokens) throws Exception {
        work = Files.createTempDirectory("nexu-test");
        Files.createDirectories(work.resolve("releases"));
        System.setProperty("java.util.prefs.userRoot", work.resolve("prefs").toString());
        backendPort = freePort();
        restPort = freePort();
        startBackend();
        if (tokens) {
            run("stubs/softhsm/make-tokens.sh", ROOT.resolve("target/softhsm").toString(), backendUrl());
        }
    }

    private static void startBackend() throws Exception {
        backend = BackendServer.start(backendPort, work.resolve("backend"), ROOT.resolve("stubs/backend/seed.json"),
                work.resolve("releases"));
    }

    /**
     * Takes these steps with the backend stand-in stopped, as on a machine that is offline, then
     * starts it again with its data.
     */
    public static void offline(Callable<?> steps) throws Exception {
        backend.stop();
        try {
            steps.call();
        } finally {
            startBackend();
        }
    }

    /**
     * Starts the program with its shipped configuration pointed at the stand-ins, auto update off,
     * and then these key, value pairs; returns when the main window shows.
     */
    public static void launch(String... config) throws Exception {
        final Properties shipped = new Properties();
        try (InputStream in = ProgramHarness.class.getResourceAsStream("/nexu-config.properties")) {
            shipped.load(in);
        }
        shipped.forEach((key, value) -> System.setProperty((String) key,
                ((String) value).replace("127.0.0.1:8787", "127.0.0.1:" + backendPort)));
        System.setProperty("nexu.home", work.resolve("home").toString());
        System.setProperty("http.server.port", String.valueOf(restPort));
        System.setProperty("auto.update.enabled", "false");
        for (int i = 0; i < config.length; i += 2) {
            System.setProperty(config[i], config[i + 1]);
        }
        restPort = Integer.parseInt(System.getProperty("http.server.port"));
        final Thread launcher = new Thread(() -> {
            try {
                NexuProLauncher.main(new String[0]);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        launcher.setDaemon(true);
        launcher.start();
        waitFor(() -> lookup("#navigationVBox") != null, 60);
    }

    public static String backendUrl() {
        return "http://127.0.0.1:" + backendPort;
    }

    public static HttpResponse post(String name, String json) {
        return new HttpSender().sendNoHeaderRequest("http://127.0.0.1:" + restPort + "/rest/" + name, RequestMethod.POST,
                json, null);
    }

    /**
     * Posts in the background, for requests that wait for a dialog.
     */
    public static CompletableFuture<HttpResponse> postLater(String name, String json) {
        return CompletableFuture.supplyAsync(() -> post(name, json));
    }

    public static JsonObject json(HttpResponse response) {
        return JsonParser.parseString(response.getContent()).getAsJsonObject();
    }

    /**
     * Puts a virtual card with this ATR into the first reader and waits until it is detected.
     */
    public static Process insertCard(String atr) throws Exception {
        final Process card = new ProcessBuilder("/usr/bin/python3", "stubs/card/virtual-card.py", atr)
                .directory(ROOT.toFile()).inheritIO().start();
        waitFor(() -> new CardDetector().detectCard().stream().anyMatch(c -> c.getAtr().equals(atr)), 20);
        return card;
    }

    public static void removeCard(Process card) throws Exception {
        card.destroy();
        card.waitFor();
        waitFor(() -> new CardDetector().detectCard().isEmpty(), 20);
    }

    public static <T> T onFx(Callable<T> task) throws Exception {
        final FutureTask<T> futureTask = new FutureTask<>(task);
        Platform.runLater(futureTask);
        return futureTask.get();
    }

    /**
     * The first node of any showing window that matches the CSS selector, or null.
     */
    public static Node lookup(String selector) {
        try {
            return onFx(() -> Window.getWindows().stream().filter(Window::isShowing)
                    .map(window -> window.getScene().getRoot().lookup(selector))
                    .filter(node -> node != null).findFirst().orElse(null));
        } catch (Exception e) {
            return null;
        }
    }

    public static Node waitForNode(String selector) throws Exception {
        waitFor(() -> lookup(selector) != null, 30);
        return lookup(selector);
    }

    /**
     * Fires the button; returns once it has run, or once the dialog that it opened is waiting.
     */
    public static void click(String selector) throws Exception {
        final ButtonBase button = (ButtonBase) waitForNode(selector);
        Platform.runLater(button::fire);
        onFx(() -> null);
    }

    /**
     * Fires the button without waiting, for buttons that open the desktop's own file chooser.
     */
    public static void clickLater(String selector) throws Exception {
        final ButtonBase button = (ButtonBase) waitForNode(selector);
        Platform.runLater(button::fire);
    }

    /**
     * Answers the desktop's file chooser: pastes the path (typing races its completion) and
     * confirms. An open dialog first needs its location field.
     */
    public static void chooseFile(Path file, boolean open) throws Exception {
        Thread.sleep(2000);
        run("bash", "-c", "printf %s '" + file + "' | xclip -selection clipboard >/dev/null 2>&1 && xdotool "
                + (open ? "key ctrl+l sleep 0.5 " : "") + "key ctrl+a ctrl+v sleep 0.5 key Return");
    }

    public static void type(String selector, String text) throws Exception {
        final TextInputControl field = (TextInputControl) waitForNode(selector);
        onFx(() -> {
            field.setText(text);
            return null;
        });
    }

    /**
     * Runs the entry of the program's tray menu that has this text.
     */
    public static void clickTrayItem(String text) {
        ((MenuItem) SystemTray.get().getMenu().getEntries().stream()
                .filter(entry -> text.equals(((MenuItem) entry).getText())).findFirst().get()).getCallback().actionPerformed(null);
    }

    /**
     * Answers the PIN dialog that a token opens.
     */
    public static void enterPin(String pin) throws Exception {
        type("#password", pin);
        click("#ok");
    }

    /**
     * Answers the PIN dialog if the token asks (once per login), then picks the first key.
     */
    public static void enterPinAndPickKey(String pin) throws Exception {
        waitFor(() -> lookup("#password") != null || lookup("#keys") != null, 30);
        if (lookup("#password") != null) {
            enterPin(pin);
        }
        waitForNode("#keys");
        click("#ok");
    }

    public static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        final long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(200);
        }
    }

    /**
     * Runs a command in the repository and returns its output; it must succeed.
     */
    public static String run(String... command) throws IOException, InterruptedException {
        final Process process = new ProcessBuilder(command).directory(ROOT.toFile()).redirectErrorStream(true).start();
        final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    /**
     * Stops System.exit from ending the tests: the exiting thread counts the latch down and waits.
     */
    @SuppressWarnings("removal")
    public static CountDownLatch trapExit() {
        final CountDownLatch exitRequested = new CountDownLatch(1);
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                if (Thread.currentThread().getName().startsWith("surefire") || Thread.currentThread().getName().equals("main")) {
                    return;
                }
                exitRequested.countDown();
                try {
                    Thread.sleep(Long.MAX_VALUE);
                } catch (InterruptedException e) {
                    throw new SecurityException(e);
                }
            }
        });
        return exitRequested;
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
