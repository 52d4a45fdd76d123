package lu.fenvorix.nexu.systray;

import java.net.URL;

import lu.fenvorix.nexu.api.SystrayMenuItem;
import lu.fenvorix.nexu.api.flow.OperationFactory;

/**
 * Puts the program's icon and menu into the system tray.
 */
public interface SystrayMenuInitializer {

	void init(String tooltip, URL trayIconURL, OperationFactory operationFactory, SystrayMenuItem exitMenuItem,
			SystrayMenuItem... systrayMenuItems);
}
