/*
 * Each new instance draws a random UUID string, and equality, hashing and toString all use only
 * that string, so equal ids find the same entry in a map of connections.
 */
package lu.fenvorix.nexu.api;

import java.util.UUID;

/**
 * Names an open token connection between requests.
 */
public class TokenId {

    private final String id;

    public TokenId() {
        this.id = UUID.randomUUID().toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TokenId && id.equals(((TokenId) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
