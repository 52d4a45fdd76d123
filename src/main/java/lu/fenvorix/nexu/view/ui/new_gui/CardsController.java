/*
 * Builds a screen listing the smart cards found by a CardDetector. On initialization it hides the
 * header's leading icon. It shows the signed-in user's full name and starts the logout timer, or
 * blanks and hides the identity widget when nobody is authenticated. It then runs detection. With
 * no cards, the reader list is removed from the detected-cards box and only the "no cards" label
 * stays. Otherwise the label is removed, and each card gets one single-pane Accordion holding a
 * two-column grid of name, index and ATR rows.
 */
package lu.fenvorix.nexu.view.ui.new_gui;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Accordion;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import lu.fenvorix.nexu.CardDetector;
import lu.fenvorix.nexu.api.DetectedCard;
import lu.fenvorix.nexu.login.UserData;
import lu.fenvorix.nexu.view.components.Header;
import lu.fenvorix.nexu.view.components.UserIdentity;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

///<summary> Populates the GUI with the list of card reader details for the detected cards. </summary>
public class CardsController extends AbstractUIOperationController<Void> implements Initializable {
    private static final Logger logger = LoggerFactory.getLogger(CardsController.class.getName());
    @FXML
    private Header header;

    @FXML
    private UserIdentity userIdentity;

    @FXML
    private VBox detectedCardsVBox;

    @FXML
    private Label noCardsDetectedLabel;

    @FXML
    private VBox cardReadersVBox;

    @SuppressWarnings("unchecked")
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        header.removeLeadingIcon();

        // When nobody is authenticated, the name is blanked and the widget hidden. A hidden JavaFX
        // node still takes layout space unless it is also made unmanaged.
        if (!UserData.getInstance().isAuthenticated()){
            userIdentity.setUserName("");
            userIdentity.setVisible(false);
        }
        else {
            userIdentity.setUserName(UserData.getInstance().getUserInfo().getFull_name());
            userIdentity.startLogoutTimer(resources);
        }

        CardDetector detector = new CardDetector();
        logger.info("Detecting card readers...");
        List<DetectedCard> detectedCardsList = detector.detectCard();
        // Exactly one of the two sibling nodes is removed, so the box ends up showing either the
        // label or the reader list, never both.
        if (detectedCardsList.size() == 0) {
            detectedCardsVBox.getChildren().remove(cardReadersVBox);
            logger.warn("No cards detected!");
        } else {
            detectedCardsVBox.getChildren().remove(noCardsDetectedLabel);
            createReaderDetails(resources, detectedCardsList);
            logger.info("Card readers found, count: " + detectedCardsList.size());
        }
    }

    ///<summary> Appends the detected list card readers into the GUI list of details</summary>
    ///<param name="resources">The resource bundle for localization</param>
    ///<param name="detectedCardList">The detected list cards</param>
    private void createReaderDetails(ResourceBundle resources, List<DetectedCard> detectedCardList) {
        // Accordions are appended in list order. Each card has its own Accordion holding a single
        // pane, so expanding one card never collapses another, as it would if the panes shared an
        // Accordion.
        for (DetectedCard detectedCard : detectedCardList) {
            Accordion cardReaderAccordion = createCardReaderTitledPane(resources, detectedCard);
            cardReadersVBox.getChildren().add(cardReaderAccordion);
        }
    }

    ///<summary>Populates the details of one card reader in one titled pane</summary>
    ///<param name="resources">The resources for localization</param>
    ///<param name="detectedCard">The detected card details</param>
    @SuppressWarnings("unchecked")
    private Accordion createCardReaderTitledPane(ResourceBundle resources, DetectedCard detectedCard) {
        VBox contentVBox = new VBox();
        contentVBox.setStyle("-fx-padding: 10 0 10 0;");

        GridPane gridPane = new GridPane();
        gridPane.setVgap(15d);
        gridPane.setHgap(50d);

        ColumnConstraints firstColumnConstraints = new ColumnConstraints();
        // Stops the caption column from shrinking below 50 pixels when the grid is narrow.
        firstColumnConstraints.setMinWidth(50);
        gridPane.getColumnConstraints().add(firstColumnConstraints);

        String leadingStyleClass = "regular";
        // Holds two style classes in one string. Splitting on ", " yields "medium" and
        // "font-size-10", which are added to each value label and to the tooltip.
        String valuesStyleClass = "medium, font-size-10";

        Label cardNameLeading = new Label(resources.getString("main.screen.cards.detected.card.name"));
        cardNameLeading.getStyleClass().add(leadingStyleClass);

        Label cardName = new Label(detectedCard.getTerminalLabel());
        cardName.getStyleClass().addAll(valuesStyleClass.split(", "));

        // Unlike the card-name caption, the "Index" and "ATR" captions are literal strings rather
        // than bundle lookups.
        Label terminalIndexLeading = new Label("Index");
        terminalIndexLeading.getStyleClass().add(leadingStyleClass);

        Label terminalIndex = new Label(String.valueOf(detectedCard.getTerminalIndex()));
        terminalIndex.getStyleClass().addAll(valuesStyleClass.split(", "));

        Label atrLeading = new Label("ATR");
        atrLeading.getStyleClass().add(leadingStyleClass);

        Label atrValue = new Label(detectedCard.getAtr());
        atrValue.getStyleClass().addAll(valuesStyleClass.split(", "));
        // The tooltip repeats the full ATR text, so the value can still be read if the column
        // width cuts the label short.
        Tooltip tooltip = new Tooltip(atrValue.getText());
        tooltip.getStyleClass().addAll(valuesStyleClass.split(", "));
        Tooltip.install(atrValue, tooltip);

        // Column 0 holds the captions and column 1 the values, on rows 0 to 2: name, index, then
        // ATR.
        gridPane.add(cardNameLeading, 0, 0);
        gridPane.add(cardName, 1, 0);
        gridPane.add(terminalIndexLeading, 0, 1);
        gridPane.add(terminalIndex, 1, 1);
        gridPane.add(atrLeading, 0, 2);
        gridPane.add(atrValue, 1, 2);

        contentVBox.getChildren().add(gridPane);

        Accordion accordion = new Accordion();
        // The pane title repeats the terminal label, so the name is visible while the pane is
        // collapsed.
        accordion.getPanes().add(new TitledPane(detectedCard.getTerminalLabel(), contentVBox));
        accordion.getStyleClass().add("accordion");

        return accordion;
    }
}
