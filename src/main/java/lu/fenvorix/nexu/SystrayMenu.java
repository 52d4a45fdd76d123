/*
 * Builds the tray menu once, in its constructor. The preferences item comes first, then the
 * subclass's other items, then each product adapter's extension item. A separate exit item is
 * added, and everything goes to DorkboxSystrayMenuInitializer together with the application name
 * and icon.
 */
package lu.fenvorix.nexu;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.api.ProductAdapter;
import lu.fenvorix.nexu.api.SystrayMenuItem;
import lu.fenvorix.nexu.api.flow.FutureOperationInvocation;
import lu.fenvorix.nexu.api.flow.OperationFactory;
import lu.fenvorix.nexu.api.flow.OperationResult;
import lu.fenvorix.nexu.systray.DorkboxSystrayMenuInitializer;

/**
 * The tray menu: preferences, the items of the subclass and of the product adapters, then exit.
 */
public abstract class SystrayMenu {

	/**
	 * The abstract creators run inside this constructor, before a subclass has assigned its own
	 * fields, so they must not depend on those fields.
	 */
	public SystrayMenu(OperationFactory operationFactory, NexuAPI api, UserPreferences prefs) {
		final ResourceBundle resources = ResourceBundle.getBundle("bundles/nexu");
		final List<SystrayMenuItem> items = new ArrayList<>();
		items.add(createPreferencesSystrayMenuItem(operationFactory, api, prefs, resources));
		items.addAll(createOtherSystrayMenuItems(operationFactory, api, prefs, resources));
		for (ProductAdapter adapter : api.getProductAdapters()) {
			// An adapter whose extension item is null adds nothing.
			if (adapter.getExtensionSystrayMenuItem() != null) {
				items.add(adapter.getExtensionSystrayMenuItem());
			}
		}
		final SystrayMenuItem exit = new SystrayMenuItem() {
			@Override
			public String getLabel() {
				return resources.getString("systray.menu.exit");
			}

			@Override
			public FutureOperationInvocation<Void> getFutureOperationInvocation() {
				// The returned result exists only to satisfy the type: shutdown calls System.exit,
				// which does not return.
				return factory -> {
					ScreenManager.getInstance().shutdown();
					return new OperationResult<>((Void) null);
				};
			}
		};
		new DorkboxSystrayMenuInitializer().init(api.getAppConfig().getApplicationName(),
				getClass().getResource("/images/NFQES_new.png"), operationFactory, exit, items.toArray(new SystrayMenuItem[0]));
	}

	protected abstract SystrayMenuItem createPreferencesSystrayMenuItem(OperationFactory operationFactory, NexuAPI api,
			UserPreferences prefs, ResourceBundle resources);

	protected abstract List<SystrayMenuItem> createOtherSystrayMenuItems(OperationFactory operationFactory,
			NexuAPI api, UserPreferences prefs, ResourceBundle resources);
}
