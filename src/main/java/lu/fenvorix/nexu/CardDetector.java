/*
 * Polls every PC/SC reader once and reads the ATR of each card present. Each card is reported with
 * the reader's position and name. A reader failure is logged, not thrown.
 */
package lu.fenvorix.nexu;

import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import lu.fenvorix.nexu.api.DetectedCard;
import lu.fenvorix.nexu.api.EnvironmentInfo;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the cards present in the PC/SC readers.
 */
public class CardDetector {

    private static final Logger logger = LoggerFactory.getLogger(CardDetector.class.getName());

    private final EnvironmentInfo environmentInfo;

    /**
     * Takes the environment from the running JVM; the OS is only used in the warning message.
     */
    public CardDetector() {
        this(EnvironmentInfo.buildFromSystemProperties(System.getProperties()));
    }

    public CardDetector(EnvironmentInfo environmentInfo) {
        this.environmentInfo = environmentInfo;
    }

    /**
     * One entry per reader that holds a card, in reader order; empty when there is no reader.
     */
    public List<DetectedCard> detectCard() {
        final List<DetectedCard> cards = new ArrayList<>();
        try {
            final List<CardTerminal> terminals = TerminalFactory.getDefault().terminals().list();
            // The index counts every reader, with or without a card: with an empty first reader
            // and a card in the second, the card gets index 1.
            for (int i = 0; i < terminals.size(); i++) {
                final CardTerminal terminal = terminals.get(i);
                if (terminal.isCardPresent()) {
                    // "*" lets the reader pick any protocol; the card is opened only to read its
                    // ATR.
                    final Card card = terminal.connect("*");
                    try {
                        final String atr = Hex.toHexString(card.getATR().getBytes()).toUpperCase();
                        cards.add(new DetectedCard(atr, i, terminal.getName()));
                    } finally {
                        // Runs even when reading the ATR failed, and disconnects without resetting
                        // the card.
                        card.disconnect(false);
                    }
                }
            }
        } catch (CardException e) {
            logger.warn("No card reader available on " + environmentInfo.getOs() + ": " + e.getMessage());
        }
        return cards;
    }
}
