package lu.fenvorix.nexu.api;

/**
 * Identity data read from a card. No adapter of this program returns identity data, so it has no
 * fields yet.
 */
public class GetIdentityInfoResponse {
}
