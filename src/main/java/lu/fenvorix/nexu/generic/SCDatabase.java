package lu.fenvorix.nexu.generic;

import java.util.ArrayList;
import java.util.List;

import lu.fenvorix.nexu.ProductDatabase;

/**
 * The smart cards the program knows by ATR, with their PKCS#11 library per operating system.
 */
public class SCDatabase extends ProductDatabase {

    private List<SCInfo> smartcards = new ArrayList<>();

    public List<SCInfo> getSmartcards() {
        return smartcards;
    }

    public void setSmartcards(List<SCInfo> smartcards) {
        this.smartcards = smartcards;
    }

    /**
     * The entry of this ATR, or null.
     */
    public SCInfo getInfo(String atr) {
        return smartcards.stream().filter(info -> info.getAtr().equals(atr)).findFirst().orElse(null);
    }
}
