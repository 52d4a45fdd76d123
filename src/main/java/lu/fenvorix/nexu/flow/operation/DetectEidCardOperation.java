/*
 * Checks whether the first card reported by the API has an ATR on a fixed allow-list, and returns
 * either that card or a status. setParams must run before perform, because perform reads the API
 * that setParams stores. perform sets up the card driver from the app config, detects cards, and
 * turns any exception into an error result instead of throwing it.
 */
package lu.fenvorix.nexu.flow.operation;

import java.util.List;

import lu.fenvorix.nexu.api.DetectedCard;
import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.api.flow.OperationResult;
import lu.fenvorix.nexu.flow.card.CardOperations;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DetectEidCardOperation extends AbstractCompositeOperation<DetectedCard> {

    private NexuAPI api;
    static final Logger logger = LoggerFactory.getLogger(DetectEidCardOperation.class);

    /**
     * Matching uses List.contains, so an ATR must equal an entry exactly, including letter case
     * and with no spaces or separators.
     */
    List<String> eidAtrs = List.of("3BDF18008131FE580031B964050E010073B401D300000022",
            "3BD218008131FE58C90411",
            "3BD218008131FE58CB0116",
            "3BDF18FF81B1FE451F870031B96409377213738401E00000008E",
            "3BDF96FF81B1FE451F870031B96409377213738401E000000000");

    @Override
    public void setParams(final Object... params) {
        try {
            // A missing first argument, or one that is not a NexuAPI, is reported as
            // IllegalArgumentException; any further arguments are ignored.
            api = (NexuAPI) params[0];
        } catch(ArrayIndexOutOfBoundsException | ClassCastException e) {
            throw new IllegalArgumentException("Expected parameter: NexuAPI");
        }
    }

    @Override
    public OperationResult<DetectedCard> perform() {
        try {
            CardOperations.initializeCardDriver(api.getAppConfig());
            List<DetectedCard> cards = api.detectCards();

            if (cards == null || cards.isEmpty() ||
                    cards.get(0) == null) {
                logger.warn("No card detected or CardInfo is null");
                return new OperationResult<>(CoreOperationStatus.CARD_NOT_AVAILABLE);
            }

            // Only the first detected card is examined; any other cards in the list play no part
            // in the result.
            DetectedCard card = cards.get(0);
            if (!eidAtrs.contains(card.getAtr())) {
                logger.warn("Card is not a supported eID or card atr is not supported - see eidAtrs");
                return new OperationResult<>(CoreOperationStatus.CARD_NOT_EID);
            }

            return new OperationResult<>(card);
        } catch (Exception e) {
            logger.error("Error while detecting card", e);
            return new OperationResult<>(e);
        }
    }

}
