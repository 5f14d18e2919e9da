/*
 * Empty property bag typed as file information for app scan jobs.
 */
package com.fenvarel.mvip.deviceHygiene;

import com.symantec.starmobile.engine.AbstractPropertyBag;
import com.symantec.starmobile.engine.FileInfo;

public class FilePropertyBag extends AbstractPropertyBag implements FileInfo {
}
