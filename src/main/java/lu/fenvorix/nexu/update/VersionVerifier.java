/*
 * Asks the update API which updates exist for the running version and records the result in the
 * update data held by NexuLauncher's config. The version is POSTed as the request body, and the
 * reply is parsed as a JSON array of update entries. Any critical entry raises the critical flag,
 * and the entry with the largest id supplies the new version and download link. The method returns
 * true exactly when at least one entry was parsed.
 */
package lu.fenvorix.nexu.update;

import java.util.ArrayList;
import java.util.List;

import lu.fenvorix.nexu.NexuLauncher;
import lu.fenvorix.nexu.json.GsonHelper;
import lu.fenvorix.nexu.rest.HttpSender;
import lu.fenvorix.nexu.rest.RequestMethod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compare current version with all available updates. If updates are found, stores the newest of all in the update data
 */
public class VersionVerifier {

    private static final Logger logger = LoggerFactory.getLogger(VersionVerifier.class.getName());

    public boolean checkForUpdates(String currentVersion) {
        // A null or empty version skips the network call and reports no update.
        if (currentVersion == null || currentVersion.isEmpty()) {
            return false;
        }

        final String apiUrl = NexuLauncher.getConfig().getCheckUpdateApiUrl();
        logger.info("Api url to check for updates: " + apiUrl);
        final HttpSender httpSender = new HttpSender();
        // A failed request yields null or an empty string; a parse result of null is treated as
        // failure below.
        final String responseBody = httpSender.sendRequest(apiUrl, RequestMethod.POST, currentVersion);

        final ResponseUpdateObject[] responseUpdateObjectArray = GsonHelper.fromJson(responseBody, ResponseUpdateObject[].class);
        if (responseUpdateObjectArray == null) {
            logger.warn("Response from api to check version could not be parsed!");
            return false;
        }
        if (responseUpdateObjectArray.length == 0) {
            return false;
        }

        List<ResponseUpdateObject> updateObjectList = new ArrayList<>();
        // Copies entries into a list and, in the same pass, raises the critical flag for each
        // critical entry, so one critical entry anywhere is enough.
        for (ResponseUpdateObject currentResponseUpdateObject: responseUpdateObjectArray) {
            updateObjectList.add(currentResponseUpdateObject);

            if (currentResponseUpdateObject.isCritical()) {
                NexuLauncher.getConfig().getUpdateData().setCritical(true);
                logger.info("Critical update found in version = " + currentResponseUpdateObject.getVersion());
            }
        }

        findTheNewestVersion(updateObjectList);
        return true;
    }

    private void findTheNewestVersion(List<ResponseUpdateObject> updateObjectList) {
        // The list is never empty here because the caller returns early on an empty array. The
        // strict comparison keeps the earlier entry on equal ids; for example, ids 3, 7 and 5
        // select the entry with id 7.
        ResponseUpdateObject theNewestUpdateObject = updateObjectList.get(0);
        for (ResponseUpdateObject responseUpdateObject: updateObjectList) {
            if (responseUpdateObject.getId() > theNewestUpdateObject.getId()) {
                theNewestUpdateObject = responseUpdateObject;
            }
        }

        // Overwrites the shared version and link, so after a check they describe the highest-id
        // entry.
        NexuLauncher.getConfig().getUpdateData().setNewVersion(theNewestUpdateObject.getVersion());
        NexuLauncher.getConfig().getUpdateData().setDownloadUrl(theNewestUpdateObject.getDownloadUrl());
    }
}
