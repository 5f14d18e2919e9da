/*
 * Turns the stream of LiveUpdate status maps for one package into a single onSuccess or onFailure
 * call. A download-finish status records the new sequence number, version and patch folder on the
 * package, and any error status marks the run failed. The complete status then fires onSuccess
 * with the patch folder, or onFailure with the last error status.
 */
package liveupdate;

import android.text.TextUtils;

import java.util.HashMap;

import app.liveupdate.StatusObserver;

public abstract class StateObserver implements StatusObserver {
    UpdatePackage component;

    /**
     * Stays empty until a download finishes, so a run that completes without downloading passes ""
     * to onSuccess.
     */
    String patchFolder = "";

    boolean noError = true;
    String errorStatus = "";

    public StateObserver(UpdatePackage component) {
        this.component = component;
    }

    @Override
    public void onStatus(HashMap<String, String> status) {
        String stateType = status.get("lu.observer.liveupdate_state_type");
        String componentStatus = status.get("lu.observer.component_status");
        // Progress updates are ignored; only status-type maps are acted on.
        if (!stateType.equals("lu.observer.liveupdate_state_type_progress")
                && stateType.equals("lu.observer.liveupdate_state_type_status")) {
            if (componentStatus.equals("lu.observer.status.liveupdate_complete")) {
                if (noError) {
                    onSuccess(component, patchFolder);
                } else {
                    onFailure(component, errorStatus);
                }
            } else if ("lu.observer.status.component_finish_download".equals(componentStatus)) {
                component.getPackage().setSequenceNumber(Long.parseLong(status.get("lu.observer.component_sequence_number")));
                patchFolder = status.get("lu.observer.component_patch_folder");
                // Example: "/data/patch" becomes "/data/patch/"; a folder that is empty or already
                // ends in a slash is left alone.
                if (!TextUtils.isEmpty(patchFolder) && !patchFolder.endsWith("/")) {
                    patchFolder += "/";
                }
                component.getPackage().setVersion(status.get("lu.observer.component_version"));
            } else if ("lu.observer.status.component_already_latest".equals(componentStatus)) {
                // already up to date, nothing to do
            } else if (componentStatus.contains("lu.observer.status.error_")) {
                // Once set, noError stays false; a later error replaces errorStatus, so onFailure
                // receives the last one.
                noError = false;
                errorStatus = componentStatus;
            }
        }
    }

    public abstract void onSuccess(UpdatePackage updatePackage, String patchFolder);

    public abstract void onFailure(UpdatePackage updatePackage, String exceptionStatus);
}
