// Stand-in for the scanning engine SDK (com.symantec.starmobile.stapler.ILiveUpdatePackage): a content package the engine keeps current.
package com.symantec.starmobile.stapler;

public interface ILiveUpdatePackage {
    String getProduct();

    String getVersion();

    String getLanguage();

    long getSequenceNumber();

    void setSequenceNumber(long sequenceNumber);

    void setVersion(String version);
}
