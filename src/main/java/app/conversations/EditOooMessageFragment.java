/*
 * Edits the title and content of one out-of-office message in a form, with a Save action in the
 * options menu. The message comes from the fragment arguments and also seeds the presenter that
 * onCreate creates. With no message, the form starts empty and is treated as a new message. Text
 * watchers on both fields and the building of the menu each re-run the check that enables Save. A
 * message that has an index is shown read-only, with Save kept disabled. Saving swaps the Save
 * button for a spinner; the PresenceEditView callbacks later rebuild the menu, show an error
 * dialog, or report that the editor is done through the close listener.
 */
package app.conversations;

import com.belrazo.binder.ui.util.AndroidUtils;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;

import app.branding.BrandingManager;
import app.mvp.MxFragment;
import com.belrazo.binder.ui.action.ActionStatus;
import com.belrazo.binder.ui.widget.ActionButtonView;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

public class EditOooMessageFragment extends MxFragment implements PresenceEditView {
    /**
     * Notified when the editor is finished; the container sets it and responds by navigating back
     * one step.
     */
    public interface CloseListener {
        void onFinished();
    }

    /**
     * Null when the form is for a new message; the container reads it to choose between the edit
     * title and the new title.
     */
    @Nullable
    protected PresenceMessage message;

    private EditText titleEdit;
    private EditText contentEdit;
    /**
     * Set only once the options menu has been created, so every use checks for null because text
     * changes can arrive before that.
     */
    @Nullable
    private MenuItem saveItem;

    private CloseListener closeListener;

    private PresenceView presenter;


    static EditOooMessageFragment newInstance() {
        return new EditOooMessageFragment();
    }

    public EditOooMessageFragment() {}

    /**
     * Save is enabled only when both fields contain a non-whitespace character and the message is
     * new or has no index; for example, title "Away" with content "   " leaves Save disabled.
     */
    private void refreshSaveEnabled() {
        final String content = contentEdit.getText().toString();
        final String title = titleEdit.getText().toString();
        boolean hasContent = isNotBlank(content) && isNotBlank(title);
        setSaveEnabled(hasContent && (message == null || !message.hasIndex()));
    }

    /**
     * Null or whitespace-only text counts as blank; for example, " \t" trims to length 0.
     */
    private boolean isNotBlank(@Nullable final CharSequence charSequence) {
        return charSequence != null && charSequence.toString().trim().length() > 0;
    }

    private void onSaveClicked(final View action) {
        save();
    }

    /**
     * Puts the progress layout in place of the Save button before handing the trimmed title and
     * content to the presenter.
     */
    private void save() {
        setSaveState(ActionStatus.COMMITTING);
        presenter.showPresenceError(
                400, titleEdit.getText().toString().trim(),
                contentEdit.getText().toString().trim()
        );

    }

    /**
     * COMMITTING puts the progress layout in place of the Save button; any other state invalidates
     * the options menu, which makes onCreateOptionsMenu build a fresh Save button and run the
     * enable check again.
     */
    private void setSaveState(final ActionStatus state) {
        switch (state) {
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
     * Only the action view is toggled, not the menu item itself; before the menu exists this does
     * nothing.
     */
    private void setSaveEnabled(final boolean enabled) {
        if (saveItem != null && saveItem.getActionView() != null) {
            saveItem.getActionView().setEnabled(enabled);
        }
    }

    /**
     * Invalidates the menu so that the spinner is replaced by a rebuilt Save button.
     */
    @Override
    public void onSuccess() {
        setSaveState(ActionStatus.FAILED);
    }

    @Override
    public void showSaveFailed() {
        AndroidUtils.showGenericErrorDialog(requireContext());
    }

    /**
     * Does nothing if no close listener has been set.
     */
    @Override
    public void close() {
        if (closeListener != null) {
            closeListener.onFinished();
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are parsed here, before the view exists, so onViewCreated and the menu can
        // both read message.
        message = PresenceMessage.fromBundle(getArguments());
        presenter = new OooMessagePresenter(message);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first leaves only this fragment's item, so repeated invalidations don't stack
        // duplicate items.
        menu.clear();
        inflater.inflate(R.menu.menu_new_action, menu);
        saveItem = menu.findItem(R.id.menu_item_next);
        ActionButtonView actionView = new ActionButtonView(requireContext());
        actionView.setText(getString(R.string.Save));
        actionView.setOnClickListener(this::onSaveClicked);
        saveItem.setActionView(actionView);
        // Needed here because the watcher refreshes fired by setting the initial text ran before
        // saveItem existed and so changed nothing.
        refreshSaveEnabled();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        Context context = requireContext();
        // In embeddable mode, the inflater is cloned with the branding theme so that the layout's
        // views take their attributes from that theme rather than from the host's.
        if (isEmbeddable()) {
            final int themeRes = BrandingManager.getInstance().getThemeRes(requireContext());
            Log.d("EditOOOMessageFragment", "onCreateView: themeRes={}, running in embeddable mode.", themeRes);
            LayoutInflater wrapped = inflater.cloneInContext(new ContextThemeWrapper(context, themeRes));
            rootView = wrapped.inflate(R.layout.mep_fragment_edit_ooo_message, container, /*attach*/false);
        } else {
            rootView = inflater.inflate(R.layout.mep_fragment_edit_ooo_message, container, false);
        }
        return rootView;
    }

    /**
     * Reads the embeddable flag from the arguments; with no arguments it is false.
     */
    private boolean isEmbeddable() {
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean("embeddable_fragment", false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.detachView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.destroy();
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without this call, onCreateOptionsMenu is never called and no Save item exists.
        super.setHasOptionsMenu(true);
        titleEdit = view.findViewById(R.id.edit_ooo_msg_title);
        contentEdit = view.findViewById(R.id.edit_ooo_msg_content);
        final LinearLayout titleLayout = view.findViewById(R.id.edit_ooo_msg_title_group);
        final LinearLayout contentLayout = view.findViewById(R.id.edit_ooo_msg_content_group);

        // Both watchers re-check Save on every change to either field; the before and after hooks
        // are left empty.
        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                refreshSaveEnabled();
            }

            @Override
            public void afterTextChanged(final Editable s) {

            }
        });
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                refreshSaveEnabled();
            }

            @Override
            public void afterTextChanged(final Editable s) {

            }
        });
        // Setting the text fires the watchers added above; a null message gives empty fields.
        titleEdit.setText(message != null ? message.title : "");
        contentEdit.setText(message != null ? message.content : "");
        // A message with an index is read-only: both fields and their groups are disabled, which
        // matches the Save rule in refreshSaveEnabled.
        if (message != null) {
            titleEdit.setEnabled(!message.hasIndex());
            contentEdit.setEnabled(!message.hasIndex());
            titleLayout.setEnabled(!message.hasIndex());
            contentLayout.setEnabled(!message.hasIndex());
        }
        // Attached last, so the presenter only sees a view whose fields are already set up.
        presenter.attachView(this);
    }

    public void setCloseListener(final CloseListener closeListener) {
        this.closeListener = closeListener;
    }

}
