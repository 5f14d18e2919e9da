// Stand-in for the scanning engine SDK (com.symantec.starmobile.stapler.IStapler): the engine's entry point.
package com.symantec.starmobile.stapler;

import java.io.File;
import java.util.List;

public interface IStapler {
    void initialize(String libraryDir, String licenseKey) throws StaplerException;

    List<String> listClassifiers(long flags) throws StaplerException;

    void enable(String classifierName) throws StaplerException;

    IClassifier getClassifier(String classifierName) throws StaplerException;

    Object getSetting(String name) throws StaplerException;

    void onLiveUpdate(ILiveUpdatePackage updatePackage, File patchFolder) throws StaplerException;

    void queueJob(IJob job) throws StaplerException;

    void flushJobs() throws StaplerException;
}
