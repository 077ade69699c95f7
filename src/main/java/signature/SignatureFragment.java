/*
 * Lets the user supply a signature or initials, either by drawing on a SignaturePad or by tapping
 * one of four font previews of their name, then saves it and returns the file path to the hosting
 * activity as an activity result. onCreate reads the launch arguments and creates the
 * SignatureModel saver and the presenter. onCreateView builds the pad and the font previews, and
 * onViewCreated restores the last font and attaches the presenter, which pushes the current image
 * into showSignature. Save, clear and cancel all go through onClick, and the initialEdit and
 * anonymous flags decide whether a result goes to AppConfig or to the presenter.
 */
package signature;

import app.core2.ApplicationDelegate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.belrazo.mepsdk.R;

import java.io.File;

import app.mvp.MxPresenterFragment;

import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;

import app.image.UserNames;
import app.image.ImePadding;

import app.config.AppConfig;

import app.signature.SignatureModel;

/**
 * The type Sign fragment.
 */
public class SignatureFragment extends MxPresenterFragment<SignaturePresenter> implements SignatureView, View.OnClickListener {
    private View rootView3;
    private SignaturePad signaturePad;
    /**
     * Bitmap last rendered from a font preview; it is recycled before each new render, so at most
     * one is held at a time.
     */
    private Bitmap signatureBitmap;
    private SignatureModel signatureSaver;
    private TextView viburView;
    private TextView grandhotelView;
    private TextView cookieView;
    private TextView deliusView;
    /**
     * Font resource id read from the arguments and matched against the previews' tags to preselect
     * one; it is 0 when absent.
     */
    private int lastFontId;

    /**
     * True when editing initials rather than a signature, taken from the KEY_IS_INITIAL_EDIT
     * argument.
     */
    private boolean initialEdit = false;
    private boolean anonymous;
    /**
     * Set by the clear button; it tells saveSignature that an empty pad means deleting the stored
     * image rather than keeping it.
     */
    private boolean cleared = false;
    /**
     * Path received in showSignature for a signed-in user; saveSignature falls back to it when
     * AppConfig holds no signature path.
     */
    private String signaturePath;
    /**
     * Previously saved image taken from the arguments; when set, showSignature displays it ahead
     * of any stored signature.
     */
    private Uri tempSignatureUri;

    /**
     * Gets the name shown on the previews from the profile's getDeviceId value, or from UserNames'
     * fallback when that value is empty. A non-empty full_name argument overrides both.
     */
    private String getFullName() {
        String fullName = MyProfileInteractorImpl.getInstance().getDeviceId();
        if (TextUtils.isEmpty(fullName)) {
            fullName = UserNames.getFallbackUserName(MyProfileInteractorImpl.getInstance().getPermissions());
        }

        if (getArguments() == null) {
            return fullName;
        }
        String argName = getArguments().getString("full_name");
        if (!TextUtils.isEmpty(argName)) {
            fullName = argName;
        }
        return fullName;
    }

    /**
     * Replaces the pad content with the text drawn in the given typeface, recycling the previous
     * text bitmap first. The pad stays disabled until the clear button re-enables it.
     */
    private void renderTextSignature(String text, Typeface tf) {
        if (signatureBitmap != null) {
            signatureBitmap.recycle();
            signatureBitmap = null;
        }
        signatureBitmap = SignatureModel.createTextBitmap(text, tf);
        signaturePad.setEnabled(false);
        signaturePad.setSignatureBitmap(signatureBitmap);
    }

    /**
     * Returns 0 when there are no arguments or no last_font_id entry.
     */
    private int getLastFontId() {
        if (getArguments() == null) {
            return 0;
        }
        return getArguments().getInt("last_font_id", 0);
    }

    private Uri getTempSignatureUri() {
        if (getArguments() == null) {
            return null;
        }
        // Returns null when the arguments have no temp_text_signature_uri entry.
        return (Uri) getArguments().getParcelable("temp_text_signature_uri");
    }

    /**
     * True if any font preview is selected; saveSignature uses it to choose the upload type.
     */
    private boolean isFontSelected() {
        return viburView.isSelected()
                || grandhotelView.isSelected()
                || cookieView.isSelected()
                || deliusView.isSelected();
    }

    /**
     * Adds the selected preview's font resource id, stored as its tag in onCreateView, under
     * font_id. Nothing is added when no preview is selected.
     */
    private void putSelectedFontId(Intent data) {
        if (viburView.isSelected()) {
            data.putExtra("font_id", (Integer) viburView.getTag(R.id.style0));
        } else if (grandhotelView.isSelected()) {
            data.putExtra("font_id", (Integer) grandhotelView.getTag(R.id.style1));
        } else if (cookieView.isSelected()) {
            data.putExtra("font_id", (Integer) cookieView.getTag(R.id.style2));
        } else if (deliusView.isSelected()) {
            data.putExtra("font_id", (Integer) deliusView.getTag(R.id.style3));
        }
    }

    /**
     * Selects only the preview whose view id equals selected; -1 matches no id, so all four are
     * deselected.
     */
    private void selectFont(int selected) {
        viburView.setSelected(selected == R.id.style0);
        grandhotelView.setSelected(selected == R.id.style1);
        cookieView.setSelected(selected == R.id.style2);
        deliusView.setSelected(selected == R.id.style3);
    }

    /**
     * Selects the preview whose font tag equals lastFontId, or none. The tags are unboxed, so this
     * must run after onCreateView has set them. For example, the default lastFontId of 0 matches
     * no font resource and leaves all four deselected.
     */
    private void restoreSelectedFont() {
        if ((int) viburView.getTag(R.id.style0) == lastFontId) {
            selectFont(R.id.style0);
        } else if ((int) grandhotelView.getTag(R.id.style1) == lastFontId) {
            selectFont(R.id.style1);
        } else if ((int) cookieView.getTag(R.id.style2) == lastFontId) {
            selectFont(R.id.style2);
        } else if ((int) deliusView.getTag(R.id.style3) == lastFontId) {
            selectFont(R.id.style3);
        } else {
            selectFont(-1);
        }
    }

    /**
     * Shows a stored image read-only; an empty path leaves the pad content unchanged but still
     * disabled.
     */
    private void showSavedSignature(String path) {
        signaturePad.setEnabled(false);
        if(!TextUtils.isEmpty(path)) {
            signaturePad.setSignatureBitmap(BitmapFactory.decodeFile(path));
        }
    }

    private void showBlankSignature() {
    }

    protected void dismiss() {
        getActivity().finish();
    }

    /**
     * Triggered from button click in the view
     *
     * @param v the view
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_cancel) {
            dismiss();
        } else if (id == R.id.btn_save) {
            saveSignature();
        } else if (id == R.id.btn_clear) {
            // Clear marks the pad so that an empty save deletes the stored image. It also
            // re-enables drawing and drops the font choice, so a later save counts as hand-drawn
            // (type 20).
            cleared = true;
            signaturePad.setEnabled(true);
            selectFont(-1);
            signaturePad.clear();
        } else if (id == R.id.style0) {
            // Each preview tap selects that style and renders the user's name into the pad using
            // that preview's text and typeface.
            selectFont(id);
            renderTextSignature(viburView.getText().toString(), viburView.getTypeface());
        } else if (id == R.id.style1) {
            selectFont(id);
            renderTextSignature(grandhotelView.getText().toString(), grandhotelView.getTypeface());
        } else if (id == R.id.style2) {
            selectFont(id);
            renderTextSignature(cookieView.getText().toString(), cookieView.getTypeface());
        } else if (id == R.id.style3) {
            selectFont(id);
            renderTextSignature(deliusView.getText().toString(), deliusView.getTypeface());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional and every read checks for null, so a fragment without arguments
        // edits a signature as a signed-in user.
        if (getArguments() != null && getArguments().getBoolean("KEY_IS_INITIAL_EDIT", false)) {
            initialEdit = true;
        }
        if (getArguments() != null && getArguments().getBoolean("isAnonymous", false)) {
            anonymous = true;
            // Publishes anonymous mode to the shared AppConfig; saveSignature reads it back from
            // there for initials.
            AppConfig.getInstance().setAnonymous(anonymous);
        }
        // The temporary image is read only on first creation, not when the fragment is recreated
        // from saved state.
        if (savedInstanceState == null) {
            tempSignatureUri = getTempSignatureUri();
        }
        lastFontId = getLastFontId();
        signatureSaver = new SignatureModel(ApplicationDelegate.getLogDirectory(), initialEdit);
        // setData must run before attachView in onViewCreated, because attachView reads the data
        // manager and the initials flag that setData sets.
        presenter = new SignaturePresenterImpl();
        presenter.setData(initialEdit);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView3 = inflater.inflate(R.layout.fragment_signature, container, false);
        rootView3.findViewById(R.id.btn_clear).setOnClickListener(this);
        rootView3.findViewById(R.id.btn_cancel).setOnClickListener(this);
        rootView3.findViewById(R.id.btn_save).setOnClickListener(this);

        signaturePad = rootView3.findViewById(R.id.signature_pad);
        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {

            @Override
            public void onStartSigning() {

            }

            @Override
            public void onSigned() {

            }

            @Override
            public void onClear() {

            }
        });
        String fullName = getFullName();
        // Each preview stores its font resource id as a tag keyed by its own view id;
        // restoreSelectedFont and putSelectedFontId read it back with the same key.
        viburView = rootView3.findViewById(R.id.style0);
        viburView.setTag(R.id.style0, R.font.vibur_regular);
        viburView.setTypeface(ResourcesCompat.getFont(getContext(), R.font.vibur_regular));
        viburView.setOnClickListener(this);
        // A preview keeps its layout text when no name is available.
        if (!TextUtils.isEmpty(fullName)) {
            viburView.setText(fullName);
        }
        grandhotelView = rootView3.findViewById(R.id.style1);
        grandhotelView.setTag(R.id.style1, R.font.grandhotel_regular);
        grandhotelView.setTypeface(ResourcesCompat.getFont(getContext(), R.font.grandhotel_regular));
        grandhotelView.setOnClickListener(this);
        if (!TextUtils.isEmpty(fullName)) {
            grandhotelView.setText(fullName);
        }
        cookieView = rootView3.findViewById(R.id.style2);
        cookieView.setTag(R.id.style2, R.font.cookie_regular);
        cookieView.setTypeface(ResourcesCompat.getFont(getContext(), R.font.cookie_regular));
        cookieView.setOnClickListener(this);
        if (!TextUtils.isEmpty(fullName)) {
            cookieView.setText(fullName);
        }
        deliusView = rootView3.findViewById(R.id.style3);
        deliusView.setTag(R.id.style3, R.font.delius_regular);
        deliusView.setTypeface(ResourcesCompat.getFont(getContext(), R.font.delius_regular));
        deliusView.setOnClickListener(this);
        if (!TextUtils.isEmpty(fullName)) {
            deliusView.setText(fullName);
        }
        return rootView3;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImePadding.padBottomForIme(rootView3);
        // The font selection is restored first; attachView then calls showSignature synchronously
        // with the path the presenter chooses.
        restoreSelectedFont();
        presenter.attachView(this);
    }

    @Override
    public void showSignature(String signature) {
        // The order of checks sets the priority. A temporary image from the arguments comes first.
        // Next is anonymous mode, which shows the passed path only when AppConfig holds a
        // signature path. Last is any non-empty passed path, which is also kept for saveSignature.
        if (tempSignatureUri != null) {
            showSavedSignature(tempSignatureUri.getPath());
        } else if (anonymous) {
            if (TextUtils.isEmpty(AppConfig.getInstance().getSignaturePath())) {
                showBlankSignature();
            } else {
                showSavedSignature(signature);
            }
        } else if (TextUtils.isEmpty(signature)) {
            showBlankSignature();
        } else {
            signaturePath = signature;
            showSavedSignature(signature);
        }
    }

    /**
     * On a non-empty pad, writes the image to a new file and routes its path. On an empty pad, it
     * either deletes the stored image (after a clear) or returns the existing path unchanged.
     * Every branch dismisses the screen except a failed remote delete, which leaves it open.
     */
    protected void saveSignature() {
        if (!signaturePad.isEmpty()) {
            // The transparent bitmap is saved first, then copied to a uniquely named file; that
            // file's path is what gets stored and returned.
            signatureSaver.saveBitmap(signaturePad.getTransparentSignatureBitmap());
            String path = signatureSaver.copyToUniqueFile();
            if(!TextUtils.isEmpty(path)) {
                File file = new File(path);
                // When the copy yields no usable file, no result is set, but the screen is still
                // dismissed below.
                if(file.isFile() && file.exists()) {
                    // Initials go to AppConfig when AppConfig's anonymous flag is set, otherwise
                    // to the presenter. A signature goes to AppConfig when the fragment's own
                    // anonymous flag is set. Otherwise it is uploaded with type 10 if a preview is
                    // selected and type 20 if drawn by hand.
                    if (initialEdit) {
                        if (AppConfig.getInstance().isAnonymous()) {
                            AppConfig.getInstance().setInitialsPath(path);
                        } else {
                            presenter.updateInitials(path);
                        }
                    } else if (anonymous) {
                        AppConfig.getInstance().setSignaturePath(path);
                    } else {
                        presenter.updateSignature(path, isFontSelected() ? 10 : 20);
                    }
                    Intent data = new Intent();
                    data.putExtra("KEY_SIGN_FILE_PATH", path);
                    // font_id is present in the result only when a preview is selected.
                    putSelectedFontId(data);
                    getActivity().setResult(Activity.RESULT_OK, data);
                }
            }
            dismiss();
        } else {
            final Intent data = new Intent();
            if (cleared) {
                if (!anonymous) {
                    // Signed-in users delete on the server first. Only on success is the local
                    // path cleared, an empty path returned and the screen closed. onError does
                    // nothing here, so a failed delete leaves the screen open with the presenter's
                    // error shown.
                    ResultCallback2<Void> callback = new ResultCallback2<Void>() {
                        @Override
                        public void onResult(Void result) {
                            if (initialEdit) {
                                AppConfig.getInstance().setInitialsPath(null);
                            } else {
                                AppConfig.getInstance().setSignaturePath(null);
                            }
                            data.putExtra("KEY_SIGN_FILE_PATH", "");
                            getActivity().setResult(Activity.RESULT_OK, data);
                            dismiss();
                        }

                        @Override
                        public void onError(int errorCode, String error) {
                        }
                    };
                    if (initialEdit) {
                        presenter.deleteInitials(callback);
                    } else {
                        presenter.deleteSignature(callback);
                    }
                } else {
                    // Anonymous users have no remote request here, so the local path is cleared at
                    // once.
                    if (initialEdit) {
                        AppConfig.getInstance().setInitialsPath(null);
                    } else {
                        AppConfig.getInstance().setSignaturePath(null);
                    }
                    data.putExtra("KEY_SIGN_FILE_PATH", "");
                    getActivity().setResult(Activity.RESULT_OK, data);
                    dismiss();
                }
            } else {
                // With nothing drawn and nothing cleared, the current stored path is returned. For
                // a signature, an empty AppConfig path falls back to the one received in
                // showSignature, which may itself be null.
                String path;
                if (initialEdit) {
                    path = AppConfig.getInstance().getInitialsPath();
                } else {
                    path = AppConfig.getInstance().getSignaturePath();
                    if (TextUtils.isEmpty(path)) {
                        path = signaturePath;
                    }
                }
                data.putExtra("KEY_SIGN_FILE_PATH", path);
                getActivity().setResult(Activity.RESULT_OK, data);
                dismiss();
            }
        }
    }
}
