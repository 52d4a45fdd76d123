/*
 * Pro tray menu that replaces the preferences entry and may add an update entry. The preferences
 * entry opens a non-blocking UI operation on the pro preferences screen and passes it a proxy
 * configurer, the preferences and two configuration flags. The extra list holds one update entry
 * when the configuration enables auto-update and is empty otherwise. Each entry builds its
 * operation lazily, so configuration and API casts happen only when the item is chosen.
 */
package lu.fenvorix.nexu;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import lu.fenvorix.nexu.api.NexUProAppConfig;
import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.api.NexuProAPI;
import lu.fenvorix.nexu.api.SystrayMenuItem;
import lu.fenvorix.nexu.api.flow.FutureOperationInvocation;
import lu.fenvorix.nexu.api.flow.OperationFactory;
import lu.fenvorix.nexu.api.flow.OperationResult;
import lu.fenvorix.nexu.view.core.NonBlockingUIOperation;

public class NexUProSystrayMenu extends SystrayMenu {
	public NexUProSystrayMenu(OperationFactory operationFactory, NexuAPI api, NexUProUserPreferences prefs) {
		super(operationFactory, api, prefs);
	}

	
	@Override
	protected SystrayMenuItem createPreferencesSystrayMenuItem(final OperationFactory operationFactory,
			final NexuAPI api, final UserPreferences prefs, final ResourceBundle resources) {
		return new SystrayMenuItem() {
			@Override
			public String getLabel() {
				return resources.getString("systray.menu.preferences");
			}
			
			@Override
			public FutureOperationInvocation<Void> getFutureOperationInvocation() {			
				return (operationFactory) -> {
					// The lambda parameter shadows the outer operationFactory, and the
					// configuration is read each time the item is used, not when the menu is
					// built.
					NexUProAppConfig appConfig = ((NexUProAppConfig) api.getAppConfig());
					ProxyConfigurer proxyConfigurer = new ProxyConfigurer(appConfig, prefs);

					// The negated editable flag is passed, so a configuration that forbids editing
					// yields true here, followed by the auto-update flag.
					return operationFactory.getOperation(NonBlockingUIOperation.class,
							appConfig.getFxmlProPreferences(), proxyConfigurer, prefs,
							!appConfig.isUserPreferencesEditable(), appConfig.isAutoUpdateEnabled()).perform();
				};
			}
		};
	}

	/**
	 * <p>Add check for update to {@link SystrayMenuItem}</p>
	 */
	@Override
	protected List<SystrayMenuItem> createOtherSystrayMenuItems(final OperationFactory operationFactory,
 final NexuAPI api,
																final UserPreferences prefs,
																final ResourceBundle resources) {
		
		final NexUProAppConfig appConfig = (NexUProAppConfig) api.getAppConfig();
		final NexuProAPI proApi = (NexuProAPI)api;
		ArrayList<SystrayMenuItem> systrayArray = new ArrayList<SystrayMenuItem>();
		
		// Only the configuration flag is checked here; a stored user preference does not hide or
		// show this entry.
		if (appConfig.isAutoUpdateEnabled()) {
			systrayArray.add(
					new SystrayMenuItem() {
						@Override
						public String getLabel() {
							return resources.getString("systray.menu.auto.update");
						}

						@Override
						public FutureOperationInvocation<Void> getFutureOperationInvocation() {
							return operationFactory -> {
								proApi.checkForUpdate();
								// Void holds no value, so the result wraps null. The update check
								// runs directly inside the invocation before this returns.
								return new OperationResult<>((Void) null);
							};
						}
					}
			);
		}

		return systrayArray;

	}
}
