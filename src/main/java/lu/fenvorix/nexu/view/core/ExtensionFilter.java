package lu.fenvorix.nexu.view.core;

import java.util.List;

/**
 * A file type offered by the file chooser: a description and patterns such as "*.so".
 */
public class ExtensionFilter {

    private final String description;
    private final List<String> extensions;

    public ExtensionFilter(String description, String... extensions) {
        this.description = description;
        this.extensions = List.of(extensions);
    }

    public String getDescription() {
        return description;
    }

    public List<String> getExtensions() {
        return extensions;
    }
}
