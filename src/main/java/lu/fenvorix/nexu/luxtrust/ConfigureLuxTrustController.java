/*
 * Lets the user choose the PKCS#11 library path kept in a LuxTrustDatabase. initialize runs when
 * the FXML loads: it sets the texts and wires the buttons. init then supplies the database, the
 * extension data and the application name. OK writes the field back into the database, and both OK
 * and Cancel end the operation with a null result.
 */
package lu.fenvorix.nexu.luxtrust;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import lu.fenvorix.nexu.flow.StageHelper;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;
import lu.fenvorix.nexu.view.core.ExtensionFilter;

public class ConfigureLuxTrustController extends AbstractUIOperationController<Void> implements Initializable {
	
	@FXML
	private Button ok;

	@FXML
	private Button cancel;

	@FXML
	private Label header;

	@FXML
	private Label pkcs11LibraryPathLabel;
	
	@FXML
	private TextField pkcs11LibraryPathTextField;
	
	@FXML
	private Button selectFile;
	
	/**
	 * Set in init and written by the OK handler, so init must run before OK can be used.
	 */
	private LuxTrustDatabase database;
	
	private ResourceBundle resourceBundle;

	// Attributes for selecting pkcs11 library path
	private String nativeLibraryFileExtensionDescription;
	private String nativeLibraryFileExtension;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		resourceBundle = ResourceBundle.getBundle("bundles/luxtrust");
		header.setText(resourceBundle.getString("configure.luxtrust.header"));
		pkcs11LibraryPathLabel.setText(resourceBundle.getString("configure.luxtrust.pkcs11.library.path"));

		// File selection
		selectFile.setOnAction(e -> {
			// The filter accepts the extension in lower and upper case; both extension fields come
			// from init.
			ExtensionFilter extensionFilter = new ExtensionFilter(nativeLibraryFileExtensionDescription,
					nativeLibraryFileExtension, nativeLibraryFileExtension.toUpperCase());
			File pkcs11LibFile = getDisplay().displayFileChooser(extensionFilter);
			// A null file means the chooser closed without a choice, so the field keeps its text.
			if (pkcs11LibFile != null) {
				pkcs11LibraryPathTextField.setText(pkcs11LibFile.getAbsolutePath());
			}
		});

		// OK and Cancel
		ok.setOnAction(evt -> {
			database.setPkcs11LibPath(pkcs11LibraryPathTextField.getText());
			signalEnd(null);
		});
		// OK stays disabled while the field is empty, so an empty path cannot be saved.
		ok.disableProperty().bind(pkcs11LibraryPathTextField.textProperty().isEmpty());
		cancel.setOnAction(e -> signalEnd(null));
	}

	@Override
	public void init(Object... params) {
		// Parameters are positional: database, extension description, extension, application name,
		// the order the systray item passes them.
		database = (LuxTrustDatabase) params[0];
		nativeLibraryFileExtensionDescription = (String) params[1];
		nativeLibraryFileExtension = (String) params[2];
		pkcs11LibraryPathTextField.setText(database.getPkcs11LibPath());
		// With the field disabled, the path changes only through the file chooser.
		pkcs11LibraryPathTextField.disableProperty().set(true);

		String applicationName = (String) params[3];
		// Reads resourceBundle, which only initialize sets, so initialize must have run first.
		StageHelper.getInstance().setTranslatedTitle(applicationName, resourceBundle.getString("luxtrust.header"));
	}
}
