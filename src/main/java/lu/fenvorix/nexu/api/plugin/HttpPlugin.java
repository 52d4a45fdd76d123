package lu.fenvorix.nexu.api.plugin;

import lu.fenvorix.nexu.api.NexuAPI;

/**
 * A plugin that the local HTTP server serves under /pluginId/.
 */
public interface HttpPlugin {

    /**
     * @param target the request path below /pluginId/
     */
    HttpResponse process(NexuAPI api, String target, String body);
}
