/*
 * Collects a signer's full name, initials and a signature image, and sends them to a sign
 * presenter. Typing a name renders a text signature bitmap in the font last picked in the
 * signature editor. Tapping the signature area opens that editor, and the returned file path is
 * kept in AppConfig and shown. The accept button needs a name, initials and an image, which can be
 * a stored path or a live bitmap. Accepting hands the name to the presenter, and the SignView
 * callbacks then save or upload the image, apply the initials and close the screen or show a
 * dialog. onCreate builds the presenters from the arguments, onViewCreated binds the views and
 * attaches the view, and onDestroyView releases the watchers, the bitmap and the event-bus
 * registration.
 */
package app.assignee;

import app.core2.ApplicationDelegate;

import app.mvp.MxActivity;
import app.mvp.MxFragment;

import signature.SignatureFragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import app.events2.EventBus;
import app.events2.Payload;

import org.greenrobot.eventbus.Subscribe;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.pageview.sign.ESignActivity;
import com.belrazo.binder.ui.pageview.sign.SignatureActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import theme.ThemeColors;

import dialog.AlertDialogBuilder;

import app.action.ActionObjectSubscriber;

import app.model.Board;
import app.model.SignatureFile;
import app.model.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.binder.SessionManager;

import app.image.BinderActionUtil;
import app.image.ImageLoader;
import app.image.ImePadding;

import app.config.AppConfig;

import app.signature.SignatureModel;

import parcel.ParcelUtils;

import signature.SignaturePresenter;
import signature.SignaturePresenterImpl;

/**
 * Plays several roles at once: the SignView that the presenter drives, the click listener for the
 * accept button and signature views, the text watcher on the initials field, and the back-press
 * handler that can veto leaving.
 */
public class SignatureInitialsFragment extends MxFragment implements SignView, View.OnClickListener, TextWatcher, View.OnFocusChangeListener,
                                                   MxActivity.BackPressHandler {
    private static final String TAG = "a0";
    private TextInputEditText abEditText;
    private TextInputEditText nameEditText;
    private ImageView signatureImage;
    private MaterialButton acceptButton;
    private SignContract presenter;
    private SignaturePresenter signatureUpdater;
    /**
     * Object the signature belongs to. It is built from the arguments and stays null if they lack
     * it.
     */
    private Board binderObject;

    /**
     * File being signed. onSubscribeEvent compares it by identity, so only this exact instance
     * reacts to cancel events.
     */
    private SignatureFile signatureFile;
    private boolean signNow;
    private boolean anonymous;

    /**
     * Typed-name signature preview. It is recycled and set to null before being replaced or when
     * the view goes away.
     */
    private Bitmap signatureBitmap;
    private SignatureModel signatureHelper;

    /**
     * Subscribed to the signature file in onViewCreated and cleaned up in onDestroyView.
     */
    private ActionObjectSubscriber fontHelper;

    /**
     * Time the editor was last opened, used to ignore repeated taps.
     */
    private long lastOpenTime = 0;
    /**
     * Font chosen in the signature editor, where 0 means none. It is restored from the saved state
     * and decides whether a text signature can be drawn.
     */
    int lastFontId;

    /**
     * The launcher is registered as a field so that registration happens before the fragment is
     * created, as AndroidX requires.
     */
    private final ActivityResultLauncher<Intent> signatureLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onSignatureResult);


    /**
     * Trimming makes whitespace-only input count as empty: a name of "  " keeps the button
     * disabled. The image check passes with either a stored signature path or a live typed bitmap.
     */
    private void updateAcceptButton() {
        boolean hasName = nameEditText != null && !TextUtils.isEmpty(nameEditText.getText().toString().trim());
        boolean hasAbbreviation = abEditText != null && !TextUtils.isEmpty(abEditText.getText().toString().trim());
        boolean imageExists = !TextUtils.isEmpty(AppConfig.getInstance().getSignaturePath()) || hasSignatureBitmap();
        if (acceptButton != null) {
            acceptButton.setEnabled(hasAbbreviation && imageExists && hasName);
        }
    }

    private void createTextSignature(String fontName) {
        // The old bitmap is released even on the early return below, so without a chosen font no
        // text preview bitmap remains.
        recycleSignature();
        Log.i(TAG, "createTextSignature: mLastFontId={}", lastFontId);
        if (lastFontId == 0) {
            return;
        }
        // An empty name falls back to the presenter's display name, so the preview still has text
        // when the field is cleared.
        if (TextUtils.isEmpty(fontName)) {
            if (presenter != null) {
                String displayName = presenter.getDisplayName();
                fontName = displayName;
            }
        }
        signatureBitmap = SignatureModel.createTextBitmap(fontName, ResourcesCompat.getFont(requireContext(), lastFontId));
        signatureImage.setImageBitmap(signatureBitmap);
    }

    /**
     * Writes the typed preview as a PNG into the cache so the editor can load it. It returns null
     * when there is no preview bitmap.
     */
    private Uri createTextSignatureUri() {
        if (signatureBitmap == null) {
            Log.w(TAG, "createTextSignatureUri: no temp signature");
            return null;
        }
        // A fixed file name means each call overwrites the previous temporary image.
        File mediaFile = new File(getContext().getCacheDir(), "temp_text_signature.png");
        try {
            if (!mediaFile.exists()) {
                boolean result = mediaFile.createNewFile();
                Log.e(TAG, "createNewFile ={}", result);
            }
            if (!signatureBitmap.isRecycled()) {
                FileOutputStream fos = new FileOutputStream(mediaFile);
                signatureBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The Uri holds a bare absolute path with no scheme.
        return Uri.parse(mediaFile.getAbsolutePath());
    }

    // Strips leading titles and trailing suffixes, then takes the first letters of the first and last words
    private String getInitials(final String orignalName) {
        // Only one leading title is removed, and the match is case-sensitive. For example, "Dr.
        // Jane Smith Jr." becomes "Jane Smith Jr." here.
        String convertedName = orignalName.replaceAll("^(Dr\\. |Dr |Mr |Mr\\. |Mrs |Mrs\\. |Miss |Miss\\. |Ms |Ms\\. )", "");
        // "Jane Smith Jr." loses " Jr." and becomes "Jane Smith", giving "JS".
        convertedName = convertedName.replaceAll("(\\sSr|\\sSr\\.|\\sJr|\\sJr\\.|\\sII|\\sIII|\\sIV)$", "");
        // Splitting the trimmed name on runs of whitespace gives no empty words; an empty name
        // gives no initials.
        String[] splitNames = convertedName.trim().split("\\s+");
        StringBuilder abName = new StringBuilder();
        // A single word gives one letter, so "Madonna" gives "M".
        if (splitNames.length == 1 && !splitNames[0].isEmpty()) {
            abName.append(splitNames[0].charAt(0));
        } else if (splitNames.length > 1) {
            abName.append(splitNames[0].charAt(0));
            abName.append(splitNames[splitNames.length - 1].charAt(0));
        }
        return abName.toString();
    }

    private void openSignatureEditor() {
        // Opens at most once per two seconds. Taps at 0 ms and 1500 ms open the editor once; a tap
        // at 2100 ms opens it again.
        if (System.currentTimeMillis() - lastOpenTime > 2 * 1000) {
            Bundle args = new Bundle();
            args.putBoolean("isAnonymous", anonymous);
            args.putString("full_name", nameEditText.getText().toString());
            // The font id is sent only when one was chosen, and the temp image only when a typed
            // preview exists, so the editor can start from the current text signature.
            if (lastFontId != 0) {
                args.putInt("last_font_id", lastFontId);
            }
            Uri tempTextSignatureUri = createTextSignatureUri();
            if (tempTextSignatureUri != null) {
                args.putParcelable("temp_text_signature_uri", tempTextSignatureUri);
            }
            UIDeviceHelper.launchWithLauncher(getHostActivity(), signatureLauncher, SignatureActivity.class,
                    SignatureFragment.class.getName(), args);
            // The timestamp is taken after launching, so the two-second window counts from the
            // actual launch.
            lastOpenTime = System.currentTimeMillis();
        }
    }

    private boolean hasSignatureBitmap() {
        return signatureBitmap != null && !signatureBitmap.isRecycled();
    }

    /**
     * Tests whether a touch falls outside the initials field, using raw screen coordinates. With
     * the field at (100,200) and size 300x50, a touch is inside only for x in (100,400) and y in
     * (200,250). The edges count as outside. With no field bound it reports inside.
     */
    private boolean isTouchOutside(MotionEvent event) {
        boolean touchOutside = false;
        if (abEditText != null) {
            int[] location = {0, 0};
            abEditText.getLocationOnScreen(location);
            int viewLeft = location[0], viewTop = location[1];
            int viewBottom = viewTop + abEditText.getHeight(),
                    viewRight = viewLeft + abEditText.getWidth();
            boolean inX = event.getRawX() > viewLeft && event.getRawX() < viewRight;
            boolean inY = event.getRawY() > viewTop && event.getRawY() < viewBottom;
            touchOutside = !(inX && inY);
        }
        return touchOutside;
    }

    /**
     * Handles the editor result. Only RESULT_OK with data is used, and a missing font id resets
     * lastFontId to 0.
     */
    private void onSignatureResult(ActivityResult result) {
        Log.d(TAG, "mEditSignatureLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                lastFontId = data.getIntExtra("font_id", 0);
                String path = data.getStringExtra("KEY_SIGN_FILE_PATH");
                AppConfig.getInstance().setSignaturePath(path);
                // The typed preview is dropped so the drawn signature from the editor is what the
                // screen shows and what the accept check relies on.
                recycleSignature();
                if (signatureImage != null) {
                    ImageLoader.displayImage(path, 0, 0, signatureImage.getWidth(), signatureImage.getHeight(), signatureImage);
                    updateAcceptButton();
                }
            }
        }
    }

    /**
     * Positive button of the sign-now leave dialog.
     */
    private void onLeaveConfirmed(DialogInterface dialog, int which) {
        if (presenter != null) {
            presenter.submitSignature();
        }
    }

    private void onLeaveAnyway(DialogInterface dialog, int which) {
        requireActivity().finish();
    }
    /**
     * Hides the keyboard when the root is touched away from the initials field. Returning false
     * leaves the touch unconsumed so normal handling continues.
     */
    private boolean onTouchSignatureArea(View view, MotionEvent event) {
        if (isTouchOutside(event)) {
            UIDeviceHelper.hideKeyboard(getHostActivity());
        }
        return false;
    }

    /**
     * Toolbar navigation goes through the back dispatcher, so it follows the same path as a system
     * back press.
     */
    private void onNavigationClick(View view) {
        if (getHostActivity() != null) {
            getHostActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }

    private void onCanceledDismissed(DialogInterface dialog, int which) {
        EventBus.getDefault().post(new Payload(222));
        getHostActivity().finish();
    }

    private void onTypeDeletedDismissed(DialogInterface dialog, int which) {
        requireActivity().finish();
    }

    private void onContentUpdatedDismissed(DialogInterface dialog, int which) {
        requireActivity().finish();
    }

    private void onStepRemovedDismissed(DialogInterface dialog, int which) {
        requireActivity().finish();
    }

    /**
     * The dialog is not cancelable, so only Dismiss closes it, and that also finishes the screen.
     */
    private void showCanceledDialog() {
        new AlertDialogBuilder(getContext())
                .setTitleResource(R.string.Flow_conversation_canceled)
                .setMessageResource(R.string.Flow_conversation_canceled_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.Dismiss, this::onCanceledDismissed)
                .show();
    }

    /**
     * Setting the field to null after recycling makes hasSignatureBitmap false, so a recycled
     * bitmap is never drawn or compressed.
     */
    private void recycleSignature() {
        if (hasSignatureBitmap()) {
            signatureBitmap.recycle();
            signatureBitmap = null;
        }
    }

    private void showTypeDeletedDialog() {
        // In sign-now mode this notice is not shown.
        if (signNow) {
            return;
        }
        new AlertDialogBuilder(requireContext())
                .setTitle(getString(R.string.Current_type_was_deleted, getString(R.string.E_Sign)))
                .setMessageResource(R.string.Current_type_was_deleted_msg)
                .setNegativeButton(R.string.Dismiss, this::onTypeDeletedDismissed)
                .show();
    }

    private void showContentUpdatedDialog(Board board) {
        AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
        // Board-type objects get the step wording; other objects get the action-type wording.
        String msg = getString(board.isBoardType() ? R.string.Step_Action_type_content_updated_msg : R.string.Action_type_content_updated_msg);
        builder.setTitle(getString(R.string.Action_type_content_updated, getString(R.string.E_Sign))).setCancelable(false).setMessage(msg)
                .setNegativeButton(R.string.Dismiss, this::onContentUpdatedDismissed);
        builder.show();
    }

    private void showStepRemovedDialog() {
        new AlertDialogBuilder(requireContext())
                .setTitleResource(R.string.Current_step_was_removed)
                .setMessageResource(R.string.step_remove_message)
                .setNegativeButton(R.string.Dismiss, this::onStepRemovedDismissed)
                .show();
    }

    /**
     * Persists the typed signature if there is one, then applies the initials. For an anonymous
     * signer the unique copy's path is only stored in AppConfig; otherwise it goes to
     * signatureUpdater with the session version. applySignature runs whether or not a bitmap was
     * saved.
     */
    @Override
    public void onNameUpdateFinished() {
        if (hasSignatureBitmap() && signatureHelper != null && signatureUpdater != null) {
            signatureHelper.saveBitmap(signatureBitmap);
            String path = signatureHelper.copyToUniqueFile();
            if (!TextUtils.isEmpty(path)) {
                File file =new File(path);
                if (file.isFile() && file.exists()) {
                    if (anonymous) {
                        AppConfig.getInstance().setSignaturePath(path);
                    } else {
                        signatureUpdater.updateSignature(path, SessionManager.getInstance().getVersion());
                    }
                }
            }
        }
        presenter.applySignature(abEditText.getText().toString(), SessionManager.getInstance().getVersion(), anonymous);
    }

    @Override
    public void showError() {
        // If the pending signee was created by someone other than the current user, the failure is
        // treated as a content change and gets the dialog instead of the retry toast.
        if (signatureFile.getPendingSignee() != null) {
            User creator = signatureFile.getPendingSignee().getCreator();
            if (creator != null && !creator.isMyself2()) {
                showContentUpdatedDialog(binderObject);
                return;
            }
        }
        Toast.makeText(ApplicationDelegate.getContext(), R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showSuccess() {
        requireActivity().finish();
    }

    /**
     * A signer mismatch shows the same content-updated dialog as the error case above.
     */
    @Override
    public void onSignerMismatch() {
        showContentUpdatedDialog(binderObject);
    }

    @Override
    public void showSignatureName(String name) {
        if (!TextUtils.isEmpty(name)) {
            nameEditText.setText(name);
        }
    }

    /**
     * Fills the initials field. An empty value is replaced by initials derived from the session's
     * full name, so "Mr John Smith" gives "JS". Nothing happens before the views are bound.
     */
    public void setDefaultName(String defaultValue) {
        if (abEditText == null) {
            return;
        }
        if (TextUtils.isEmpty(defaultValue)) {
            defaultValue = SessionManager.getInstance().getPermissions().getFullName();
            defaultValue = getInitials(defaultValue);
        }
        abEditText.setText(defaultValue);
        if (!TextUtils.isEmpty(defaultValue)) {
            // Places the cursor after the text so typing appends.
            abEditText.setSelection(defaultValue.length());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * The title text is not used. Board-type objects get the step-removed dialog, and others get
     * the type-deleted dialog.
     */
    @Override
    public void showTitle(String title) {
        if (binderObject.isBoardType()) {
            showStepRemovedDialog();
        } else {
            showTypeDeletedDialog();
        }
    }

    @Override
    public void onClick(View v) {
        // If the signature is already completed, an alert is shown whose action closes the screen,
        // and nothing is submitted.
        if (v.getId() == R.id.accept_signature) {
            if (BinderActionUtil.isSignatureCompleted(signatureFile)) {
                BinderActionUtil.showActionTypeUpdatedAlert(requireActivity(), signatureFile.getWorkflowStep() != null,
                        getString(R.string.E_Sign), true, this::onLeaveAnyway);
                return;
            }
            presenter.updateSignatureName(nameEditText.getText().toString(), anonymous);
            return;
        }
        // The image, its edit icon and the surrounding layout all open the editor.
        if (v.getId() == R.id.signature_image || v.getId() == R.id.signature_image_delete || v.getId() == R.id.signature_layout) {
            openSignatureEditor();
        }
    }

    /**
     * Reads the object, file and mode flags from the arguments, then builds both presenters so
     * they exist before the view is attached in onViewCreated. The arguments must be present,
     * since getArguments() is used without a check.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        BinderObjectVO vo = ParcelUtils.unwrap(args.getParcelable("BinderObjectVO"));
        if (vo != null) {
            binderObject = vo.toBinderObject();
        }
        BinderFileVO fileVO = ParcelUtils.unwrap(args.getParcelable("BinderFileVO"));
        if (fileVO != null) {
            signatureFile = fileVO.toSignatureFile();
        }
        signNow = getArguments().getBoolean("key_sign_now", false);
        anonymous = getArguments().getBoolean("key_anonymous_sign", false);
        if (savedInstanceState != null) {
            // Restores the font saved by onSaveInstanceState under the same key.
            lastFontId = savedInstanceState.getInt("mLastFontId");
        }
        signatureHelper = new SignatureModel(ApplicationDelegate.getLogDirectory(), false);
        presenter = new SignPresenter();
        presenter.setData(signatureFile);
        presenter.bindDocument(binderObject);
        signatureUpdater = new SignaturePresenterImpl();
        signatureUpdater.setData(false);
    }

    /**
     * The root touch listener hides the keyboard when the user taps away from the initials field.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.signature_initials_fragment, container, false);
        rootView.setOnTouchListener(this::onTouchSignatureArea);
        return rootView;
    }

    /**
     * Detaches the view from the presenter. onDestroyView has already destroyed the presenter by
     * the time this runs.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.detachView();
        }
    }

    /**
     * Undoes the setup from onViewCreated: both text watchers come off, the preview bitmap is
     * released, the presenter and font helper are cleaned up, and the event-bus registration is
     * removed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        abEditText.removeTextChangedListener(this);
        nameEditText.removeTextChangedListener(nameWatcher);
        recycleSignature();
        if (presenter != null) {
            presenter.destroy();
        }
        if (fontHelper != null) {
            fontHelper.cleanup();
            fontHelper = null;
        }
        EventBus.unregister(this);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

    @Override
    public void onSaveInstanceState(@androidx.annotation.NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the chosen font across recreation; onCreate reads it back.
        outState.putInt("mLastFontId", lastFontId);
    }

    @Subscribe
    public void onSubscribeEvent(Payload payload) {
        // Reacts only to events of type 227 that carry this very file instance.
        if (payload.getType() == 227) {
            SignatureFile file = (SignatureFile) payload.getData();
            if (file == signatureFile) {
                showCanceledDialog();
            }
        }
    }

    /**
     * Change callback for the initials field, which asks the presenter for the signature path each
     * time.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (presenter != null) {
            presenter.getSignaturePath();
        }
    }

    /**
     * Watcher for the name field, kept apart from the fragment's own watcher on the initials
     * field. Each change refreshes the path, redraws the text signature in the chosen font and
     * re-checks the accept button.
     */
    private final TextWatcher nameWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (presenter != null) {
                        presenter.getSignaturePath();
                    }
                    createTextSignature(nameEditText.getText().toString());
                    updateAcceptButton();
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            };

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImePadding.padTopForIme(view.findViewById(R.id.app_bar_layout));
        ImePadding.padBottomForIme(rootView);
        // Registration here is balanced by the unregister in onDestroyView.
        EventBus.register(this);
        Toolbar toolbar = view.findViewById(R.id.toolbar_signature_initials);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        abEditText = rootView.findViewById(R.id.ab_editText);
        abEditText.addTextChangedListener(this);
        nameEditText = rootView.findViewById(R.id.name_editText);
        nameEditText.addTextChangedListener(nameWatcher);
        ConstraintLayout signatureEditLayout = rootView.findViewById(R.id.signature_layout);
        try {
            StateListDrawable stateListDrawable = new StateListDrawable();
            // StateListDrawable uses the first state that matches, so while the window lacks focus
            // the normal background wins even if the layout is focused.
            stateListDrawable.addState(new int[]{-android.R.attr.state_window_focused}, getResources().getDrawable(R.drawable.select_signer_edittext_normal));
            GradientDrawable focusDrawable = (GradientDrawable)getResources().getDrawable(R.drawable.select_signer_edittext_focus);
            // On Android Q and later with a dark theme the focused fill uses the inverse surface
            // color; otherwise it uses the surface color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && AndroidUtils.isDarkTheme(ApplicationDelegate.getContext())) {
                focusDrawable.setColor(ThemeColors.getColor(signatureEditLayout, R.attr.colorSurfaceInverse));
            } else {
                focusDrawable.setColor(ThemeColors.getColor(signatureEditLayout, R.attr.colorSurface));
            }
            focusDrawable.setStroke(ApplicationDelegate.getDimensionPixelSize2(R.dimen.dimen_2),
                    ThemeColors.getColor(signatureEditLayout, R.attr.colorPrimary));

            stateListDrawable.addState(new int[]{android.R.attr.state_focused}, focusDrawable);
            signatureEditLayout.setBackground(stateListDrawable);
        } catch (Exception e) {
            Log.e(TAG, "set background error");
        }
        signatureEditLayout.setOnClickListener(this);
        signatureEditLayout.setOnFocusChangeListener(this);

        signatureImage = rootView.findViewById(R.id.signature_image);
        signatureImage.setOnClickListener(this);
        ImageView editImage = rootView.findViewById(R.id.signature_image_delete);
        editImage.setOnClickListener(this);
        acceptButton = rootView.findViewById(R.id.accept_signature);
        acceptButton.setOnClickListener(this);
        // The view is attached before prefilling. Anonymous signers get no default initials and no
        // stored path lookup.
        if (presenter != null) {
            presenter.attachView(this);
            if (!anonymous) {
                setDefaultName(presenter.getFileName());
                presenter.getSignaturePath();
            }
            updateAcceptButton();
        }
        // Created after the views are bound and released in onDestroyView.
        fontHelper = new ActionObjectSubscriber();
        fontHelper.subscribe(signatureFile);
    }

    /**
     * Records the path globally so the accept check sees an image, then loads it into the preview.
     */
    @Override
    public void showSignaturePath(String path) {
        AppConfig.getInstance().setSignaturePath(path);
        if (signatureImage != null) {
            Glide.with(this).load(path).into(signatureImage);
        }
        updateAcceptButton();
    }

    @Override
    public void onImageUploaded() {
        // Sign-now mode continues into the e-sign screen. Otherwise it navigates to signing at the
        // file, using the feed sequence from the arguments with 0 as the default, and closes this
        // screen.
        if (signNow) {
            startActivity(ESignActivity.newIntentSimple(requireContext(), binderObject.getObjectId(), signatureFile, 3, null));
        } else {
            Navigator.navigateToSignAtFile2(getHostActivity(), binderObject, signatureFile, false, getArguments().getLong("file_page_feed_sequence", 0));
            UIDeviceHelper.finishActivity(getHostActivity());
        }
    }

    @Override
    public boolean handleBackPress() {
        // Only sign-now mode asks before leaving; returning false lets the default back handling
        // run. Choosing Leave deletes the sign-now file (submitSignature, through removeItem) and
        // closes the screen once that is done.
        if (signNow) {
            new AlertDialogBuilder(requireActivity())
                    .setTitleResource(R.string.Cancel_Signature)
                    .setMessageResource(R.string.Are_you_sure_you_want_to_leave_All_changes_will_be_lost)
                    .setPositiveButton(R.string.Leave, this::onLeaveConfirmed)
                    .setNegativeButton(R.string.Stay, null)
                    .show();
            return true;
        }
        return false;
    }
}
