/*
 * Shares one resource bundle and one mutable title through a single instance, so every caller sees
 * the last title set until resetTitle clears it.
 */
package lu.fenvorix.nexu.flow;

import java.util.ResourceBundle;

/**
 * Holds the UI bundle and the title of the next dialog window.
 */
public class StageHelper {

    private static final StageHelper INSTANCE = new StageHelper();

    /**
     * Loaded once, when the class initialises; a missing bundle makes that initialisation fail.
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle("bundles/nexu");

    private String title;

    private StageHelper() {
    }

    public static StageHelper getInstance() {
        return INSTANCE;
    }

    public ResourceBundle getBundle() {
        return bundle;
    }

    public void setTitle(String applicationName, String bundleKey) {
        setTranslatedTitle(applicationName, bundle.getString(bundleKey));
    }

    public void setTranslatedTitle(String applicationName, String translatedTitle) {
        // For example, ("App", "Sign") gives "App - Sign", and a null application name gives just
        // "Sign".
        title = applicationName == null ? translatedTitle : applicationName + " - " + translatedTitle;
    }

    /**
     * Null until a controller sets a title.
     */
    public String getTitle() {
        return title;
    }

    public void resetTitle() {
        title = null;
    }
}
