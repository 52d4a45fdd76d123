package lu.fenvorix.nexu.view.ui.new_gui;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.VBox;

import lu.fenvorix.nexu.flow.StageHelper;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Controller zodpovedný za obsluhu PIN klávesnice */
public class PinInputController extends AbstractUIOperationController<char[]> implements Initializable {

	private static final Logger logger = LoggerFactory.getLogger(PinInputController.class);

	@FXML
	private Button bZero;
	@FXML
	private Button bOne;
	@FXML
	private Button bTwo;
	@FXML
	private Button bThree;
	@FXML
	private Button bFour;
	@FXML
	private Button bFive;
	@FXML
	private Button bSix;
	@FXML
	private Button bSeven;
	@FXML
	private Button bEight;
	@FXML
	private Button bNine;
	@FXML
	private Button ok;
	@FXML
	private Button cancel;
	@FXML
	private Label passwordPrompt;
	@FXML
	private PasswordField password;

	@FXML
	private VBox vboxContainer;
	@FXML
	private CheckBox usePreviousPin;

	private Dialog<String> pinDialog;

	/**
	 * Both bounds apply to the trimmed text and are inclusive. With the defaults, a PIN of 4 to 8
	 * characters passes the length check.
	 */
	private Long minLength = 4L;
	private Long maxLength = 8L;

	// PIN offered by the "use previous PIN" checkbox
	private String previousPinValue;


	/**
	 * Nastaví minimálnu dĺžku PIN-u
	 *
	 * @param minLength Minimálna dĺžka
	 */
	public void setMinLength(Long minLength) {
		this.minLength = minLength;
	}

	/**
	 * Nastaví maximálnu dĺžku PIN-u
	 *
	 * @param maxLength Maximálna dĺžka
	 */
	public void setMaxLength(Long maxLength) {
		this.maxLength = maxLength;
	}

	/**
	 * Nastaví dialóg, ktorý sa zobrazuje pri zadávaní PIN-u
	 *
	 * @param pinDialog Dialóg.
	 */
	public void setPinDialog(Dialog<String> pinDialog) {
		this.pinDialog = pinDialog;
	}

	/**
	 * Inicializuje kontroler - nastaví prvky ovládania, ich fungovanie a údaje do nich
	 *
	 * @param location  Umiestnenie koreňovej cesty, použije sa na relatívne cesty
	 * @param resources Lokalizovane súbory.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Each keypad button appends one digit and re-validates at once, so the hint follows every
		// press.
		bZero.setOnAction(e -> addToPassword("0", resources));
		bOne.setOnAction(e -> addToPassword("1", resources));
		bTwo.setOnAction(e -> addToPassword("2", resources));
		bThree.setOnAction(e -> addToPassword("3", resources));
		bFour.setOnAction(e -> addToPassword("4", resources));
		bFive.setOnAction(e -> addToPassword("5", resources));
		bSix.setOnAction(e -> addToPassword("6", resources));
		bSeven.setOnAction(e -> addToPassword("7", resources));
		bEight.setOnAction(e -> addToPassword("8", resources));
		bNine.setOnAction(e -> addToPassword("9", resources));
		ok.setDefaultButton(true);
		ok.setCancelButton(false);
		cancel.setDefaultButton(false);
		cancel.setCancelButton(true);
		// OK and Cancel run their logic from mouse-click handlers, not action handlers. Enter
		// reaches handleOk only through the key handlers on the field and the container.
		ok.setOnMouseClicked(e -> handleOk(resources));
		cancel.setOnMouseClicked(e -> handleCancel(resources));
		password.setSkin(new VisiblePasswordFieldSkin(password));
		// A key-pressed event arrives before the typed character is in the field. The typed and
		// released handlers repeat the check so the final text is validated.
		password.setOnKeyPressed(event -> {
			if (event.getCode() == KeyCode.ENTER) {
				handleOk(resources);
			} else {
				checkPinFormatCorrect(resources);
			}
		});
		password.setOnInputMethodTextChanged(e -> {
			checkPinFormatCorrect(resources);
		});
		password.setOnKeyTyped(e -> checkPinFormatCorrect(resources));
		password.setOnKeyReleased(e -> checkPinFormatCorrect(resources));

		usePreviousPin.setVisible(false);
		usePreviousPin.setManaged(false); // Make sure it doesn't take up space when hidden

		// Add tooltip to the checkbox
		Tooltip tooltip = new Tooltip(resources.getString("button.tooltip.set.as.previous.pin"));
		tooltip.setStyle("-fx-font-size: 14px;");
		usePreviousPin.setTooltip(tooltip);

		// Checking fills the field with the stored previous PIN. Unchecking clears the whole
		// field, including anything typed by hand.
		usePreviousPin.setOnAction(e -> {
			if (usePreviousPin.isSelected()) {
				password.setText(previousPinValue);
			} else {
				password.clear();
			}
		});

		vboxContainer.setOnKeyPressed(event -> {
			if (event.getCode() == KeyCode.ENTER) {
				handleOk(resources);
			}
		});
	}

	/**
	 * Spracuje ovládací prvok Cancel - zatvorí dialógové okno a vráti prázdny reťazec (password).
	 *
	 * @param resources Lokalizovane súbory.
	 */
	private void handleCancel(ResourceBundle resources) {
		// Cancel reports an empty string as the dialog result.
		pinDialog.setResult("");
		pinDialog.close();
	}

	/**
	 * Spracuje ovládací prvok Ok - zatvorí dialógové okno a vráti poslednú zadanú správu (password).
	 *
	 * @param resources Lokalizovane súbory.
	 */
	private void handleOk(ResourceBundle resources) {
		// The dialog closes only when the format check passes. The returned PIN is trimmed,
		// matching the text that was validated.
		if (checkPinFormatCorrect(resources)) {
			pinDialog.setResult(password.getText().trim());
			pinDialog.close();
		}
	}

	/**
	 * Overí, či zadaný reťazec (password) má správny formát, t. j. či obsahuje len číslice a či má správnu dĺžku.
	 *
	 * @param resources Lokalizovane súbory.
	 * @return V prípade správneho formátu vráti pravdivú hodnotu, inak nepravdivú.
	 */
	private boolean checkPinFormatCorrect(ResourceBundle resources) {
		boolean isPinFormatCorrect = false;
		if (password.getText().trim().length() >= minLength && password.getText().trim().length() <= maxLength) {
			try {
				Long.parseLong(password.getText().trim());
				isPinFormatCorrect = true;
			} catch (NumberFormatException e) {
				// password isn't composed of digits only
				updateHintLabel(resources.getString("main.screen.nfqes.vsc.login.pin.error.digits.only"));
			}
		} else {
			// Example: with bounds 4 and 8, "{0}" and "{1}" in the message become "4" and "8".
			updateHintLabel(resources.getString("main.screen.nfqes.vsc.login.pin.error.wrong.length.param")
					.replace("{0}", minLength.toString()).replace("{1}", maxLength.toString()));
		}
		// if PIN is correct, the hint label is cleared so that no previous error hint stays displayed
		if (isPinFormatCorrect) {
			updateHintLabel("");
		}
		return isPinFormatCorrect;
	}

	/**
	 * Aktualizuje indikačný text (hint label) používateľovi.
	 *
	 * @param contentText Nový text indikačného textu (hintu)
	 */
	private void updateHintLabel(String contentText) {
		// Posted to the FX thread. The hint is always styled red; a valid PIN hides the error by
		// setting empty text.
		Platform.runLater(() -> {
			passwordPrompt.setText(contentText);
			passwordPrompt.setStyle("-fx-text-fill: red;");
			passwordPrompt.getStyleClass().add("font-size-10");
		});

	}

	/**
	 * Pripojí na koniec zadávaného hesla zadané číslo alebo hodnotu
	 *
	 * @param numeralToAdd Pridané číslo alebo hodnota
	 * @param resources Lokalizovane súbory.
	 */
	private void addToPassword(String numeralToAdd, ResourceBundle resources) {
		password.appendText(numeralToAdd);
		checkPinFormatCorrect(resources);
	}

	/**
	 * Nastaví hodnotu predchádzajúceho PIN-u a podľa nej zobrazí alebo skryje checkbox.
	 *
	 * @param previousPin predchádzajúci PIN.
	 */
	public void setPreviousPin(String previousPin) {
		// A null hides the checkbox but leaves any earlier stored PIN in place.
		if (previousPin != null) {
			this.previousPinValue = previousPin;
			usePreviousPin.setVisible(true);
			usePreviousPin.setManaged(true);
		} else {
			// Bez predchádzajúceho PIN-u sa checkbox skryje.
			usePreviousPin.setVisible(false);
			usePreviousPin.setManaged(false);
		}
	}

	/**
	 * (Checkbox)Nastavenie viditeľnosti checkboxu.
	 *
	 * @param enable Expect true/false.
	 */
	public void enableSetPreviousPinOption(boolean enable) {
		// The null check allows calling this before the FXML fields are injected. Visible and
		// managed are set together so a hidden checkbox takes no layout space.
		if (usePreviousPin != null) {
			usePreviousPin.setVisible(enable);
			usePreviousPin.setManaged(enable);
		}
	}


	/**
	 * Nastaví názov okna (Title) podľa parametrov 'params'.
	 */
	@Override
	public void init(Object... params) {
		// Expects at least two parameters. The second must be a String and is used for the window
		// title.
		StageHelper.getInstance().setTitle((String) params[1], "password.title");
	}

	/**
	 * Nastaví indikačný text (hint); ak je text prázdny, použije sa predvolený text.
	 *
	 * @param text Nový indikačný text.
	 * @param resources Lokalizovane súbory.
	 */
	public void setPromptText(String text, ResourceBundle resources) {
		if (text == null || text.isEmpty()) {
			passwordPrompt.setText(resources.getString("password.input"));
		} else {
			passwordPrompt.setText(text);
		}
	}
}
