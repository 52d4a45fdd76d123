/*
 * Builds the smart-card screen on SmartCardBaseController and uses its fields: resources, config,
 * header, user identity, certificate list, selected certificate and current card. initialize wires
 * the selection listeners and the key-pair form, then defers the card read to a later JavaFX
 * pulse. retrieveCardInformation loads the card, certificates and keys only for the GEMALTO type.
 * refreshUpdate recomputes which buttons are enabled after each selection change and after a card
 * read. A successful add reloads the key list.
 */
package lu.fenvorix.nexu.view.ui.new_gui;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.util.Pair;

import lu.fenvorix.nexu.NexuLauncher;
import lu.fenvorix.nexu.api.card.Details;
import lu.fenvorix.nexu.api.card.KeyInfo;
import lu.fenvorix.nexu.api.card.KeyPairDetail;
import lu.fenvorix.nexu.flow.card.CardInfo;
import lu.fenvorix.nexu.flow.card.CardOperations;
import lu.fenvorix.nexu.flow.card.CardType;
import lu.fenvorix.nexu.login.UserData;
import lu.fenvorix.nexu.view.data.KeyItem;
import lu.fenvorix.nexu.view.data.KeySpecs;

/**
 * The "smart-card" screen: the NFQES card with its certificates and key pairs, their details, and
 * a form that adds a key pair.
 */
public class SmartCardController extends SmartCardBaseController {

	@FXML
	private ListView<KeyItem> keysListView;

	@FXML
	private Button showKey;

	@FXML
	private ChoiceBox<Integer> keySizeChoiceBox;

	@FXML
	private TextField keyLabelTextField;

	@FXML
	private TextField keyIdTextField;

	@FXML
	private TextField keyExponentTextField;

	@FXML
	private Button addKeyPair;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Kept in a field because showKeyDetails reads its labels from it and
		// retrieveCardInformation passes it on later.
		this.resources = resources;
		config = NexuLauncher.getConfig();
		header.removeLeadingIcon();
		// An unauthenticated user gets an empty, hidden identity area. An authenticated one sees
		// the full name, and the logout timer starts.
		if (!UserData.getInstance().isAuthenticated()) {
			userIdentity.setUserName("");
			userIdentity.setVisible(false);
		} else {
			userIdentity.setUserName(UserData.getInstance().getUserInfo().getFull_name());
			userIdentity.startLogoutTimer(resources);
		}

		// selectedCert is updated before refreshUpdate, so the certificate button reflects the new
		// selection.
		certsList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			selectedCert = newValue;
			refreshUpdate();
		});
		keysListView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> refreshUpdate());
		// refreshUpdate disables this button whenever no key is selected, so showKeyDetails is not
		// reached with null through it.
		showKey.setOnAction(event -> showKeyDetails(keysListView.getSelectionModel().getSelectedItem()));

		keySizeChoiceBox.getItems().setAll(KEY_2K, KEY_3K, KEY_4K);
		keySizeChoiceBox.setValue(KEY_4K);
		keyLabelTextField.setText(KEY_LABEL_DEFAULT);
		keyIdTextField.setText(KEY_ID_DEFAULT);
		keyExponentTextField.setText(KEY_EXPONENT_DEFAULT);
		addKeyPair.setOnAction(event -> {
			// The size comes unchanged from the choice box, while the text fields are trimmed, so
			// an id typed as " 01 " is passed as "01".
			final KeySpecs specs = new KeySpecs(keySizeChoiceBox.getValue(), keyLabelTextField.getText().trim(),
					keyIdTextField.getText().trim(), keyExponentTextField.getText().trim());
			// The key list is reloaded only when performAddKeyPair returns a non-empty result. The
			// button is disabled while currentCardInfo is null.
			if (!performAddKeyPair(specs).isEmpty()) {
				retrieveKeys(currentCardInfo.getCardType());
			}
		});
		// Runs once before the card is read, so the buttons start in the state that matches no
		// selection and no card.
		refreshUpdate();
		// Read after the view is shown, because the card may ask for its PIN.
		Platform.runLater(this::retrieveCardInformation);
	}

	/**
	 * Only an NFQES card is read; any other leaves the screen with no certificates and keys.
	 */
	@Override
	protected void retrieveCardInformation() {
		final CardInfo card = getCard();
		// A null card or any type other than GEMALTO skips every read and leaves currentCardInfo
		// as it was.
		if (card != null && card.getCardType().equals(CardType.GEMALTO)) {
			currentCardInfo = card;
			// The PIN check comes first, then the reads run in order: card, certificates, keys.
			checkRequestPinCode(resources, card);
			retrieveCard(card.getCardType());
			retrieveCerts(card.getCardType());
			retrieveKeys(card.getCardType());
		}
		// Runs on both paths, so the add button becomes enabled only once a GEMALTO card has been
		// stored.
		refreshUpdate();
	}

	@Override
	protected void refreshUpdate() {
		showCert.setDisable(selectedCert == null);
		showKey.setDisable(keysListView.getSelectionModel().getSelectedItem() == null);
		addKeyPair.setDisable(currentCardInfo == null);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void retrieveKeys(CardType cardType) {
		// The map must hold a "keys" list whose entries each carry a KeyPairDetail under "pair". A
		// missing list makes the loop throw NullPointerException.
		final Map<String, Object> keysInfo = CardOperations.printKeysInfo(cardType, Details.ATTRIBUTES);
		// Clearing first means a reload after an add replaces the list instead of appending to it.
		keysListView.getItems().clear();
		for (Map<String, Object> key : (List<Map<String, Object>>) keysInfo.get("keys")) {
			final KeyInfo publicKey = ((KeyPairDetail) key.get("pair")).getInfoPublic();
			// Only the public half of each pair is shown. Its size becomes text through
			// String.valueOf, e.g. 2048 becomes "2048".
			keysListView.getItems().add(new KeyItem(publicKey.getId(), publicKey.getLabel(),
					String.valueOf(publicKey.getSize()), publicKey.getCipher(), publicKey.getDetails()));
		}
	}

	private void showKeyDetails(KeyItem key) {
		// The key's label is both the dialog title and the first row, followed by the id, size,
		// cipher and attributes in that order.
		dialogKeyInfo(key.getLabel(), List.of(
				new Pair<>(resources.getString("main.screen.nfqes.sc.key.detail.label"), key.getLabel()),
				new Pair<>(resources.getString("main.screen.nfqes.sc.key.detail.id"), key.getId()),
				new Pair<>(resources.getString("main.screen.nfqes.sc.key.detail.size"), key.getSize()),
				new Pair<>(resources.getString("main.screen.nfqes.sc.key.detail.cipher"), key.getCipher()),
				new Pair<>(resources.getString("main.screen.nfqes.sc.key.detail.attributes"), key.getDetails())));
	}
}
