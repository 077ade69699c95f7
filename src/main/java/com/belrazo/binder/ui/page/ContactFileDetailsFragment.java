/*
 * Shows a contact file's vCard on a detail page and lets the user share it. onCreate unwraps the
 * file from the "BinderFileVO" argument and onCreateView inflates the root view. onViewCreated
 * installs the toolbar, looks up the child views and only then starts loading, because bindContact
 * writes into those views. VCardLoadTask reads the file at the resource's content path on the
 * thread pool and hands the parsed card to onContactLoaded, which fills the name, photo,
 * organization, phone, email and address sections. The bound card is kept for the Save action, and
 * onDestroy cancels any load still running.
 */
package com.belrazo.binder.ui.page;

import parcel.ParcelUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.image.UserNames;
import app.image.VCardExporter;
import app.media3.VCardLoadTask;
import app.model.File2;
import app.model.Resource;
import app.mvp.MxFragment;

import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.widget.ActionButtonView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.mepsdk.R;

import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.ListProperty;
import ezvcard.property.Photo;
import ezvcard.property.SimpleProperty;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

import java.util.List;

public class ContactFileDetailsFragment extends MxFragment implements View.OnClickListener {

    /**
     * File taken from the fragment arguments in onCreate; loadContact does nothing while it, its
     * resource or its content path is null.
     */
    private File2 binderFile;

    private ImageView bigAvatarView;
    private MXAvatarImageView avatarView;
    private TextView nameView;
    private TextView statusView;
    private LinearLayout phonesLayout;
    private LinearLayout emailsLayout;
    private LinearLayout addressLayout;
    private ProgressBar progressBar;
    /**
     * Card from the last successful bind; it stays null until then, which keeps saveContact a
     * no-op.
     */
    private VCard contactCard;
    /**
     * Running load, kept so onDestroy can cancel it.
     */
    private VCardLoadTask loadTask;

    private void addContactItem(ViewGroup parent, String title, String value) {

        int layout = R.layout.layout_contact_item;
        // Inflating with a null root means the item layout's own layout_ attributes are ignored,
        // and the parent's default LayoutParams apply when the row is added below.
        View tv = LayoutInflater.from(getActivity()).inflate(layout, null, false);
        TextView tvTitle = tv.findViewById(R.id.tv_title);
        TextView tvValue = tv.findViewById(R.id.tv_value);

        // A row layout lacking either text view is still added, just without that text.
        if (tvTitle != null) {
            tvTitle.setText(title);
        }

        if (tvValue != null) {
            tvValue.setText(value);
        }

        parent.addView(tv);

    }

    private void onSaveClick(View view) {
       saveContact();
    }

    private void onBackClick(View view) {
        if (getActivity() != null) {
            // Going through the dispatcher lets any registered back callbacks run before the
            // default back handling.
            getActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }

    private void onContactLoaded(VCard card) {
        bindContact(card);
    }

    private void saveContact() {
        if (contactCard == null) {
            return;
        }

        // Shares the kept card through the exporter; both the toolbar button and the menu item end
        // up here.
        VCardExporter.shareVCard(getActivity(), contactCard);

    }

    private void bindContact(VCard card) {
        // A null card returns before the progress bar is hidden, so the spinner stays on screen.
        if (card == null) {
            return;
        }

        if (getActivity().isDestroyed()) {
            return;
        }

        // Stored before the sections are filled, which enables Save for this card.
        this.contactCard = card;

        String name = "";
        SimpleProperty spName = card.getFormattedName();
        if (spName != null) {
            name = (String) spName.getValue();
        }

        String firstName = "";
        String lastName = "";
        StructuredName sName = card.getStructuredName();
        if (sName != null) {
            firstName = sName.getGiven();
            lastName = sName.getFamily();
        }

        List<Photo> photoList = card.getPhotos();
        // Only the first photo is used, and only when it carries inline data; otherwise the small
        // avatar falls back to initials built from the given and family names.
        if (photoList != null && !photoList.isEmpty() && photoList.get(0).getData() != null){
            Photo photo = photoList.get(0);
            byte[] bytes = photo.getData();
            // BitmapFactory returns null for bytes it cannot decode, and the big view is then
            // simply cleared; the small avatar receives the raw bytes together with the initials.
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (avatarView != null) {
                String initials = UserNames.buildInitials(firstName, lastName);
                avatarView.setAvatarBytes(bytes, initials);
            }
            if (bigAvatarView != null) {
                bigAvatarView.setImageBitmap(bitmap);
            }
        } else {
            if (avatarView != null) {
                String initials = UserNames.buildInitials(firstName, lastName);
                avatarView.showAvatar(null, initials);
            }
        }

        if (nameView != null) {
            nameView.setText(name);
        }

        // Only the first organization value is shown: for values [A, B] the status line reads A.
        ListProperty op = card.getOrganization();
        if (op != null) {
            List<String> values = op.getValues();
            if (values != null && !values.isEmpty()) {
                if (statusView != null) {
                    statusView.setText(values.get(0).toString());
                }
            }
        }

        List<Telephone> phones = card.getTelephoneNumbers();
        if (phones != null) {
            for (Telephone tl: phones) {
                // Numbers with no type are not listed at all, unlike emails and addresses, which
                // fall back to the Other label.
                if (tl.getTypes() == null || tl.getTypes().size() <= 0) {
                    continue;
                }
                String title = null;
                // Only the first type decides the label, so a number typed [WORK, CELL] is shown
                // as a work phone.
                if (tl.getTypes().get(0) == TelephoneType.CELL) {
                    title = getString(R.string.Phone);
                } else if (tl.getTypes().get(0) == TelephoneType.WORK) {
                    title = getString(R.string.Work_phone);
                } else if (tl.getTypes().get(0) == TelephoneType.HOME) {
                    title = getString(R.string.Home_);
                } else {
                    title = getString(R.string.Other);
                }
                addContactItem(phonesLayout, title, tl.getText());
            }
        }

        List<Email> emails = card.getEmails();
        if (emails != null) {
            for (Email email: emails) {
                List<EmailType> types = email.getTypes();
                // The label defaults to Other and changes only when the first type is HOME or
                // WORK.
                String title = getString(R.string.Other);
                if (types != null && types.size() > 0) {
                    if (types.get(0) == EmailType.HOME) {
                        title = getString(R.string.Home_);
                    } else if (types.get(0) == EmailType.WORK) {
                        title = getString(R.string.Work);
                    }
                }
                addContactItem(emailsLayout, title, email.getValue());
            }
        }

        List<Address> addresses = card.getAddresses();
        if (addresses != null) {
            for (Address address: addresses) {
                String title = null;
                List<AddressType> types = address.getTypes();
                if (types == null || types.isEmpty()) {
                    title = getString(R.string.Other);
                } else if (types.get(0) == AddressType.HOME) {
                    title = getString(R.string.Home_);
                } else if (types.get(0) == AddressType.WORK) {
                    title = getString(R.string.Work);
                } else {
                    title = getString(R.string.Other);
                }

                // Only the street part of each address is shown; locality, region and postal code
                // are not added.
                addContactItem(addressLayout, title, address.getStreetAddress());
            }
        }

        // Reached only after a non-null card has been bound on a live activity.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void loadContact() {
        if (binderFile == null) {
            return;
        }

        Resource ourResource = binderFile.getResource();
        if (ourResource == null) {
            return;
        }

        String filePath = ourResource.getContentPath();
        if (filePath == null) {
            return;
        }

        // True when the content is over 64 * 1000 = 64,000 bytes: 70,000 gives true, while exactly
        // 64,000 gives false. The flag is passed to VCardLoadTask along with the path.
        boolean attachOnGoing = ourResource.getContentLength() > (64 * 1000);

        loadTask = new VCardLoadTask(attachOnGoing, card -> onContactLoaded(card));
        // The thread-pool executor keeps this load from queuing behind other AsyncTasks on the
        // default serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filePath);
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // The argument is a parcel wrapper; ParcelUtils.unwrap yields the view object, which
            // is converted into the File2 used by loadContact. Without arguments binderFile stays
            // null and no load starts.
            BinderFileVO binderFileVO = ParcelUtils.unwrap(getArguments().getParcelable("BinderFileVO"));
            binderFile = binderFileVO.toBinderFile();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_branding_text, menu);
        MenuItem addItem = menu.findItem(R.id.menu_item_text);
        // The menu item's action view is replaced by this button, so a tap reaches the button's
        // listener; onOptionsItemSelected handles the same item id if the item is selected as a
        // plain menu item.
        ActionButtonView btnView = new ActionButtonView(getContext());
        btnView.setText(getString(R.string.Save_contact));
        btnView.setOnClickListener(view -> {
            onSaveClick(view);
        });
        addItem.setActionView(btnView);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_contact_file_details, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            // Passing true allows the worker thread to be interrupted as well as marking the task
            // cancelled.
            loadTask.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menu_item_text) {
            saveContact();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            Toolbar toolbar = view.findViewById(R.id.toolbar_contact_file_detail);
            // The fragment's toolbar becomes the activity's action bar; the options menu is
            // requested only when that action bar exists, so without it no Save item appears.
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
            // Taps on the navigation icon are routed to onBackClick.
            toolbar.setNavigationOnClickListener(view1 -> {
                onBackClick(view1);
            });
        }

        progressBar = rootView.findViewById(R.id.progress);

        avatarView = (MXAvatarImageView) rootView.findViewById(R.id.iv_avatar);
        bigAvatarView = (ImageView) rootView.findViewById(R.id.iv_big_avatar);
        nameView = (TextView) rootView.findViewById(R.id.tv_name);
        statusView = (TextView) rootView.findViewById(R.id.tv_status);
        phonesLayout = (LinearLayout) rootView.findViewById(R.id.layout_phones);
        emailsLayout = (LinearLayout) rootView.findViewById(R.id.layout_emails);
        addressLayout = (LinearLayout) rootView.findViewById(R.id.layout_address);

        // Called last, after every view field is assigned, since bindContact writes to them.
        loadContact();
    }
}
