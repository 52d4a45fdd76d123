/*
 * Reserves room at the field's right edge for a button and lays the text area out in the rest of
 * the width. Pressing the button sets the visible flag and re-sets the text, so maskText returns
 * the text unmasked; releasing clears the flag and masks it again.
 */
package lu.fenvorix.nexu.view.ui.new_gui;

import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.skin.TextFieldSkin;

/**
 * A password field skin with a button that shows the typed text while it is held down.
 */
public class VisiblePasswordFieldSkin extends TextFieldSkin {

	private final Button showButton = new Button("\u25CE");
	private boolean visible;

	public VisiblePasswordFieldSkin(PasswordField passwordField) {
		super(passwordField);
		// Not focus-traversable, so Tab skips the button and focus stays in the password field.
		showButton.setFocusTraversable(false);
		showButton.getStyleClass().add("show-password-button");
		showButton.setOnMousePressed(event -> toggle(passwordField, true));
		showButton.setOnMouseReleased(event -> toggle(passwordField, false));
		getChildren().add(showButton);
	}

	private void toggle(PasswordField passwordField, boolean show) {
		visible = show;
		// Setting the same text again makes the skin mask it anew.
		final String text = passwordField.getText();
		// The caret is saved because setText moves it, and it is restored afterwards; a caret at 3
		// returns to 3.
		final int caret = passwordField.getCaretPosition();
		passwordField.setText(text + " ");
		passwordField.setText(text);
		passwordField.positionCaret(caret);
	}

	@Override
	protected String maskText(String txt) {
		// The skin asks maskText for the text to display; while visible is set, the real text is
		// returned.
		return visible ? txt : super.maskText(txt);
	}

	@Override
	protected void layoutChildren(double x, double y, double w, double h) {
		final double buttonWidth = showButton.prefWidth(h);
		// The text area gets the width minus the button's preferred width; for example, 200 wide
		// with a 24-wide button leaves 176, and the button fills the last 24.
		super.layoutChildren(x, y, w - buttonWidth, h);
		layoutInArea(showButton, x + w - buttonWidth, y, buttonWidth, h, 0, HPos.RIGHT, VPos.CENTER);
	}
}
