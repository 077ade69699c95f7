/*
 * Shows one email address on a settings screen and lets the user copy it or add it to the device
 * contacts. The address comes from the fragment's "email" argument, read in onCreate.
 * onViewCreated makes the layout's toolbar the activity's support action bar with an up arrow,
 * fills in the text and wires the two click handlers. Copying writes to the system clipboard and
 * confirms with a snackbar. Adding starts the contacts app's insert-or-edit screen with the
 * address filled in, and shows a toast when no app can handle it.
 */
package app.conversation;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.image.ImePadding;
import app.image.SnackbarUtils;
import app.mvp.MxFragment;

import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;

public class ConversationEmailFragment extends MxFragment {

    /**
     * Null when the fragment has no arguments or no "email" key; the same value is displayed,
     * copied and passed to the contacts intent.
     */
    private String email;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            email = args.getString("email");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_conversation_setting_email, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setup action bar
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            Toolbar toolbar = view.findViewById(R.id.conversation_email_toolbar);
            // The support action bar has to be set from this toolbar first; getSupportActionBar
            // then returns a bar backed by it.
            activity.setSupportActionBar(toolbar);

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // Options callbacks are turned on only when an action bar exists, so
                // onOptionsItemSelected sees the up arrow only in that case.
                setHasOptionsMenu(true);
            }
        }

        View appBarLayout = view.findViewById(R.id.app_bar_layout);
        ImePadding.padTopForIme(appBarLayout);

        TextView emailAddress = view.findViewById(R.id.conversation_email_address);
        // A null address leaves the text view empty rather than failing.
        emailAddress.setText(email);

        // The fragment's root view is passed along so the snackbar is anchored to the whole
        // screen, not to the tapped button.
        view.findViewById(R.id.conversation_email_copy).setOnClickListener(v -> {
            copyEmail(view, v);
        });

        view.findViewById(R.id.conversation_email_add_contact_text).setOnClickListener(v -> {
            onAddContactClick(v);
        });
    }

    private void onAddContactClick(@NonNull View view) {
        startAddContact();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // The up arrow arrives as android.R.id.home and is sent through the back dispatcher, so it
        // follows the same path as a system back press; it is consumed even when no activity is
        // attached.
        if (id == android.R.id.home) {
            if (getActivity() != null) {
                getActivity().getOnBackPressedDispatcher().onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void copyEmail(@NonNull View rootView, @Nullable View view) {
        // A detached fragment has no activity, and the copy is skipped without any feedback.
        Context context = getActivity();
        if (context == null) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("MEP", email));
        // The confirmation appears only when the clipboard reports a primary clip after the write.
        if (clipboard.hasPrimaryClip()) {
            SnackbarUtils.showFromResource(rootView, R.string.Successfully_copied, Snackbar.LENGTH_SHORT);
        }
    }

    private void startAddContact() {
        // ACTION_INSERT_OR_EDIT with the contact item type lets the user pick an existing contact
        // to extend or create a new one.
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        // With a null or empty address the contacts screen still opens, just with no email
        // prefilled; otherwise the address is tagged as a work email.
        if (!TextUtils.isEmpty(email)) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
        }
        // startActivity throws ActivityNotFoundException when no installed app handles the intent;
        // that case becomes a short "Failed" toast.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            UIDeviceHelper.showSingleToast(getContext(), R.string.Failed);
        }
    }
}
