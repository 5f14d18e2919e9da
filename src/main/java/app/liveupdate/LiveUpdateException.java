/*
 * Checked wrapper around a cause; UpdateWorker.doUpdate catches it and reports an error status.
 */
package app.liveupdate;

/**
 * Custom exception to represent a class of Live Update error.
 */
class LiveUpdateException extends Exception {

    public LiveUpdateException(Throwable throwable) {
        super(throwable);
    }
}
