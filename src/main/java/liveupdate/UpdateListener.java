/*
 * Callback pair with one method for each outcome of a live update run.
 */
package liveupdate;

/**
 * Told once when a live update run ends.
 */
public interface UpdateListener {
    void onUpdateSuccess();

    void onUpdateFailure();
}
