package app.credential2;

/**
 * Callback interface for notifying completion of an operation.
 */
public interface OperationCallback {

    /**
     * Reports the outcome of an operation through the error argument and the credential argument.
     */
    void onFinished(VipException e, Credential callbackValue);
}
