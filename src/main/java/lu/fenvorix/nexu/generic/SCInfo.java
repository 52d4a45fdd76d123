package lu.fenvorix.nexu.generic;

import java.util.HashMap;
import java.util.Map;

/**
 * One card of the SCDatabase: its ATR and its PKCS#11 library path by OS name.
 */
public class SCInfo {

    private String atr;
    private Map<String, String> libraries = new HashMap<>();

    public String getAtr() {
        return atr;
    }

    public void setAtr(String atr) {
        this.atr = atr;
    }

    public Map<String, String> getLibraries() {
        return libraries;
    }

    public void setLibraries(Map<String, String> libraries) {
        this.libraries = libraries;
    }
}
