/*
 * A dialog fragment shown during fingerprint authentication, with a status line and a cancel
 * button. newInstance records the message type in a static field, and onCreateView reads it to
 * pick the first text. setState later swaps the text as attempts fail or succeed. The listener
 * passes the cancel button and every dismissal back to the authenticator.
 */
package app.biometric;

import com.belrazo.mepsdk.R;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Dialog shown while waiting for a fingerprint on devices without BiometricPrompt.
 */
public class FingerprintDialogFragment extends DialogFragment {
    /**
     * Static, so all instances share it: the latest newInstance call decides the first text of any
     * view created afterwards.
     */
    private static int messageType;
    private Activity activity;
    private TextView statusText;
    private TextView cancelButton;
    private DialogListener listener;

    /**
     * setState values; ERROR and FAILED show the same text, and any other value leaves the text as
     * it is.
     */
    public static final int STATE_READY = 1;
    public static final int STATE_FAILED = 2;
    public static final int STATE_ERROR = 3;
    public static final int STATE_SUCCESS = 4;

    /**
     * newInstance values; any value other than MESSAGE_ENROLL shows the touch-sensor text.
     */
    public static final int MESSAGE_ENROLL = 1;
    public static final int MESSAGE_NORMAL = 2;

    public interface DialogListener {
        void onDismissed();
        void onCancel();
    }

    /**
     * Creates a new instance of {@link FingerprintDialogFragment}.
     */
    public static FingerprintDialogFragment newInstance(int type) {
        messageType = type;
        return new FingerprintDialogFragment();
    }

    /**
     * Centres the window at content size; the dim flag is set with a dim amount of 0, so nothing
     * behind is darkened.
     */
    private void applyWindowLayout(Window window) {
        if (window != null) {
            final WindowManager.LayoutParams p = window.getAttributes();
            p.gravity = Gravity.CENTER;
            p.dimAmount = 0f;
            p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(p);
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    /**
     * Needs statusText from onCreateView and an attached activity for string lookups; called
     * earlier, it throws a NullPointerException.
     */
    public void setState(int state) {
        switch (state) {
            case STATE_READY:
                statusText.setText(activity.getString(R.string.biometric_touch_sensor));
                break;

            case STATE_FAILED:
                statusText.setText(activity.getString(R.string.biometric_fingerprint_not_recognized));
                break;

            case STATE_SUCCESS:
                statusText.setText(activity.getString(R.string.biometric_touch_sensor_verified));
                break;

            case STATE_ERROR:
                statusText.setText(activity.getString(R.string.biometric_fingerprint_not_recognized));
                break;

            default:
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here because the dialog's window exists only after onCreateDialog.
        applyWindowLayout(getDialog().getWindow());
    }

    /**
     * Both onAttach overloads store the host, so strings resolve whichever one the platform calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must come before content is set, as requestWindowFeature requires, so the dialog has no
        // title bar.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fingerprint_dialog_fragment, container);
        RelativeLayout clickContainer = view.findViewById(R.id.click_container);
        statusText = view.findViewById(R.id.status_msg);
        if (messageType == MESSAGE_ENROLL) {
            statusText.setText(activity.getString(R.string.biometric_hold_your_finger));
        } else {
            statusText.setText(activity.getString(R.string.biometric_touch_sensor));
        }
        cancelButton = view.findViewById(R.id.cancel_button);
        // Calls onCancel before dismiss, so the listener gets onCancel and then onDismissed.
        cancelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCancel();
                }
                dismiss();
            }
        });

        clickContainer.setClickable(false);
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismissed();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }
}
