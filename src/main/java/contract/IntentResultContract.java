package contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.ui.emoji2.MXPickEmojiActivity;

/**
 * Opens the emoji picker (MXPickEmojiActivity, or the intent passed to launch) and returns the
 * picked emoji, or null when the user went back without picking.
 */
public class IntentResultContract extends ActivityResultContract<Intent, String> {

    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, @Nullable Intent input) {
        return input != null ? input : new Intent(context, MXPickEmojiActivity.class);
    }

    @Nullable
    @Override
    public String parseResult(int resultCode, @Nullable Intent intent) {
        if (resultCode != Activity.RESULT_OK || intent == null) {
            return null;
        }
        return intent.getStringExtra(MXPickEmojiActivity.KEY_EMOJI);
    }
}
