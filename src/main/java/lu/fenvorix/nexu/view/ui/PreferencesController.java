/*
 * Edits the proxy settings and the auto-update choice through one form, which show fills from
 * either of two sources. initialize, which runs when the FXML loads, passes the launcher's config
 * and proxy configurer. init passes four parameters, and a later init call replaces what
 * initialize showed. show keeps the configurer and preferences objects in fields, and save writes
 * the form back into those same objects before ending the operation. The read-only flag disables
 * the whole settings box and the save button.
 */
package lu.fenvorix.nexu.view.ui;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import lu.fenvorix.nexu.NexUProUserPreferences;
import lu.fenvorix.nexu.NexuLauncher;
import lu.fenvorix.nexu.ProxyConfigurer;
import lu.fenvorix.nexu.api.NexUProAppConfig;
import lu.fenvorix.nexu.view.components.Header;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;

/**
 * The proxy settings and the auto-update choice. In the main window it edits the program's own
 * settings; opened from the tray it gets them as parameters: the proxy configurer, the user
 * preferences, the read-only flag and the configured auto-update flag.
 */
public class PreferencesController extends AbstractUIOperationController<Void> implements Initializable {

	@FXML
	private Header header;

	@FXML
	private VBox settingsVBox;

	@FXML
	private TextField proxyServer;

	@FXML
	private TextField proxyPort;

	@FXML
	private CheckBox proxyAuthentication;

	@FXML
	private TextField proxyUsername;

	@FXML
	private PasswordField proxyPassword;

	@FXML
	private CheckBox autoUpdate;

	@FXML
	private Button save;

	private ProxyConfigurer proxyConfigurer;
	private NexUProUserPreferences preferences;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		header.removeLeadingIcon();
		// The cast expects the launcher's config to be a NexUProAppConfig; any other type throws
		// ClassCastException here.
		final NexUProAppConfig config = (NexUProAppConfig) NexuLauncher.getConfig();
		// readOnly is the inverse of the editable setting, so editable preferences give readOnly
		// false.
		show(NexuLauncher.getProxyConfigurer(), new NexUProUserPreferences(config.getApplicationName()),
				!config.isUserPreferencesEditable(), config.isAutoUpdateEnabled());
		// Binding keeps both fields in step with the box as it is toggled: unticked authentication
		// disables username and password.
		proxyUsername.disableProperty().bind(proxyAuthentication.selectedProperty().not());
		proxyPassword.disableProperty().bind(proxyAuthentication.selectedProperty().not());
		save.setOnAction(e -> save());
	}

	@Override
	public void init(Object... params) {
		// The order is configurer, preferences, read-only flag, auto-update flag. A null Boolean
		// throws NullPointerException when it is unboxed.
		show((ProxyConfigurer) params[0], (NexUProUserPreferences) params[1], (Boolean) params[2], (Boolean) params[3]);
	}

	/**
	 * A stored auto-update choice wins over the configured one.
	 */
	private void show(ProxyConfigurer proxyConfigurer, NexUProUserPreferences preferences, boolean readOnly,
			boolean autoUpdateEnabled) {
		this.proxyConfigurer = proxyConfigurer;
		this.preferences = preferences;
		proxyServer.setText(proxyConfigurer.getServer());
		// String.valueOf turns the stored port into the field's text, e.g. 3128 becomes "3128".
		proxyPort.setText(String.valueOf(proxyConfigurer.getPort()));
		proxyAuthentication.setSelected(proxyConfigurer.isAuthentication());
		proxyUsername.setText(proxyConfigurer.getUsername());
		proxyPassword.setText(proxyConfigurer.getPassword());
		// For example, a stored false with a configured true leaves the box unticked. The
		// configured flag applies only when the stored value is null.
		autoUpdate.setSelected(preferences.isAutoUpdateEnabled() != null ? preferences.isAutoUpdateEnabled() : autoUpdateEnabled);
		// Disabling the VBox disables every control inside it, so this one call locks all the
		// fields.
		settingsVBox.setDisable(readOnly);
		save.setDisable(readOnly);
	}

	private void save() {
		// Only the server and port are trimmed; the username and password keep any spaces typed.
		proxyConfigurer.setServer(proxyServer.getText().trim());
		// An empty or non-numeric port makes parseInt throw NumberFormatException. By then the
		// server is already written, the later setters do not run and signalEnd is not reached.
		proxyConfigurer.setPort(Integer.parseInt(proxyPort.getText().trim()));
		proxyConfigurer.setAuthentication(proxyAuthentication.isSelected());
		proxyConfigurer.setUsername(proxyUsername.getText());
		proxyConfigurer.setPassword(proxyPassword.getText());
		preferences.setAutoUpdateEnabled(autoUpdate.isSelected());
		// The operation ends only after every value has been written into the shared configurer
		// and preferences.
		signalEnd(null);
	}
}
