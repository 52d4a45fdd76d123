package lu.fenvorix.nexu.api;

/**
 * Linux distribution, as the ID of /etc/os-release names it (for example "debian").
 */
public class Distribution {

    private final String id;

    public Distribution(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
