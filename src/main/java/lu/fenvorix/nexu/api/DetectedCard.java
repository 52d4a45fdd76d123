package lu.fenvorix.nexu.api;

import java.util.Objects;

/**
 * A card present in a reader.
 */
public class DetectedCard implements Product {

    /** Uppercase hex with no separators */
    private final String atr;
    private final int terminalIndex;
    private final String terminalLabel;

    public DetectedCard(String atr, int terminalIndex, String terminalLabel) {
        this.atr = atr;
        this.terminalIndex = terminalIndex;
        this.terminalLabel = terminalLabel;
    }

    public String getAtr() {
        return atr;
    }

    /**
     * Position of the reader among all readers; the PKCS#11 slot list index of the card.
     */
    public int getTerminalIndex() {
        return terminalIndex;
    }

    public String getTerminalLabel() {
        return terminalLabel;
    }

    @Override
    public String getLabel() {
        return terminalLabel + " (" + atr + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DetectedCard)) {
            return false;
        }
        final DetectedCard other = (DetectedCard) o;
        return atr.equals(other.atr) && terminalIndex == other.terminalIndex;
    }

    @Override
    public int hashCode() {
        return Objects.hash(atr, terminalIndex);
    }

    @Override
    public String toString() {
        return getLabel();
    }
}
