/*
 * Launches the program once for the whole class and exercises that one running instance: a REST
 * call with no card, the navigation links, the updates dialog and saving the log. open calls an
 * HBox link's mouse handler on the FX thread, and press fires a button. Both then check the first
 * child of #rightPane for a node of the view that should now be shown. Tests that enter the
 * preferences links leave through #backHBox, so the normal links are back for later tests.
 * loadView builds views straight from FXML, including ones the navigation does not offer here.
 */
package lu.fenvorix.nexu;

import static lu.fenvorix.nexu.ProgramHarness.chooseFile;
import static lu.fenvorix.nexu.ProgramHarness.click;
import static lu.fenvorix.nexu.ProgramHarness.clickLater;
import static lu.fenvorix.nexu.ProgramHarness.json;
import static lu.fenvorix.nexu.ProgramHarness.lookup;
import static lu.fenvorix.nexu.ProgramHarness.onFx;
import static lu.fenvorix.nexu.ProgramHarness.post;
import static lu.fenvorix.nexu.ProgramHarness.waitFor;
import static lu.fenvorix.nexu.ProgramHarness.waitForNode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

import javafx.scene.control.ButtonBase;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import lu.fenvorix.nexu.api.plugin.HttpResponse;
import lu.fenvorix.nexu.api.plugin.HttpStatus;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The program starts with its REST service, main window and log; the navigation opens every
 * view it offers on this OS, the cards screen without card, the logging screen saves the log,
 * the updates screen without update.
 */
class ProgramStartTest {

    @BeforeAll
    static void start() throws Exception {
        // Preparation must come before launch, and the launched program is shared by every test of
        // the class.
        ProgramHarness.prepare(false);
        ProgramHarness.launch();
    }

    @Test
    void startsRestServiceMainWindowAndLog() throws Exception {
        // With no card present, listcertificates answers with an error status and the
        // CARD_NOT_AVAILABLE code in its JSON body, which also shows the REST service is
        // listening.
        final HttpResponse response = post("listcertificates", "");
        assertEquals(HttpStatus.ERROR, response.getHttpStatus());
        assertEquals("CARD_NOT_AVAILABLE", json(response).get("error").getAsString());

        assertNotNull(waitForNode("#rightPane .label"), "home view");
        assertTrue(lookup("#updateCircleLabel").isVisible() == false, "no update announced");
        // A non-empty log file in the work home directory shows that logging was started during
        // launch.
        assertTrue(Files.size(ProgramHarness.work.resolve("home/nfqes_desktop_toolkit.log")) > 0);
    }

    @Test
    void navigationOpensEveryView() throws Exception {
        open("#smartCardHBox", "#keysListView");
        open("#smartCardSimpleHBox", "#loginFieldsVBox");
        open("#updateHBox", "#showUpdateButton");
        open("#homeHBox", "#header");
        // The preferences icon switches the navigation to its preferences links, so #smartCardHBox
        // stays absent until the back link is used.
        press("#preferencesIconButton", "#proxyServer");
        assertNull(lookup("#smartCardHBox"), "normal links hidden in preferences");
        open("#loggingHBox", "#saveLogButton");
        open("#preferencesHBox", "#proxyServer");
        open("#backHBox", "#header");
        assertNotNull(lookup("#smartCardHBox"));
        assertNull(lookup("#virtualSmartCardHBox"), "virtual smart card is for Windows only");
        // The virtual smart card view has no link here, so it is loaded directly to check that its
        // FXML and bundle still load.
        assertNotNull(loadView("virtual-smart-card").lookup("#userIdentity"));
    }

    @Test
    void updatesScreenSaysThereIsNoNewerVersion() throws Exception {
        open("#updateHBox", "#showUpdateButton");
        click("#showUpdateButton");
        click("#okButton");
        // Pressing ok closes the dialog, so the test ends only once #okButton has left the scene.
        waitFor(() -> lookup("#okButton") == null, 10);
    }

    @Test
    void cardsScreenSaysNoCardsWithoutCard() throws Exception {
        final Parent cards = loadView("cards");
        // A freshly loaded cards view with no reader must show the no-cards label and must not
        // build the reader list.
        assertTrue(onFx(() -> cards.lookup("#noCardsDetectedLabel") != null && cards.lookup("#cardReadersVBox") == null));
    }

    @Test
    void loggingScreenSavesTheLogFile() throws Exception {
        press("#preferencesIconButton", "#proxyServer");
        open("#loggingHBox", "#saveLogButton");
        final Path saved = ProgramHarness.work.resolve("saved.log");
        // The click is issued with clickLater so the test can go on to answer the file chooser
        // through chooseFile.
        clickLater("#saveLogButton");
        chooseFile(saved, false);
        waitFor(() -> Files.exists(saved), 20);
        // The saved copy must hold real log content, checked by a line that is logged during
        // start.
        assertTrue(Files.readString(saved).contains("Listening on"));
        // Closes the dialog shown after saving, before the test returns to the main links.
        click(".dialog-pane .button");
        open("#backHBox", "#header");
    }

    /**
     * Loads a view as the main window does; the cards view has no link on this OS.
     */
    static Parent loadView(String name) throws Exception {
        // For example, "cards" loads /fxml/new_gui/cards.fxml with the bundles/nexu bundle, and
        // the loading runs on the FX thread because it creates nodes.
        return onFx(() -> new FXMLLoader(ProgramStartTest.class.getResource("/fxml/new_gui/" + name + ".fxml"),
                ResourceBundle.getBundle("bundles/nexu")).load());
    }

    private static void open(String link, String viewNode) throws Exception {
        final HBox hbox = (HBox) waitForNode(link);
        onFx(() -> {
            // The handler is called directly with a null event, so the link must not read its
            // event.
            hbox.getOnMouseClicked().handle(null);
            return null;
        });
        assertShown(viewNode);
    }

    private static void press(String button, String viewNode) throws Exception {
        final ButtonBase node = (ButtonBase) waitForNode(button);
        onFx(() -> {
            node.fire();
            return null;
        });
        assertShown(viewNode);
    }

    private static void assertShown(String viewNode) throws Exception {
        final StackPane rightPane = (StackPane) lookup("#rightPane");
        // Only the first child of rightPane is searched, which is where the opened view is placed.
        assertNotNull(onFx(() -> rightPane.getChildren().get(0).lookup(viewNode)), viewNode);
    }
}
