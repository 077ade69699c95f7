package todo2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belrazo.mepsdk.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

/**
 * The reminder date picker (ReminderPicker shows it under a tag such as "REMIND_DATE_PICKER"): the
 * material date picker, plus a "Clear" button when the argument "showCustomButton" is set (a
 * reminder is already set). Clear removes the reminder: it tells the OnDialogResultListener,
 * with the dialog's tag, and closes the dialog without picking a date.
 */
public class DatePickerDialogFragment extends DatePickerDialog {
    public static final String ARG_SHOW_CUSTOM_BUTTON = "showCustomButton";

    /** Hears the Clear button of the picker shown under {@code tag}. */
    public interface OnDialogResultListener {
        void onClearClick(String tag, View view);
    }

    private OnDialogResultListener resultListener;

    public void setOnDialogResultListener(OnDialogResultListener listener) {
        resultListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Bundle args = getArguments();
        View cancel = view == null ? null : view.findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_cancel);
        if (args != null && args.getBoolean(ARG_SHOW_CUSTOM_BUTTON) && cancel != null
                && cancel.getParent() instanceof ViewGroup) {
            ViewGroup buttons = (ViewGroup) cancel.getParent();
            Button clear = new Button(view.getContext());
            clear.setText(R.string.Clear);
            clear.setOnClickListener(this::onClearClick);
            buttons.addView(clear, 0);
        }
        return view;
    }

    private void onClearClick(View button) {
        if (resultListener != null) {
            resultListener.onClearClick(getTag(), button);
        }
        dismiss();
    }
}
