/*
 * Pairs a live-update package with the name that routes its patch: "stapler" for the stapler
 * itself, otherwise the name of the classifier that listed it.
 */
package liveupdate;

import com.symantec.starmobile.stapler.ILiveUpdatePackage;

public class UpdatePackage {
    private ILiveUpdatePackage liveUpdatePackage;
    private String classifierName;

    public UpdatePackage(ILiveUpdatePackage liveUpdatePackage, String classifierName) {
        this.classifierName = classifierName;
        this.liveUpdatePackage = liveUpdatePackage;
    }

    public String getClassifierName() {
        return classifierName;
    }

    public ILiveUpdatePackage getPackage() {
        return liveUpdatePackage;
    }
}
