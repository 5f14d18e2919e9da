// Stand-in for the scanning engine SDK (com.symantec.starmobile.stapler): a classifier returned by IStapler.getClassifier.
package com.symantec.starmobile.stapler;

import java.io.File;

public interface IClassifier {
    Object getSetting(String name) throws StaplerException;

    void onLiveUpdate(ILiveUpdatePackage updatePackage, File patchFolder) throws StaplerException;
}
