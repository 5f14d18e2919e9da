package app.liveupdate;

import java.util.HashMap;

/**
 *  Interface definition to receive updates from LiveUpdate framework.
 */
public abstract interface StatusObserver {

    /**
     * Called to notify of an updated status from execution of the LiveUpdate framework.
     *
     * @param update A hashmap containing the contents of the update.
     */
    public void onStatus(HashMap<String, String> update);
}
