/*
 * Collects initials, a typed name and a signature, and enables the accept button only when all
 * three are present. onCreate reads a board, a file and the sign-now and anonymous flags from the
 * arguments and builds both presenters. onViewCreated binds the views and attaches this view to
 * the presenter, which, unless signing is anonymous, prefills the initials and is asked for the
 * stored signature path. Typing a name redraws a bitmap of it in the last chosen font
 * (mLastFontId, kept across recreation by Icepick). Tapping the signature area opens a signature
 * screen with request code 202, whose result sets the font and the signature path in the shared
 * AnnotationModel.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.android.material.textfield.TextInputEditText;
import androidx.core.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.belrazo.binder.core.base.ActionBarConfig;
import com.belrazo.binder.core.base.ActionBarProvider;
import app.mvp.BaseFragment;
import com.belrazo.binder.core.branding.ThemeManager;
import app.model.Board;
import app.model.SignatureFile;
import com.belrazo.binder.model.interactor.AppSession;
import com.belrazo.binder.ui.annotation.model.AnnotationModel;
import com.belrazo.binder.ui.annotation.pageview.layer.shape.text.SignatureRenderer;
import app.core2.ApplicationDelegate;
import com.belrazo.binder.ui.branding.widget.BrandingBgButton;
import com.belrazo.binder.ui.common.Navigator;
import signature.SignatureFragment;
import signature.SignaturePresenter;
import signature.SignaturePresenterImpl;
import signature.SignatureView;
import com.belrazo.binder.ui.pageview.signature.capture.SignatureUploadPresenter;
import com.belrazo.binder.ui.pageview.signature.capture.SignatureUploadPresenterImpl;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.DimensionUtils;
import com.belrazo.binder.ui.util.ImageLoader;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import icepick.Icepick;
import icepick.State;

/**
 *   Fragment for entering initials, a name and a signature.
 */
public class SignatureInitialsFragment extends BaseFragment implements SignatureView, ActionBarProvider, View.OnClickListener, TextWatcher, View.OnFocusChangeListener {
    private static final String TAG = SignatureInitialsFragment.class.getSimpleName();

    private View mRootView;
    private SignaturePresenter presenter;
    private SignatureUploadPresenter signatureUploadPresenter;
    /**
     * Filled from the arguments in onCreate; either may stay null when its wrapped value is
     * absent, and both are passed to the presenter and to file navigation on exit.
     */
    private Board binderObject;
    private SignatureFile signatureFile;
    private boolean signNow;

    /**
     * When true, initials and the stored signature are not prefilled, and a rendered signature is
     * kept as a local path instead of being uploaded.
     */
    private boolean anonymousSign;

    private TextInputEditText abEditText;
    private TextInputEditText nameEditText;
    private ConstraintLayout signatureLayout;
    private ImageView signatureImage;
    private ImageView signatureImageDelete;
    private BrandingBgButton acceptSignatureButton;

    /**
     * saveSignature uses the renderer to turn signatureBitmap into an image file; the bitmap is
     * owned here and freed only through recycleTempSignature.
     */
    private SignatureRenderer signatureRenderer;
    private Bitmap signatureBitmap;

    // minimum interval between two launches of the signature screen
    private long lastLaunchTime = 0L;
    /**
     * A tap counts only if more than 2000 ms have passed since the last launch: taps at 0 ms and
     * 1500 ms open one screen, a third at 2500 ms opens another.
     */
    private int minLaunchIntervalMs = 2000;

    /**
     * Package-visible so the generated Icepick class can read and write it; zero makes
     * drawTextSignature render nothing.
     */
    @State
    int mLastFontId = 0; // by default no font is used(user drawn)

    /**
     * A signature counts if either a saved path exists in the shared AnnotationModel or a live
     * temp bitmap exists. Fields that are still unbound count as incomplete, and text is trimmed,
     * so initials of "  " keep the button disabled.
     */
    private void updateAcceptButtonState() {
        boolean abComplete = abEditText != null && !TextUtils.isEmpty(abEditText.getText().toString().trim());
        boolean signComplete = (!TextUtils.isEmpty(AnnotationModel.getInstance().getSignaturePath()) || hasTempSignature());
        boolean nameComplete = nameEditText != null && !TextUtils.isEmpty(nameEditText.getText().toString().trim());
        if (null != acceptSignatureButton) {
            // The expression equals abComplete && signComplete && nameComplete.
            acceptSignatureButton.setEnabled(!(abComplete && signComplete && nameComplete) ? false : true);
        }
    }

    /**
     * Each edit to the name re-renders the text signature first, because that can create or free
     * the temp bitmap that the button check then reads.
     */
    private TextWatcher nameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            drawTextSignature(nameEditText.getText().toString());
            updateAcceptButtonState();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Initials watcher: every edit, including the prefill from setAbText, asks the presenter for
     * the signature path again.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (presenter != null) {
            presenter.getSignaturePath();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Moves the cursor to the end so typing continues after prefilled initials; does nothing
     * before the view is bound.
     */
    public void setAbText(String abText) {
        if (abEditText != null) {
            abEditText.setText(abText);
            if (!TextUtils.isEmpty(abText)) {
                abEditText.setSelection(abText.length());
            }
        }
    }

    /**
     * The path goes into the shared model before the view check, so the button state counts it
     * even when the image view is not bound.
     */
    @Override
    public void showSignatureImage(String signPath) {
        AnnotationModel.getInstance().setSignaturePath(signPath);
        if (null != signatureImage) {
            Glide.with(this).load(signPath).into(signatureImage);
        }
        updateAcceptButtonState();
    }

    /**
     * Empty or null text leaves the current name as it is.
     */
    @Override
    public void setNameText(String abText) {
        if (!TextUtils.isEmpty(abText)) {
            nameEditText.setText(abText);
        }
    }

    @Override
    public void saveSignature() {
        // Only a live temp text bitmap is written out here; a drawn signature already has its path
        // in the model. The file must exist before it is stored locally or uploaded for the
        // current user.
        if (hasTempSignature() && signatureRenderer != null && signatureUploadPresenter != null) {
            signatureRenderer.setSignatureBitmap(signatureBitmap);
            String imagePath = signatureRenderer.getImagePath();
            if (!TextUtils.isEmpty(imagePath)) {
                File imageFile = new File(imagePath);
                if (imageFile.isFile() && imageFile.exists()) {
                    if (anonymousSign) {
                        AnnotationModel.getInstance().setSignaturePath(imagePath);
                    } else {
                        signatureUploadPresenter.uploadSignature(imagePath, AppSession.getInstance().getCurrentUser());
                    }
                }
            }
        }
        // Runs on every call, whether or not a temp bitmap was saved.
        presenter.submitSignature(abEditText.getText().toString(), AppSession.getInstance().getCurrentUser(), anonymousSign);
    }

    @Override
    public void exitSignature() {
        // Sign-now callers get RESULT_OK with no data; otherwise the file view opens at the page
        // sequence from the arguments (0 if absent). The host is finished in both cases.
        if(signNow) {
            getHostActivity().setResult(Activity.RESULT_OK, null);
        } else {
            long sequence = getArguments().getLong("file_page_feed_sequence",0);
            Navigator.navigateToFile(getHostActivity(), binderObject, signatureFile, false, sequence);
        }
        DimensionUtils.finishActivity(getHostActivity());
    }

    @Override
    public ActionBarConfig createActionBarConfig(boolean isTablet) {
        // Same title and Cancel label for any isTablet value.
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.Sign_Document);
                actionBarView.setLeftButtonText(R.string.Cancel);
            }
        };
    }

    @Override
    public void onClick(View v) {
        // The left action bar button finishes the host without submitting; the three signature
        // views all open the signature screen.
        if (v.getId() == R.id.btn_left_text) {
            getHostActivity().finish();
        } else if (v.getId() == R.id.accept_signature) {
            presenter.acceptSignature(nameEditText.getText().toString());
        } else if (v.getId() == R.id.signature_image || v.getId() == R.id.signature_image_delete  || v.getId() == R.id.signature_layout) {
                openSignatureActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Presenters are created here rather than with the view, so they outlive view recreation:
        // attached in onViewCreated, detached in onDestroyView, cleaned up in onDestroy.
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        BinderObjectVO mBinderObjectVO = (BinderObjectVO) Parcels.unwrap(
                args.getParcelable("BinderObjectVO"));
        if (mBinderObjectVO != null) {
            binderObject = mBinderObjectVO.toBinderObject();
        }
        BinderFileVO binderFileVO = (BinderFileVO) Parcels.unwrap(
                args.getParcelable("BinderFileVO"));
        if (binderFileVO != null) {
            signatureFile = binderFileVO.toSignatureFile();
        }
        signNow = getArguments().getBoolean("key_sign_now", false);
        anonymousSign = getArguments().getBoolean("key_anonymous_sign", false);
        // On first creation the bundle is null and mLastFontId stays 0.
        Icepick.restoreInstanceState(this, savedInstanceState);
        signatureRenderer = new SignatureRenderer(ApplicationDelegate.getAppContext(), false);

        presenter = new SignaturePresenterImpl();
        presenter.initialize(signatureFile);
        presenter.setBinderObject(binderObject);

        signatureUploadPresenter = new SignatureUploadPresenterImpl();
        signatureUploadPresenter.initialize(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.signature_initials_fragment, container, false);
        // Hides the keyboard on touches outside the initials field; returning false leaves the
        // touch unconsumed for other handlers.
        mRootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isTouchOutsideEditText(v, event)) {
                    DimensionUtils.hideKeyboard(getHostActivity());
                }
                return false;
            }
        });
        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.cleanup();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The watchers are removed and the temp bitmap is freed along with the view; the next name
        // edit renders it again.
        abEditText.removeTextChangedListener(this);
        nameEditText.removeTextChangedListener(nameTextWatcher);
        recycleTempSignature();
        if (presenter != null) {
            presenter.detachView();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes mLastFontId through the generated Icepick class.
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        abEditText = (TextInputEditText) mRootView.findViewById(R.id.ab_editText);
        // Watchers are added before the presenter is attached, so the initials prefill below also
        // fires the initials watcher.
        abEditText.addTextChangedListener(this);

        nameEditText = (TextInputEditText) mRootView.findViewById(R.id.name_editText);
        nameEditText.addTextChangedListener(nameTextWatcher);
        signatureLayout = (ConstraintLayout) mRootView.findViewById(R.id.signature_layout);

        // A failure while building the themed background or title colors is only logged; the click
        // and focus listeners after the block are still set.
        try {
            //set background
            StateListDrawable stateListDrawable = new StateListDrawable();

            Drawable normalDrawable = ApplicationDelegate.getDrawable(R.drawable.select_signer_edittext_normal);
            // Normal drawable is used when the layout has no focus; the focused layout gets a
            // stroke in the theme's primary color.
            stateListDrawable.addState(new int[]{-android.R.attr.state_focused}, normalDrawable);

            GradientDrawable focusDrawable = (GradientDrawable) ApplicationDelegate.getDrawable(R.drawable.select_signer_edittext_focus);
            // The focus stroke uses the theme's primary color; the cast assumes the focus drawable
            // is a GradientDrawable, and otherwise the catch below takes over.
            focusDrawable.setStroke(ApplicationDelegate.getDimensionPixelSize(R.dimen.dimen_2), ThemeManager.getInstance().getPrimaryColor());
            stateListDrawable.addState(new int[]{android.R.attr.state_focused}, focusDrawable);

            signatureLayout.setBackground(stateListDrawable);

            //set colorState
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_focused},
                            new int[]{-android.R.attr.state_focused}

                    },
                    new int[]{
                            ThemeManager.getInstance().getPrimaryColor(),
                            ApplicationDelegate.getColor(R.color.flow_todo_title_disable)
                    }
            );

            TextView signatureTitle = mRootView.findViewById(R.id.signature_input_title);
            signatureTitle.setTextColor(colorStateList);
        } catch (Exception e) {
            Log.e(TAG, "set background error");
        }
        signatureLayout.setOnClickListener(this);
        signatureLayout.setOnFocusChangeListener(this);

        signatureImage = (ImageView) mRootView.findViewById(R.id.signature_image);
        signatureImage.setOnClickListener(this);

        signatureImageDelete = (ImageView) mRootView.findViewById(R.id.signature_image_delete);
        signatureImageDelete.setOnClickListener(this);

        acceptSignatureButton = (BrandingBgButton) mRootView.findViewById(R.id.accept_signature);
        acceptSignatureButton.setOnClickListener(this);

        // With anonymous signing nothing is prefilled, and the button state is computed from
        // whatever is already present.
        if (presenter != null) {
            presenter.attachView(this);
            if(!anonymousSign) {
                setAbText(presenter.getInitials());
                presenter.getSignaturePath();
            }

            updateAcceptButtonState();
        }
    }

    @Override
    public void showUnknownError() {
        Toast.makeText(ApplicationDelegate.getContext(),
                R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue,
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void showFileDeletedDialog(String filename) {
        // Tapping OK finishes the host activity.
        MXAlertDialog.showAlert(getContext(), getString(R.string.file_has_deleted, filename), R.string.OK, new MXAlertDialog.AlertListener() {
            @Override
            public void onPositiveClick() {
                getHostActivity().finish();
            }
        });
    }

    /**
     * Empty; the focused look comes from the state lists set in onViewCreated.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

    /**
     * Draw a text signature
     */
    private void drawTextSignature(String name) {
        // The previous bitmap is freed before anything else, so with font id 0 no temp signature
        // remains. With a font set and an empty name, the presenter's name hint is drawn instead.
        recycleTempSignature();

        Log.i(TAG, "createTextSignature: mLastFontId={}", mLastFontId);
        if (mLastFontId == 0) {
            return;
        }

        if (TextUtils.isEmpty(name) && presenter != null) {
            // only use hint as default when name is empty
            name = presenter.getNameHint();
        }

        signatureBitmap = SignatureRenderer.createTextBitmap(name,
                ResourcesCompat.getFont(getContext(), mLastFontId));
        signatureImage.setImageBitmap(signatureBitmap);
    }

    private Uri createTextSignatureUri() {
        File tempTextSignatureFile;
        // Returns null when no temp bitmap exists. Otherwise the bitmap is written as PNG to one
        // fixed cache file, overwriting the previous one, and that file's path is returned.
        if (signatureBitmap == null) {
            android.util.Log.w(TAG, "createTextSignatureUri: no temp signature");
            return null;
        }

        tempTextSignatureFile = new File(getContext().getCacheDir(), "temp_text_signature.png");
        try {
            if (!tempTextSignatureFile.exists()) {
                tempTextSignatureFile.createNewFile();
            }
            // A recycled bitmap is not written, so the file keeps its previous content, but its
            // path is still returned; an IOException is only printed.
            if (!signatureBitmap.isRecycled()) {
                FileOutputStream stream = new FileOutputStream(tempTextSignatureFile);
                signatureBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return Uri.parse(tempTextSignatureFile.getAbsolutePath());
    }

    private void openSignatureActivity() {
        // The screen receives the anonymous flag, the current name, the font id only when one is
        // set, and the temp text signature file when one exists.
        if (System.currentTimeMillis() - lastLaunchTime > minLaunchIntervalMs) {
            Bundle args = new Bundle();
            args.putBoolean("isAnonymous", anonymousSign);
            args.putString("full_name", nameEditText.getText().toString());
            if (mLastFontId != 0) {
                args.putInt("last_font_id", mLastFontId);
            }
            Uri uri = createTextSignatureUri();
            if (uri != null) {
                args.putParcelable("temp_text_signature_uri", uri);
            }
            // Request code 202 is matched in onActivityResult.
            DimensionUtils.startStackActivityFromFragment(getHostActivity(), this, 202, SignatureActivity.class, SignatureFragment.class.getName(), args);
            // The timestamp is set only when a launch happens, so ignored taps do not extend the
            // wait.
            lastLaunchTime = System.currentTimeMillis();
        }
    }

    private boolean hasTempSignature() {
        return (signatureBitmap != null && !signatureBitmap.isRecycled());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request 202 is handled. The returned font id (0 if absent)
        // replaces mLastFontId, and the returned file becomes the signature.
        if (requestCode == 202 && resultCode == Activity.RESULT_OK) {
            mLastFontId = data.getIntExtra("font_id", 0);
            String filePath = data.getStringExtra("KEY_SIGN_FILE_PATH");

            AnnotationModel.getInstance().setSignaturePath(filePath);
            if (null != signatureImage) {
                // The image view is cleared before the temp bitmap is recycled, so it never shows
                // a recycled bitmap; the returned file is then loaded in its place.
                signatureImage.setImageDrawable(null);
            }
            recycleTempSignature();
            if (null != signatureImage) {
                ImageLoader.loadImage(filePath, 0, 0, signatureImage.getWidth(), signatureImage.getHeight(), signatureImage);
                updateAcceptButtonState();
            }
        }
    }

    // whether the touch lies outside the initials field
    private boolean isTouchOutsideEditText(View v, MotionEvent event) {
        // Compares raw screen coordinates with the field's bounds using strict comparisons, so the
        // border counts as outside. For a field at left 100 and width 200, rawX 150 is inside and
        // rawX 300 is outside. An unbound field returns false, so the keyboard stays.
        if (abEditText != null) {
            int[] l = new int[]{0, 0};
            abEditText.getLocationOnScreen(l);
            int left = l[0],
                    top = l[1],
                    bottom = top + abEditText.getHeight(),
                    right = left + abEditText.getWidth();

            return !(event.getRawX() > left && event.getRawX() < right
                    && event.getRawY() > top && event.getRawY() < bottom);
        }
        return false;
    }

    /**
     * Nulling the field makes hasTempSignature false afterwards; does nothing when there is no
     * bitmap or it is already recycled.
     */
    private void recycleTempSignature() {
        if (hasTempSignature()) {
            signatureBitmap.recycle();
            signatureBitmap = null;
        }
    }
}
