/*
 * Lets the user edit their display name, job title and avatar, and shows the organisation name.
 * The presenter is attached in onViewCreated and immediately calls back onVerified, which fills
 * the form and decides which groups are editable or visible. Typing in name or title, or storing a
 * new avatar, re-runs canSave to enable the custom Save button. A new avatar image comes from the
 * photo picker or the camera. Both paths pass through onActivityResult, then cropping, then
 * handleBitmap, which writes up to three image files. save hands the trimmed name, the title and
 * those file paths to the presenter, which answers through finishWithResult or showError.
 */
package app.profile;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.core2.ApplicationDelegate;

import app.common.MeetUiUtil;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.belrazo.binder.ui.action.ActionStatus;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.widget.ActionButtonView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;
import com.soundcloud.android.crop.Crop;

import app.mvp.MxPresenterFragment;
import app.collab.MepCoreManager;

import app.model.EntityBase;
import app.model.GroupObject;
import app.model.UserEntity;

import app.image.AvatarUtils;
import app.image.BitmapFiles;
import app.image.CameraIntents;
import app.image.ImePadding;
import app.image.ImageRecycler;
import app.image.SharedPrefsUtil;
import app.image.SnackbarUtils;
import app.image.UserNames;

import flow.Attachment;

import java.io.File;
import java.io.IOException;

/**
 * Edit user profile page
 */
public class EditProfileFragment extends MxPresenterFragment<VerifyPresenter> implements VerifyView {

    private static final String LOG_TAG = "s";

    private TextInputEditText nameEdit;
    private TextInputEditText titleEdit;
    private EditText companyEdit;
    private MXAvatarImageView avatarView;
    private EditProfileListener listener;

    /**
     * Set to true only after handleBitmap stores a new avatar. canSave falls back to it when the
     * name and title still match the session profile.
     */
    private boolean changed = false;
    /**
     * Paths of the files written by handleBitmap. They stay null until a photo is processed, and
     * the presenter skips the photo update when all three are empty.
     */
    private String smallPicture;
    private String mediumPicture;
    private String largePicture;

    private MenuItem saveItem;
    private TextWatcher textWatcher;

    private View nameGroup;
    private View titleGroup;
    private View companyGroup;
    /**
     * Rotation applied to the cropped bitmap. It is set from the camera file or from the crop
     * output, and reset on each avatar click so a previous image's rotation is not carried over.
     */
    private int orientation = 0;

    /**
     * Registered as a field initialiser, which meets the AndroidX rule that result launchers are
     * registered before the fragment starts. Picker results arrive in onPhotoPicked.
     */
    private final ActivityResultLauncher<PickVisualMediaRequest> pickImageLauncher =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), this::onPhotoPicked);

    public EditProfileFragment() {
        // The presenter is only created here; it is attached to this view in onViewCreated.
        presenter = new EditProfilePresenterImpl();
    }

    private void clickOnPickPhoto() {
        Log.d(LOG_TAG, "clickOnPickPhoto");
        FragmentActivity a = getActivity();
        if (a != null) {
            // launchPicker is passed as the callback that permissionHelper runs for this request
            // code.
            permissionHelper.requestByCode(a, 20151, this::launchPicker);
        }
    }

    private void clickOnTakePhoto() {
        Log.d(LOG_TAG, "clickOnTakePhoto()");
        FragmentActivity a = getActivity();
        if (a != null) {
            // launchCamera is handed to permissionHelper in the same way as the picker path.
            permissionHelper.requestByCode(a, 20170, this::launchCamera);
        }
    }

    /**
     * Null and empty strings count as equal. For example, a null source with "" gives false, while
     * "Ann" with "" gives true. Callers trim the destination first.
     */
    private boolean isChanged(String src, String dest) {
        if (!TextUtils.isEmpty(src)) {
            return !src.equals(dest);
        }
        return !TextUtils.isEmpty(dest);
    }

    /**
     * An empty trimmed name always disables saving, even if a new avatar is pending. Otherwise a
     * changed name or title enables it, and if neither changed the avatar flag decides. The
     * company field is never consulted.
     */
    private boolean canSave() {
        String name = nameEdit.getText().toString().trim();
        UserEntity ownerInfo = presenter.getSession();
        if (TextUtils.isEmpty(name)) {
            return false;
        } else if (isChanged(ownerInfo.getDisplayName(), name)) {
            return true;
        } else if (isChanged(ownerInfo.getTitle(), titleEdit.getText().toString().trim())) {
            return true;
        }
        return changed;
    }

    private void launchPicker(final int request) {
        var request2 = new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build();
        // The chosen image, or null on cancel, comes back to onPhotoPicked.
        pickImageLauncher.launch(request2);
    }

    private void launchCamera(int request) {
        // Request code 3 is the one onActivityResult handles as a camera capture, reading its
        // fixed temp file.
        CameraIntents.startCameraCapture(this, 3);
    }

    private void onPhotoPicked(Uri uri) {
        // PickVisualMedia yields null when the user closes the picker without choosing, so nothing
        // changes.
        if (uri == null) {
            return;
        }

        Intent data = new Intent();
        data.setData(uri);
        // Wraps the URI in an Intent and reuses the request-code-2 branch of onActivityResult, so
        // picker results get the same type and size checks.
        this.onActivityResult(2, Activity.RESULT_OK, data);
    }

    private void onSaveClicked(View v) {
        save();
    }

    private void onBackClicked(View view) {
        if (listener != null) {
            listener.onDismiss();
        }
    }

    private void onAvatarClicked(View v) {
        // Clears any rotation left from an earlier image before a new one is chosen.
        orientation = 0;
        showAvatarMenu();
    }

    private boolean onMenuItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if(itemId == R.id.take_photo) {
            clickOnTakePhoto();
        } else if(itemId == R.id.choose_picture) {
            clickOnPickPhoto();
        }
        // Returns true to consume the click for either menu item.
        return true;
    }

    private void onErrorDismissed(DialogInterface dialog, int which) {
        // Runs when the character-limit dialog is dismissed, returning focus to the name field.
        nameEdit.requestFocusFromTouch();
    }

    /**
     * Picks the output sizes from the smaller side of the image. For example, a 300x500 photo
     * passes the 200 test but not the 400 test, so it gets 100 and 200 thumbnails while the large
     * slot holds the full photo. A null bitmap is only logged and leaves the form state untouched.
     */
    private void handleBitmap(Bitmap photo) {
        if (photo != null) {
            int w = photo.getWidth();
            int h = photo.getHeight();

            if (w > 400 && h > 400) {
                smallPicture = BitmapFiles.jpegThumbnail100(photo);
                mediumPicture = BitmapFiles.jpegThumbnail200(photo);
                largePicture = BitmapFiles.jpegThumbnail400(photo);
            } else if (w > 200 && h > 200) {
                smallPicture = BitmapFiles.jpegThumbnail100(photo);
                mediumPicture = BitmapFiles.jpegThumbnail200(photo);
                largePicture = BitmapFiles.saveToDefaultFile(photo, true);
            } else if (w > 100 && h > 100) {
                smallPicture = BitmapFiles.jpegThumbnail100(photo);
                mediumPicture = BitmapFiles.saveToDefaultFile(photo, true);
                largePicture = BitmapFiles.saveToDefaultFile(photo, true);
            } else {
                smallPicture = BitmapFiles.saveToDefaultFile(photo, true);
                mediumPicture = BitmapFiles.saveToDefaultFile(photo, true);
                largePicture = BitmapFiles.saveToDefaultFile(photo, true);
            }

            // The preview prefers the medium file, then the large, then the small, using whichever
            // file write returned a non-empty path.
            if (!TextUtils.isEmpty(mediumPicture)) {
                avatarView.setAvatarPicture(mediumPicture);
            } else if (!TextUtils.isEmpty(largePicture)) {
                avatarView.setAvatarPicture(largePicture);
            } else if (!TextUtils.isEmpty(smallPicture)) {
                avatarView.setAvatarPicture(smallPicture);
            }

            // The bitmap is recycled after the files are written, so it must not be used past this
            // point.
            ImageRecycler.recycleBitmap(photo);
        } else {
            Log.e(LOG_TAG, "onSelectPhoto(), REQUEST_CODE_CROP_FROM_CAMERA does not work");
            return;
        }

        changed = true;
        updateSaveButton();
    }

    private void save() {
        // check name length and show dialog if necessary
        CharSequence name = nameEdit.getText();
        // The limit is checked on the raw text, including surrounding spaces, before trimming. An
        // over-long name stops the save before any request is sent.
        if (name != null && name.length() > getResources().getInteger(R.integer.name_max_length)) {
            showCharLimitDialog();
            return;
        }

        String newName = nameEdit.getText().toString().trim();
        // Replaces the Save button with a progress view. The FAILED state and other states
        // invalidate the options menu, which rebuilds the button in onCreateOptionsMenu.
        updateActionState(ActionStatus.COMMITTING);
        // The name is trimmed but the title is sent as typed. The presenter treats null picture
        // paths as "no photo change".
        presenter.verifyAndUpdate(newName, titleEdit.getText().toString(), smallPicture, mediumPicture, largePicture);
    }

    /**
     * A single watcher is shared by the name and title fields so that onDestroyView can remove the
     * same instance. Company edits do not affect Save.
     */
    private void addTextWatchers() {
        textWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-evaluates canSave on every keystroke.
                updateSaveButton();
            }
        };

        nameEdit.addTextChangedListener(textWatcher);
        titleEdit.addTextChangedListener(textWatcher);
    }

    /**
     * Falls back to initials built from the first and last names, with a null path, when the
     * download fails. Nothing is requested if the avatar view is not yet bound.
     */
    private void loadAvatar(final UserEntity me) {
        final String firstName = me.getFirstName();
        final String lastName = me.getLastName();
        if (avatarView != null) {
            AvatarUtils.requestAvatar(me, new EntityBase.OnDownloadListener() {
                @Override
                public void onProgress(String str, long cur, long total) {
                }

                @Override
                public void onComplete(String str, String path) {
                    avatarView.showAvatarUrl(path, UserNames.buildInitials(firstName, lastName));
                }

                @Override
                public void onError(String str, int code, String errorMsg) {
                    avatarView.showAvatarUrl(null, UserNames.buildInitials(firstName, lastName));
                }
            });
        }
    }

    private void showAvatarMenu() {
        // Anchored to the avatar. The take_photo and choose_picture items are dispatched by
        // onMenuItemSelected.
        PopupMenu popupMenu = new PopupMenu(getContext(), avatarView);
        popupMenu.setOnMenuItemClickListener(item -> onMenuItemSelected(item));
        popupMenu.inflate(R.menu.menu_update_image);
        popupMenu.show();
    }

    private void showImageTooSmallDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.Image_Size_Too_Samll)
                .setMessage(ApplicationDelegate.getFormattedString(R.string.We_recommend_using_a_png_or_jpg_image_that, 400, 400))
                .setPositiveButton(R.string.Dismiss, null);

        builder.show();
    }

    private void showCharLimitDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        builder.setTitle(R.string.Error)
                .setMessage(R.string.Character_limit_exceeded)
                .setPositiveButton(R.string.OK, this::onErrorDismissed)
                .setCancelable(false);

        builder.show();
    }

    /**
     * COMMITTING shows the progress view. The other states rebuild the menu, which puts the Save
     * button back.
     */
    private void updateActionState(final ActionStatus state) {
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
     * Enables the action view, not the MenuItem. Before the options menu exists, saveItem is null
     * and this does nothing, so onCreateOptionsMenu calls it itself.
     */
    private void updateSaveButton() {
        if (saveItem != null) {
            saveItem.getActionView().setEnabled(canSave());
        }
    }

    public void setListener(EditProfileListener listener) {
        this.listener = listener;
    }

    /**
     * Called synchronously from presenter.attachView. This runs before addTextWatchers, so the
     * setText calls here do not trigger updateSaveButton.
     */
    @Override
    public void onVerified(final UserEntity me) {
        loadAvatar(me);
        boolean isClient = me.isGuest();

        GroupObject groupObject = MepCoreManager.getInstance().getUserManager().getCurrentUser();
        // The filter allows at least the current name's length, so a stored name longer than the
        // configured limit is not cut off by setText. save still blocks saving it until it is
        // shortened.
        int maxLength = Math.max(me.getDisplayName().length(), getResources().getInteger(R.integer.name_max_length));
        nameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        nameEdit.setText(me.getDisplayName());

        if (isClient) {
            // Guests cannot edit their name when the organisation disables it or when
            // MeetUiUtil.hasContactInfo holds. Their avatar stays enabled.
            nameGroup.setEnabled(!(groupObject.isClientNameEditingDisabled() || MeetUiUtil.hasContactInfo(me)));
        } else {
            // The SSO flag defaults to false when it is absent from preferences. SSO users keep
            // avatar and title editing but not name editing.
            boolean isSSO = (boolean) SharedPrefsUtil.get(getContext(), "tag_sso_login", Boolean.FALSE);
            boolean editable = groupObject.isInternalPersonalInfoEditable();
            avatarView.setEnabled(editable);
            nameGroup.setEnabled(editable && !isSSO);
            titleGroup.setEnabled(editable);
        }

        titleEdit.setText(me.getTitle());
        // The title is still filled in for guests, even though its group is hidden.
        titleGroup.setVisibility(isClient ? View.GONE : View.VISIBLE);

        String company = me.getOrgBrandName();
        companyEdit.setText(company);
        // Company is hidden when it is empty or the user is a guest.
        companyGroup.setVisibility(TextUtils.isEmpty(company) || isClient ? View.GONE : View.VISIBLE);
    }

    @Override
    public void finishWithResult() {
        if (listener != null) {
            // onDismiss is called before onProfileSaved, and neither is called without a listener.
            listener.onDismiss();
            listener.onProfileSaved();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(LOG_TAG, "onActivityResult(), requestCode={}, resultCode={}", requestCode, resultCode);
        // Cancelled or failed results from any request are ignored.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == 3) {
            File file = new File(ApplicationDelegate.getTempDir(), "taken_picture.jpg");
            if (!file.exists()) {
                return;
            }
            // The camera orientation is kept for the crop step. On API N and above it is replaced
            // by the orientation read from the crop output.
            orientation = AndroidUtils.readImageOrientation(file.getAbsolutePath());
            CameraIntents.startCropFromPath(getActivity(), this, file.getAbsolutePath());
        } else if (requestCode == 2) {
            if (getActivity() == null) {
                return;
            }

            Attachment attachment = Attachment.fromUri(getActivity(), data.getData());
            String name = attachment.getName();
            Log.d(LOG_TAG, "onActivityResult(), pick \"{}\"", name);
            // The suffix check is case-sensitive and has no dot, so "photo.JPG" is refused and a
            // name ending in "xjpg" passes. A null name is refused.
            if (name == null || (!name.endsWith("jpg") && !name.endsWith("jpeg") && !name.endsWith("png"))) {
                SnackbarUtils.showFromResource(avatarView, R.string.file_not_support, Snackbar.LENGTH_SHORT);
                return;
            }

            // Images smaller than 400x400 are rejected before cropping, which matches the largest
            // thumbnail tier in handleBitmap.
            boolean bigEnough = BitmapFiles.isImageLargeEnough(getActivity(), data.getData(), 400, 400);
            if (bigEnough) {
                CameraIntents.startCrop(getActivity(), this, data.getData());
            } else {
                showImageTooSmallDialog();
            }
        } else if (requestCode == Crop.REQUEST_CROP) {
            Log.d(LOG_TAG, "crop completed");
            try {
                // Below API N the orientation from the camera path is used; picker images keep the
                // 0 set on the avatar click.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    orientation = AndroidUtils.readImageOrientationFromUri(getContext(), Crop.getOutput(data));
                }
                // A failure to decode throws IOException, which is only logged, so no avatar
                // change is recorded.
                Bitmap photo = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), Crop.getOutput(data));
                if (orientation != 0) {
                    photo = AndroidUtils.rotateBitmap(orientation, photo);
                }
                handleBitmap(photo);
            } catch (IOException e) {
                Log.e(LOG_TAG, "Error when get bitmap from data.", e);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs again after each invalidateOptionsMenu. It re-creates the Save button, replacing the
     * progress view, and re-applies its enabled state.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_new_action, menu);
        saveItem = menu.findItem(R.id.menu_item_next);

        ActionButtonView actionButtonView = new ActionButtonView(requireContext());
        actionButtonView.setText(getString(R.string.Save));
        actionButtonView.setOnClickListener(this::onSaveClicked);

        saveItem.setActionView(actionButtonView);

        updateSaveButton();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.mep_fragment_edit_profile, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (nameEdit != null) {
            // Removes the shared watcher, since the edit fields belong to the destroyed view.
            nameEdit.removeTextChangedListener(textWatcher);
        }
        if (titleEdit != null) {
            titleEdit.removeTextChangedListener(textWatcher);
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Options menu participation is needed so the Save action is inflated.
        super.setHasOptionsMenu(true);

        ImePadding.padTopForIme(view.findViewById(R.id.app_bar_layout));

        /* Toolbar */
        MaterialToolbar toolbar = view.findViewById(R.id.edit_profile_toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar ab = activity.getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
            toolbar.setNavigationOnClickListener(this::onBackClicked);
        }

        avatarView = view.findViewById(R.id.edit_profile_avatar);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Keeps forced dark mode from recolouring the avatar image on API Q and above.
            avatarView.setForceDarkAllowed(false);
        }
        avatarView.setOnClickListener(this::onAvatarClicked);

        /* Form */
        nameEdit = view.findViewById(R.id.edit_profile_name);
        titleEdit = view.findViewById(R.id.edit_profile_title);
        companyEdit = view.findViewById(R.id.edit_profile_company);
        nameGroup = view.findViewById(R.id.edit_profile_name_group);
        titleGroup = view.findViewById(R.id.edit_profile_title_group);
        companyGroup = view.findViewById(R.id.edit_profile_company_group);
        // Must follow the view lookups, because attachView calls onVerified at once and that
        // touches these fields. The watchers come after it so the initial text does not count as
        // an edit.
        presenter.attachView(this);
        addTextWatchers();
    }

    @Override
    public void showError(int error) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Restores the Save button before the dialog appears.
        updateActionState(ActionStatus.FAILED);

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(activity);
        // Error 3000 shows the no-connection dialog and 400 shows the character-limit dialog. Any
        // other code shows a generic retry message.
        if (error == 3000) {
            builder.setTitle(R.string.No_internet_connection)
                    .setMessage(R.string.Please_try_again_once_you_have_a_network_connection)
                    .setPositiveButton(R.string.OK, this);
        } else if (error == 400) {
            builder.setTitle(R.string.Error)
                    .setMessage(R.string.Character_limit_exceeded)
                    .setPositiveButton(R.string.OK, this);
        } else {
            builder.setTitle(R.string.Something_went_wrong)
                    .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                    .setPositiveButton(R.string.OK, this);
        }
        super.showDialog(builder.create(), "error");
    }

    /**
     * Implemented by the host to close this fragment and to react to a completed save.
     */
    public interface EditProfileListener {

        /**
         * Called when user quit. Use can close this {@code Fragment} on this callback.
         */
        void onDismiss();

        /**
         * It would be called when save successfully.
         */
        void onProfileSaved();
    }
}
