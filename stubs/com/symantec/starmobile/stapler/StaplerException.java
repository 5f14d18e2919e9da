// Stand-in for the scanning engine SDK (com.symantec.starmobile.stapler.StaplerException): the engine's checked error.
package com.symantec.starmobile.stapler;

public class StaplerException extends Exception {
    public StaplerException(String message) {
        super(message);
    }
}
