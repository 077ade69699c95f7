/*
 * Screen shown for an unusable reset-password link, offering a way back and a way to email the
 * organization's support address. The toolbar's navigation button and the support button are wired
 * in onViewCreated to the two private handlers.
 */
package app.account;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import app.collab.MepCoreManager;
import app.mvp.MxFragment;

import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;

public class InvalidResetLinkFragment extends MxFragment {
    /**
     * Finishes the whole host activity rather than only removing this fragment.
     */
    private void onBackClicked(View v) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Does nothing if the fragment is detached, if the organization has no support email, or if
     * the helper rejects the mailto intent.
     */
    private void onContactSupportClicked(View v) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        String supportEmail = MepCoreManager.getInstance().getUserManager().getOrganization().getSupportEmail();
        if (TextUtils.isEmpty(supportEmail)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // A mailto: URI with ACTION_SENDTO limits the chooser to email apps, with the address
        // prefilled.
        intent.setData(Uri.parse("mailto:" + supportEmail));
        if (UIDeviceHelper.canResolveIntent(activity, intent)) {
            startActivity(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_invalid_reset_password_link, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar_invalid_reset_password_link);
        toolbar.setNavigationOnClickListener(v -> onBackClicked(v));
        View contactSupport = view.findViewById(R.id.btn_invalid_reset_password_link);
        contactSupport.setOnClickListener(v -> onContactSupportClicked(v));
    }
}
