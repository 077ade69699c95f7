/*
 * Static methods for signature created and updated events, each writing one fixed Log.d line. The
 * 23-character tag sits within lint's limit, so no suppression is needed.
 */
package app.binder;

import com.belrazo.util.Log;

import java.util.List;

public final class SignatureFileCallbacks {

    public static void onSignatureFilesCreated(final BinderFileFolderService.SignatureListener listener, List data) {
        Log.d("OnSignatureFileCallback", "onSignatureFilesCreated: ");
    }

    public static void onSignatureFilesUpdated(final BinderFileFolderService.SignatureListener listener, List data) {
        Log.d("OnSignatureFileCallback", "onSignatureFilesUpdated: ");
    }

}
