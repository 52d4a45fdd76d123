/*
 * Puts an icon in the system tray and fills its menu with one entry per given item, in array
 * order, followed by the exit item. Clicking any entry passes the shared operation factory to that
 * item's future operation invocation. When no tray is available, only a warning is logged and no
 * icon or menu is set up.
 */
package lu.fenvorix.nexu.systray;

import dorkbox.systemTray.Menu;
import dorkbox.systemTray.MenuItem;
import dorkbox.systemTray.SystemTray;

import java.net.URL;

import lu.fenvorix.nexu.api.SystrayMenuItem;
import lu.fenvorix.nexu.api.flow.OperationFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * System tray initializer based on Dorkbox Java library.
 *
 */
public class DorkboxSystrayMenuInitializer implements SystrayMenuInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger(DorkboxSystrayMenuInitializer.class.getName());

    @Override
    public void init(final String tooltip, final URL trayIconURL,
                     final OperationFactory operationFactory, final SystrayMenuItem exitMenuItem,
                     final SystrayMenuItem... systrayMenuItems) {
        final SystemTray systemTray = SystemTray.get();
        if(systemTray == null) {
            LOGGER.warn("System tray is currently not supported.");
            return;
        }
        systemTray.setImage(trayIconURL);

        final Menu menu = systemTray.getMenu();
        for(SystrayMenuItem systrayMenuItem : systrayMenuItems) {
            // The click event itself is ignored, and each lambda captures its own loop item, so
            // each entry runs only its own operation.
            menu.add(new MenuItem(systrayMenuItem.getLabel(), e -> systrayMenuItem.getFutureOperationInvocation().call(operationFactory)));
        }

        menu.add(new MenuItem(exitMenuItem.getLabel(), e -> exitMenuItem.getFutureOperationInvocation().call(operationFactory)));
    }
}
