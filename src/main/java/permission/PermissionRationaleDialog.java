/*
 * Shows the rationale text as an alert with a Settings button that opens this app's details screen
 * in system settings, plus a Dismiss button. The message, and whether dismissing should finish the
 * host activity, travel in the fragment arguments set by newInstance, so both are available again
 * when the fragment is recreated.
 */
package permission;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import dialog.AlertDialogBuilder;

public class PermissionRationaleDialog extends DialogFragment {
    private boolean isFinishOnDismiss() {
        // Without arguments the dialog never finishes the activity.
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean("finishOnDismiss", false);
    }

    public static PermissionRationaleDialog newInstance(String rational, boolean finish) {
        PermissionRationaleDialog fragment = new PermissionRationaleDialog();
        Bundle args = new Bundle();
        args.putString("rational", rational);
        args.putBoolean("finishOnDismiss", finish);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (isFinishOnDismiss()) {
            Log.d("RetionalDialogFragment", "onDismiss: finish activity on dismiss");
            // requireActivity throws if the fragment has no activity at this point.
            requireActivity().finish();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        Bundle args = getArguments();

        // Missing activity or arguments fall back to the base dialog, which has no message or
        // buttons.
        if (activity == null || args == null) {
            return super.onCreateDialog(savedInstanceState);
        }

        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setMessage(args.getString("rational"))
                .setPositiveButton(R.string.Settings, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Looked up when clicked, so a click after detachment does nothing.
                        Context context = getActivity();
                        if (context == null) {
                            return;
                        }

                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                        intent.setData(uri);
                        // Started with startActivity rather than for result, unlike
                        // openAppSettings.
                        context.startActivity(intent);
                    }
                })
            .setNegativeButton(R.string.Dismiss, null);
        return builder.create();
    }
}
