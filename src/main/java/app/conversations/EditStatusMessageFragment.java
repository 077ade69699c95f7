/*
 * A form for creating or editing one presence status message, with an icon spinner of three status
 * codes, title and content fields, and a Save action in the toolbar. onCreate rebuilds the message
 * from the arguments bundle, which gives null for a new message, and creates an
 * OooMessagePresenter for it. onViewCreated fills the form and attaches the fragment as the
 * presenter's view. Save runs submit, which swaps the button for a progress view and passes
 * status, title and content to the controller. The controller answers through onSuccess,
 * showSaveFailed and close, and close forwards to the DismissListener. Messages that carry an
 * index open with all three inputs disabled.
 */
package app.conversations;

import com.belrazo.binder.ui.util.AndroidUtils;

import app.branding.BrandingManager;
import app.common.DateUtils2;
import app.mvp.MxFragment;
import theme.ThemeColors;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatTextView;

import com.belrazo.binder.ui.action.ActionStatus;
import com.belrazo.binder.ui.widget.ActionButtonView;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.MXPresenceImageView;
import com.belrazo.util.Log;

public class EditStatusMessageFragment extends MxFragment implements PresenceEditView {

    // presence status codes offered in the icon spinner
    private static final int[] PRESENCE_VALUES = new int[]{
            100,
            200,
            300,
    };

    private Spinner iconSpinner;
    private EditText titleInput, contentInput;

    @Nullable
    private MenuItem saveItem;

    @Nullable
    private DismissListener dismissListener;
    @Nullable
    protected PresenceMessage presence;

    private PresenceView controller;

    /**
     * COMMITTING replaces the Save button with a progress view. Every other state invalidates the
     * options menu, which reruns onCreateOptionsMenu and installs a fresh, re-enabled Save button.
     */
    private void updateSaveState(ActionStatus status) {
        switch (status) {
            case COMMITTING:
                if (saveItem != null) {
                    saveItem.setActionView(R.layout.toolbar_item_progress);
                }
                break;
            case FAILED:
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
                break;
            default:
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
                break;
        }
    }

    /**
     * Save is enabled only when the trimmed title is non-empty, so a title of "  " disables it.
     * This method is called from onCreateOptionsMenu and on each title change, and it returns
     * early while the menu does not exist yet.
     */
    private void updateSaveEnabled() {
        if (saveItem == null) {
            return;
        }

        String titleStr = titleInput.getText().toString().trim();
        saveItem.getActionView().setEnabled(!titleStr.isEmpty());
    }

    /**
     * Maps a status code to a spinner position. The loop starts at 1 because position 0 is also
     * the fallback: 100 gives 0, 300 gives 2, and an unlisted code such as 400 gives 0.
     */
    private static int indexOfPresence(int presence) {
        for (int i = 1; i < PRESENCE_VALUES.length; ++i) {
            if (PRESENCE_VALUES[i] == presence) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Embeddable mode is a boolean flag in the arguments, and missing arguments count as false.
     */
    private boolean isEmbeddable() {
        if (getArguments() == null) {
            return false;
        }

        return getArguments().getBoolean("embeddable_fragment", false);
    }

    private void onSaveClicked(View ignored) {
        submit();
    }

    /**
     * When the spinner gains focus while it is attached to a window, it opens its dropdown. The
     * label's color list then maps the state "window not focused" to primaryColor and every other
     * state to dimColor. When focus is lost, the label is plain dimColor.
     */
    private void applyFocusColors(AppCompatTextView textView, int primaryColor, int dimColor, View ignored, boolean focused) {
        if (focused) {
            if (iconSpinner.getWindowToken() != null) {
                iconSpinner.performClick();
            }

            final int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_window_focused},
                    new int[]{}
            };

            final int[] colors = new int[]{
                    primaryColor, dimColor
            };

            ColorStateList colorList = new ColorStateList(states, colors);
            textView.setTextColor(colorList);
        } else {
            textView.setTextColor(dimColor);
        }
    }

    static EditStatusMessageFragment newInstance() {
        return new EditStatusMessageFragment();
    }

    /**
     * Shows progress before handing off. Title and content are trimmed, and the status is looked
     * up in PRESENCE_VALUES by spinner position, so position 1 sends 200. The order of
     * PRESENCE_VALUES must therefore match the order of the spinner rows.
     */
    private void submit() {
        updateSaveState(ActionStatus.COMMITTING);
        controller.showPresenceError(
                PRESENCE_VALUES[iconSpinner.getSelectedItemPosition()],
                titleInput.getText().toString().trim(),
                contentInput.getText().toString().trim()
        );
    }

    public void setDismissListener(@Nullable DismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public void onSuccess() {
        updateSaveState(ActionStatus.FAILED);
    }

    @Override
    public void showSaveFailed() {
        AndroidUtils.showGenericErrorDialog(requireContext());
    }

    @Override
    public void close() {
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are expected in PresenceMessage.toBundle form. Missing arguments, or a
        // bundle lacking status or title, give null, which the form treats as a new, editable
        // message.
        presence = PresenceMessage.fromBundle(getArguments());
        controller = new OooMessagePresenter(presence);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_new_action, menu);

        saveItem = menu.findItem(R.id.menu_item_next);

        ActionButtonView button = new ActionButtonView(requireContext());
        button.setText(getString(R.string.Save));
        button.setOnClickListener(this::onSaveClicked);

        // The Save button lives as the item's action view, so a new one is built every time the
        // menu is invalidated.
        saveItem.setActionView(button);

        updateSaveEnabled();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = requireContext();
        // Embeddable mode inflates through an inflater cloned with the branding theme, so the
        // layout resolves its attributes against that theme rather than the bare context.
        if (isEmbeddable()) {
            int themeRes = BrandingManager.getInstance().getThemeRes(requireContext());
            Log.d("EditStatusMessageFragment", "onCreateView: themeRes={}, running in embeddable mode.", themeRes);
            ContextThemeWrapper wrapper = new ContextThemeWrapper(context, themeRes);
            rootView = inflater.cloneInContext(wrapper)
                    .inflate(R.layout.mep_fragment_edit_presence_status_message, container, false);
        } else {
            rootView = inflater.inflate(R.layout.mep_fragment_edit_presence_status_message, container, false);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        controller.detachView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        controller.destroy();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        super.setHasOptionsMenu(true);

        titleInput = view.findViewById(R.id.edit_presence_status_title);
        iconSpinner = view.findViewById(R.id.edit_presence_status_icon_spinner);
        contentInput = view.findViewById(R.id.edit_presence_status_content);

        titleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSaveEnabled();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        iconSpinner.setAdapter(new StatusSpinnerAdapter());
        // Pre-fills the form from the message. A new message starts at position 0, which is status
        // 100, with empty text.
        iconSpinner.setSelection(presence != null ? indexOfPresence(presence.status) : 0);
        titleInput.setText(presence != null ? presence.title : "");
        contentInput.setText(presence != null ? presence.content : "");

        // Only messages without an index can be edited, and a new message (null) is always
        // editable.
        boolean editable = presence == null || !presence.hasIndex();

        titleInput.setEnabled(editable);

        AppCompatTextView labelText = view.findViewById(R.id.edit_presence_status_icon_text);
        final int primaryColor = ThemeColors.resolveColor(requireContext(), R.attr.colorPrimary, 0);
        final int dimColor = getResources().getColor(R.color.mxGrey60);
        // The colors are resolved once here and captured by the listener. The value 0 is what
        // resolveColor is given as the default when colorPrimary is not resolved.
        iconSpinner.setOnFocusChangeListener((v, hasFocus) -> applyFocusColors(labelText, primaryColor, dimColor, v, hasFocus));

        iconSpinner.setEnabled(false);
        iconSpinner.setEnabled(editable);
        contentInput.setEnabled(editable);

        // The view is attached last, after every field is bound and filled.
        controller.attachView(this);
    }

    public interface DismissListener {
        void onDismiss();
    }

    /**
     * Builds the spinner rows from PRESENCE_VALUES, so positions and codes stay in step with
     * submit and indexOfPresence.
     */
    private class StatusSpinnerAdapter extends BaseAdapter {
        public int getCount() {
            return PRESENCE_VALUES.length;
        }

        public Object getItem(int position) {
            return PRESENCE_VALUES[position];
        }

        public long getItemId(int position) {
            return (long) position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            StatusSpinnerAdapter.SpinnerItemHolder holder;
            // New rows keep their icon and text views in a holder stored as the view tag, and
            // recycled rows read it back instead of searching again.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.mep_presence_edit_status_spinner_item, null);
                holder = this.new SpinnerItemHolder();
                holder.icon = convertView.findViewById(R.id.presence_status_spinner_item_icon);
                holder.text = convertView.findViewById(R.id.presence_status_spinner_item_text);
                convertView.setTag(holder);
            } else {
                holder = (StatusSpinnerAdapter.SpinnerItemHolder) convertView.getTag();
            }

            int presence = PRESENCE_VALUES[position];
            holder.icon.setStatus(presence);
            // Code 300 uses the Invisible label. Other codes take their label resource from
            // DateUtils2.getStatusTextRes.
            holder.text.setText(presence == 300 ? R.string.Presence_Invisible : DateUtils2.getStatusTextRes(presence, null));
            return convertView;
        }

        class SpinnerItemHolder {
            MXPresenceImageView icon;
            TextView text;

            SpinnerItemHolder() {
            }
        }
    }
}
