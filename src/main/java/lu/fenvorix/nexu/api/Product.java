package lu.fenvorix.nexu.api;

/**
 * Something the user can sign with, such as a detected card.
 */
public interface Product {
    String getLabel();
}
