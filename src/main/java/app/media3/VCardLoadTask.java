package app.media3;

import android.os.AsyncTask;

import com.belrazo.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.IOException;

import ezvcard.Ezvcard;
import ezvcard.VCard;

/**
 * Reads the first contact of a vCard file (the path is the task's argument) off the main thread
 * and hands it to the callback (null when the file cannot be read). For a large file the contact's
 * photos are dropped, so a big embedded picture is not kept in memory.
 */
public class VCardLoadTask extends AsyncTask<String, Void, VCard> {
    private static final String TAG = "VCardLoadTask";

    public interface Callback {
        void onLoaded(VCard card);
    }

    private final boolean large;
    private final Callback callback;

    public VCardLoadTask(boolean large, Callback callback) {
        this.large = large;
        this.callback = callback;
    }

    @Override
    protected VCard doInBackground(String... paths) {
        if (paths == null || paths.length == 0 || paths[0] == null) {
            return null;
        }
        try (InputStream in = new FileInputStream(new File(paths[0]))) {
            VCard card = Ezvcard.parse(in).first();
            if (card != null && large) {
                card.removeProperties(ezvcard.property.Photo.class);
            }
            return card;
        } catch (IOException e) {
            Log.w(TAG, "cannot read {}: {}", paths[0], e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(VCard card) {
        if (callback != null && !isCancelled()) {
            callback.onLoaded(card);
        }
    }
}
