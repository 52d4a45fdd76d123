/*
 * Collects a numeric password. Digit buttons append to the field. OK, the field's own action and
 * Enter on the container all submit the text as a char array, and Cancel signals a user cancel.
 * After wiring, it keeps requesting focus for the field on later FX passes until the field has it,
 * with at most five tries. init sets the window title from the second argument.
 */
package lu.fenvorix.nexu.view.ui;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.VBox;

import lu.fenvorix.nexu.flow.StageHelper;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasswordInputController extends AbstractUIOperationController<char[]> implements Initializable{
	
	private final static Logger logger = LoggerFactory.getLogger(PasswordInputController.class);
	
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

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		this.bZero.setOnAction(e -> addToPassword("0"));
		this.bOne.setOnAction(e -> addToPassword("1"));
		this.bTwo.setOnAction(e -> addToPassword("2"));
		this.bThree.setOnAction(e -> addToPassword("3"));
		this.bFour.setOnAction(e -> addToPassword("4"));
		this.bFive.setOnAction(e -> addToPassword("5"));
		this.bSix.setOnAction(e -> addToPassword("6"));
		this.bSeven.setOnAction(e -> addToPassword("7"));
		this.bEight.setOnAction(e -> addToPassword("8"));
		this.bNine.setOnAction(e -> addToPassword("9"));
		
		this.ok.setOnAction(e -> submit());
		this.password.setOnAction(e -> submit());
		this.cancel.setOnAction(e -> signalUserCancel());

        //never remove password.requestFocus line of code!
		Platform.runLater(new Runnable() {
            @Override
            public void run() {
            	passwordRequestFocus(5);
            }
        });

		// Lets Enter submit even when focus sits on another control in the container, such as a
		// digit button.
		vboxContainer.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                submit();
            }
        });
	}
	
	/**
	 * An empty field yields a zero-length array, not null.
	 */
	private void submit() {
		signalEnd(password.getText().toCharArray());
	}
	
	/**
	 * Each pass tries only while the field lacks focus, and then queues the next pass with max
	 * lowered by one. Starting from 5, passes run with max 5, 4, 3, 2 and 1, which gives five
	 * requestFocus calls at most. The chain stops at the first pass that finds the field focused.
	 */
	private void passwordRequestFocus(final int max)
	{
		if ( max > 0 ) {
			Platform.runLater(new Runnable() {
				public void run() {
					if ( ! password.isFocused() ) {
						password.requestFocus();
						passwordRequestFocus(max -1);
					}
				}
			});
		}
	}
	
	private void addToPassword(String numeralToAdd) {
		this.password.appendText(numeralToAdd);
	}
	
	@Override
	public void init(Object... args) {
		// args[0] is unused, and args[1] must be the application name as a String.
		final String applicationName = (String)args[1];
		StageHelper.getInstance().setTitle(applicationName, "password.title");
	}
}
