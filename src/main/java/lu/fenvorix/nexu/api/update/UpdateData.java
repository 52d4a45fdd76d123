/*
 * Holds the state of one update check: the version now running, whether an update and whether a
 * critical update were found, and the newest version with its download link. Both flags start
 * false, and the new version and link start as empty strings rather than null until a check sets
 * them.
 */
package lu.fenvorix.nexu.api.update;

/**
 * Updater data model. Contains all required data to perform updater checks and operations
 */
public class UpdateData {
    private boolean hasUpdate = false;
    private boolean isCritical = false;
    private String runningVersion;
    private String newVersion = "";
    private String downloadUrl = "";

    public UpdateData(String runningVersion) {
        this.runningVersion = runningVersion;
    }

    public boolean isHasUpdate() {
        return hasUpdate;
    }

    public void setHasUpdate(boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
    }

    public boolean isCritical() {
        return isCritical;
    }

    /**
     * VersionVerifier only ever sets this to true, so once a check raises it, it stays raised
     * through later checks unless a caller clears it.
     */
    public void setCritical(boolean critical) {
        isCritical = critical;
    }

    public String getRunningVersion() {
        return runningVersion;
    }

    public void setRunningVersion(String runningVersion) {
        this.runningVersion = runningVersion;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    @Override
    public String toString() {
        return "UpdateData{" +
                "hasUpdate=" + hasUpdate +
                ", isCritical=" + isCritical +
                ", runningVersion='" + runningVersion + '\'' +
                ", newVersion='" + newVersion + '\'' +
                ", downloadUrl='" + downloadUrl + '\'' +
                '}';
    }
}
