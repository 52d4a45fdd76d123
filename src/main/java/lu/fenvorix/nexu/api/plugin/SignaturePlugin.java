package lu.fenvorix.nexu.api.plugin;

import java.util.List;

import lu.fenvorix.nexu.api.NexuAPI;

/**
 * A plugin named in the configuration; the program creates it and calls init once at start.
 */
public interface SignaturePlugin {

	List<InitializationMessage> init(String pluginId, NexuAPI api);
}
