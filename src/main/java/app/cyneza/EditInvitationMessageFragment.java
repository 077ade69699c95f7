/*
 * Lets the user edit the invitation message that is sent automatically to newly invited clients.
 * In onCreate the fragment creates an InvitationMessagePresenterImpl, and it attaches that
 * presenter at the end of onViewCreated. On attach, the presenter pushes the stored text back
 * through showInvitationMessage. A text watcher keeps the hint and the Save action in step with
 * the input. Saving hands the trimmed text to the presenter and closes the host activity.
 */
package app.cyneza;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.ui.widget.ActionButtonView;
import com.belrazo.mepsdk.R;

import app.image.ImePadding;
import app.mvp.MxFragment;

public class EditInvitationMessageFragment extends MxFragment implements InvitationMessageView {

    /**
     * Last message pushed by the presenter; Save is enabled only while the input text differs from
     * it.
     */
    private String savedMessage;
    /**
     * Null until onCreateOptionsMenu runs, so Save updates before then are skipped by the guard in
     * updateSaveButton.
     */
    private MenuItem nextMenuItem;
    private EditText messageInput;
    private InvitationMessagePresenter presenter;

    /**
     * Enables Save's action view only when the raw input differs from savedMessage. The comparison
     * is untrimmed: with "Hi" saved, typing "Hi " enables Save, although submitMessage would then
     * save "Hi" again.
     */
    private void updateSaveButton() {
        if (nextMenuItem == null || nextMenuItem.getActionView() == null) {
            return;
        }
        final String currentMessage = messageInput.getText().toString();
        nextMenuItem.getActionView().setEnabled(!TextUtils.equals(savedMessage, currentMessage));
    }

    private void onSaveClicked(View view) {
        submitMessage();
    }

    private void onNavigateUp(View view) {
        if (getHostActivity() != null) {
            getHostActivity().finish();
        }
    }

    /**
     * Passes the trimmed text to the presenter and finishes the activity right away, without
     * waiting for or reporting any save result.
     */
    private void submitMessage() {
        presenter.saveInvitationMessage(messageInput.getText().toString().trim());
        if (getHostActivity() != null) {
            getHostActivity().finish();
        }
    }

    /**
     * The hint shows only for a non-null blank value, such as "" or "   ". In that case the field
     * also takes focus, and the welcome text becomes both the hint and the content description.
     * Any other value clears both. Each path ends by refreshing Save.
     */
    private void updateHint(String value, boolean requestFocus) {
        final boolean shouldShowHint = value != null && TextUtils.isEmpty(value.trim());
        if (shouldShowHint) {
            if (!messageInput.hasFocus()) {
                messageInput.requestFocus();
            }
            messageInput.setHint(R.string.Welcome_Thank_you_for_accepting_my_invitation);
            messageInput.setContentDescription(getString(R.string.Welcome_Thank_you_for_accepting_my_invitation));
        } else {
            messageInput.setHint("");
            messageInput.setContentDescription("");
        }
        updateSaveButton();
    }

    @Override
    public void showInvitationMessage(String message) {
        // savedMessage is set before setText because setText fires the text watcher. The watcher
        // then compares against the new baseline, which leaves Save disabled.
        this.savedMessage = message;
        messageInput.setText(message);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Created here but attached only at the end of onViewCreated, once messageInput exists.
        presenter = new InvitationMessagePresenterImpl();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Swaps the menu item's view for an ActionButtonView labelled Save, so taps go to
        // onSaveClicked instead of onOptionsItemSelected.
        inflater.inflate(R.menu.menu_new_action, menu);
        nextMenuItem = menu.findItem(R.id.menu_item_next);
        final ActionButtonView actionButtonView = new ActionButtonView(requireContext());
        actionButtonView.setText(getString(R.string.Save));
        actionButtonView.setOnClickListener(this::onSaveClicked);
        nextMenuItem.setActionView(actionButtonView);
        // messageInput is already assigned at this point, because setHasOptionsMenu is only called
        // from onViewCreated after the views are found.
        updateSaveButton();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_edit_invitation_message, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after destroy from onDestroyView. For InvitationMessagePresenterImpl, both calls
        // only clear the view reference.
        presenter.detachView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.destroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Pads the app bar for the on-screen keyboard.
        ImePadding.padTopForIme(view.findViewById(R.id.app_bar_layout));

        final AppCompatActivity actionBarActivity = (AppCompatActivity) getHostActivity();
        final Toolbar toolbar = (MaterialToolbar) view.findViewById(R.id.edit_invitation_msg_toolbar);
        // The toolbar and the Save menu are set up only with a host activity. The menu, and with
        // it Save, appears only when a support action bar exists.
        if (actionBarActivity != null) {
            actionBarActivity.setSupportActionBar(toolbar);
            final ActionBar supportActionBar = actionBarActivity.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
            toolbar.setNavigationOnClickListener(this::onNavigateUp);
        }

        final TextView hint = view.findViewById(R.id.edit_invitation_msg_hint);
        hint.setText(R.string.This_message_is_automatically_sent_to_new_clients_when_you_invite_them);

        messageInput = view.findViewById(R.id.edit_invitation_msg_content);
        // Each text change reruns updateHint, which also refreshes Save.
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateHint(s.toString(), true);
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        // Initial pass on the layout's starting text, so the hint is shown before the presenter
        // supplies the stored message.
        updateHint(messageInput.getText().toString(), false);

        // Attached last because attachView calls showInvitationMessage at once, which needs
        // messageInput.
        presenter.attachView(this);
    }
}
