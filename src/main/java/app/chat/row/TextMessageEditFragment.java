/*
 * Edits a single line of message text in a full-screen editor with @mention suggestions and
 * returns the result to the fragment that opened it. The starting text and edit type come from the
 * arguments, and the mention adapter is taken from the target fragment in onCreate, so a target
 * must already be set. Done, whether from the toolbar button or the menu item, runs submitEdit. It
 * picks the target's method by edit type (3, 4, 5, or any other value), then hides the keyboard
 * and pops this fragment.
 */
package app.chat.row;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedDispatcher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.widget.ActionButtonView;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import com.belrazo.mepsdk.R;

import app.action.AbsFlowDetailsFragment;
import app.binder.page.FileDetailsFragment;
import app.image.ImePadding;
import app.image.MemberListHelper;
import app.mention.MentionListAdapter;
import app.mvp.MxFragment;
import comment.ui.PositionDetailFragment;
import todo2.TodoDetailsFragment;

public class TextMessageEditFragment extends MxFragment {

    public static final String TAG = "j";
    private AutoMentionedTextView textInput;
    private MentionListAdapter mentionAdapter;

    private String getInitialMessage() {
        // Requires arguments to be set; a missing key gives "", and a stored null is also turned
        // into "".
        String initialMessage = getArguments().getString("flow_text_message", "");
        return initialMessage != null ? initialMessage : "";
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The target must be an AbsFlowDetailsFragment, or this cast throws.
        mentionAdapter = ((AbsFlowDetailsFragment) getTargetFragment()).getMentionAdapter();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing removes the host's items so that only the Done entry is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_branding_text, menu);
        MenuItem item = menu.findItem(R.id.menu_item_text);
        ActionButtonView buttonView = new ActionButtonView(getContext());
        buttonView.setText(getString(R.string.Done));
        // A custom action view does not trigger onOptionsItemSelected when clicked, so the Done
        // button needs its own listener.
        buttonView.setOnClickListener((v -> onDoneClicked(v)));
        item.setActionView(buttonView);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImePadding.padTopForIme(view.findViewById(R.id.app_bar_layout));
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            Toolbar toolbar = view.findViewById(R.id.toolbar_message_flow_edit);
            activity.setSupportActionBar(toolbar);
            ActionBar bar = activity.getSupportActionBar();
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(true);
                // The Done menu is requested only when the toolbar actually became an action bar.
                setHasOptionsMenu(true);
            }
            toolbar.setNavigationOnClickListener((v -> onNavigationBack(v)));
        }

        textInput = view.findViewById(R.id.et_name);
        textInput.setText(getInitialMessage());
        textInput.setAdapter(mentionAdapter);
        textInput.setOnAutoMentionedListener(new AutoMentionedTextView.OnAutoMentionedListener() {
            @Override
            public void onMentionStarted() {
                // Starting a mention loads member details into the shared adapter, and each change
                // to the query filters that adapter by the typed text.
                if (mentionAdapter != null) {
                    MemberListHelper.fetchMemberDetails(mentionAdapter);
                }
            }

            @Override
            public void onMentionQueryChanged(CharSequence query) {
                if (mentionAdapter != null) {
                    mentionAdapter.filter(query.toString());
                }
            }
        });
    }

    private void onNavigationBack(View v) {
        if (getActivity() != null) {
            OnBackPressedDispatcher dispatcher = getActivity().getOnBackPressedDispatcher();
            // Going through the back dispatcher lets any registered back callbacks run instead of
            // popping directly.
            dispatcher.onBackPressed();
        }
    }

    protected void onClose() {
        UIDeviceHelper.popFragment(getActivity());
    }


    private void onDoneClicked(View v) {
        submitEdit();
    }

    private void submitEdit() {
        String message = textInput.getText().toString();
        // Text that is blank after trimming is ignored and the editor stays open, so "   " does
        // nothing.
        if (TextUtils.isEmpty(message.trim())) {
            return;
        }
        // Unchanged text, for example "hi" when the editor opened with "hi", just closes the
        // editor without telling the target.
        if (message.equals(getInitialMessage())) {
            UIDeviceHelper.hideKeyboardFromView(getActivity(), textInput);
            onClose();
            return;
        }
        if (this.getEditType() == 3) {
            PositionDetailFragment objectFragment = (PositionDetailFragment) getTargetFragment();
            objectFragment.updateComment(message);
        } else if (this.getEditType() == 4) {
            FileDetailsFragment objectFragment = (FileDetailsFragment) getTargetFragment();
            objectFragment.sendMessage(message);
        } else if (this.getEditType() == 5) {
            TodoDetailsFragment objectFragment = (TodoDetailsFragment) getTargetFragment();
            objectFragment.updateText(message);
        } else {
            TextMessageDetailsFragment objectFragment = (TextMessageDetailsFragment) getTargetFragment();
            objectFragment.submitReply(message);
        }

        UIDeviceHelper.hideKeyboardFromView(getActivity(), textInput);
        onClose();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_text_message_flow_edit, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_text) {
            submitEdit();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns 2 when no edit type was passed.
     */
    private int getEditType() {
        if (getArguments().containsKey("flow_edit_type")) {
            return getArguments().getInt("flow_edit_type", 2);
        }
        return 2;
    }
}
