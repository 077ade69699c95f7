package sign;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.belrazo.mepsdk.R;
import com.google.android.material.appbar.MaterialToolbar;

import app.mvp.MxFragment;

/**
 * Asks why the signer declines a signature file. Decline returns RESULT_OK with the typed reason
 * (trimmed, possibly empty) under "KEY_DECLINE_REASON"; the back arrow returns RESULT_CANCELED.
 * The Files tab then declines the pending sign file with that message.
 */
public class DeclineSignFragment extends MxFragment {
    public static final String KEY_DECLINE_REASON = "KEY_DECLINE_REASON";

    private EditText reasonView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_decline_sign, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        reasonView = view.findViewById(R.id.et_reason);
        MaterialToolbar toolbar = view.findViewById(R.id.topAppBar);
        toolbar.setNavigationOnClickListener(v -> finishWith(Activity.RESULT_CANCELED, null));
        Button declineButton = view.findViewById(R.id.btn_decline);
        declineButton.setOnClickListener(v -> {
            Intent data = new Intent();
            data.putExtra(KEY_DECLINE_REASON, reasonView.getText().toString().trim());
            finishWith(Activity.RESULT_OK, data);
        });
    }

    private void finishWith(int resultCode, Intent data) {
        Activity activity = requireActivity();
        activity.setResult(resultCode, data);
        activity.finish();
    }
}
