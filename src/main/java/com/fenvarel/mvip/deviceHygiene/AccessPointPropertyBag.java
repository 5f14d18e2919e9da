/*
 * Empty property bag typed as access point information for network reputation jobs.
 */
package com.fenvarel.mvip.deviceHygiene;

import com.symantec.starmobile.accesspoint.AccessPointInfo;
import com.symantec.starmobile.engine.AbstractPropertyBag;

public class AccessPointPropertyBag extends AbstractPropertyBag implements AccessPointInfo {
}
