/*
 * Holds the id, version, download URL and critical flag of one update. There are no setters, so
 * any field not filled in keeps its Java default: 0, null or false.
 */
package lu.fenvorix.nexu.update;

/**
 * One update as the update API lists it.
 */
public class ResponseUpdateObject {

    private long id;
    private String version;
    private String downloadUrl;
    private boolean critical;

    public long getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public boolean isCritical() {
        return critical;
    }
}
