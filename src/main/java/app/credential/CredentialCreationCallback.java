/*
 * Holds the promise and the Context needed to open the vault. onFinished settles the promise once
 * per call, rejecting it on either the reported error or a failing save.
 */
package app.credential;

import android.content.Context;

import com.facebook.react.bridge.Promise;

import java.util.ArrayList;
import java.util.Collections;

import app.credential2.Credential;
import app.credential2.OperationCallback;
import app.credential2.VipException;
import ocra.CredentialVault;

/**
 * Settles the promise of CredentialManager.createCredential: a new credential is saved to the
 * vault and its id stored for the saved username, then the promise resolves with that id.
 */
public class CredentialCreationCallback implements OperationCallback {
    private final Context context;
    private final Promise promise;

    public CredentialCreationCallback(Context context, Promise promise) {
        this.context = context;
        this.promise = promise;
    }

    @Override
    public void onFinished(VipException e, Credential callbackValue) {
        if (e != null) {
            // The numeric error code becomes the string reject code, so code 5 rejects with "5".
            promise.reject(String.valueOf(e.getErrorCode()), e.getMessage(), e);
            return;
        }
        try {
            // Saved first: if this throws, the id is not stored and the promise rejects instead of
            // resolving.
            CredentialVault.getInstance(context).saveCredentials(new ArrayList<Credential>(Collections.singletonList(callbackValue)));
            CredentialManager.INSTANCE.storeCredentialId(callbackValue.getCredentialId());
            promise.resolve(callbackValue.getCredentialId());
        } catch (VipException ex) {
            promise.reject(String.valueOf(ex.getErrorCode()), ex.getMessage(), ex);
        }
    }
}
