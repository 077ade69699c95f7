/*
 * A single shared holder of editor state, created lazily by getInstance, which the page view, its
 * layers and its elements read and write. Element lookups build a SignElement from the element id
 * and the binderId that setSignatureFile derives, so they return null or false until a file is
 * set. Local maps then refine the server answers: saved signer colours are applied to tasks, and
 * reported completion states win over signed state. Strings and densities come from the
 * TracerManager context. Checkbox and radio images are drawn once and cached as PNG files in the
 * app cache.
 */
package app.config;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import app.annotation.SvgElement;
import app.binder.SessionManager;
import app.update.TracerManager;
import app.model.EntityBase;
import app.model.SignElement;
import app.model.SignatureFile;
import app.model.SigningTask;
import app.model.User;
import app.model.UserEntity;

/**
 * State of the page annotation and e-sign editor, shared by the page view, its layers and the
 * SVG elements: the sign mode (0 annotate, 1 prepare/assign fields, 2 sign, 3 view a signature
 * file, 4 sign now), the page rectangle and scale, the signature file with its signers, and the
 * signature and initials images of the person signing.
 */
public class AppConfig {
    /**
     * Log tag for the write and mkdir failures in getImageDirectory and fieldImage.
     */
    private static final String TAG = "AppConfig";

    /**
     * Pen colours offered by the annotation tools.
     */
    public static final int[] ANNOTATION_COLORS = {
            Color.WHITE, Color.parseColor("#9E9E9E"), Color.BLACK, Color.parseColor("#E53935"),
            Color.parseColor("#FB8C00"), Color.parseColor("#FDD835"), Color.parseColor("#43A047"),
            Color.parseColor("#1E88E5"), Color.parseColor("#8E24AA")
    };

    /**
     * Returned both as the default fill colour and as the default border colour.
     */
    private static final int DEFAULT_COLOR = Color.parseColor("#5392FF");
    private static final int HIGHLIGHT_COLOR = Color.parseColor("#FFB300");

    /**
     * Created on first getInstance call; that method is synchronized so concurrent first calls
     * still share one instance.
     */
    private static AppConfig instance;

    /**
     * The single mode value returned by every alias getter below (getViewMode, getSignMode,
     * getToolType, getStatus...), so setMode changes all of them at once.
     */
    private int mode;
    private int backMode;
    private int touchMode;
    private boolean readOnly;
    private boolean layoutPreview;
    private boolean locked;
    private boolean needRefresh;
    private boolean dirty;
    private boolean anonymous;
    /**
     * Starts true and reset puts it back to true, unlike the other flags.
     */
    private boolean signerEditEnabled = true;
    private boolean viewingSignatureFile;
    /**
     * Multiplies the base font size in getFontSize.
     */
    private float scale = 1.0f;
    /**
     * Stored as a private copy; may be null, which getPageBounds and getViewport pass on but
     * getPageFrame does not.
     */
    private RectF pageRect;

    private SignatureFile signatureFile;
    /**
     * Kept in step with signatureFile by setSignatureFile; an empty value makes every element
     * lookup return null.
     */
    private String binderId;
    private SigningTask currentSigningTask;
    private SigningTask selectedSigner;
    private int signerColor;
    private SvgElement selectedElement;
    /**
     * Signer colours keyed by signing task id, written by saveSignColor and applied to tasks that
     * findTask returns.
     */
    private final Map<String, Integer> signColors = new HashMap<>();
    /**
     * Completion states reported by the editor, keyed by element id; they take precedence over the
     * server state in isCompleted.
     */
    private final Map<String, Boolean> elementStates = new HashMap<>();
    private final Map<String, String> linkIds = new HashMap<>();

    private String signaturePath;
    private String initialsPath;
    /**
     * Profile signature and initials paths, the fallbacks of getSignaturePath and getInitialsPath.
     */
    private String mySignaturePath;
    private String myInitialsPath;
    private String localSignatureName;
    private String lastSignatureName;

    private AppConfig() {
    }

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    /**
     * Same instance as getInstance.
     */
    public static AppConfig get() {
        return getInstance();
    }

    /**
     * Back to plain page viewing: mode 0, no signature file, no signer, no cached paths.
     */
    public void reset() {
        // backMode, mySignaturePath and myInitialsPath are left untouched, so the profile images
        // and the return mode survive a reset.
        mode = 0;
        touchMode = 0;
        readOnly = false;
        layoutPreview = false;
        locked = false;
        needRefresh = false;
        dirty = false;
        anonymous = false;
        signerEditEnabled = true;
        viewingSignatureFile = false;
        scale = 1.0f;
        pageRect = null;
        signatureFile = null;
        binderId = null;
        currentSigningTask = null;
        selectedSigner = null;
        signerColor = 0;
        selectedElement = null;
        // The maps are final, so they are emptied in place rather than replaced.
        signColors.clear();
        elementStates.clear();
        linkIds.clear();
        signaturePath = null;
        initialsPath = null;
        localSignatureName = null;
        lastSignatureName = null;
    }

    public Context getContext() {
        // Every resource, density and cache-directory lookup in this class goes through this
        // context.
        return TracerManager.getContext();
    }

    public Resources getResources() {
        return getContext().getResources();
    }

    public boolean getBoolean(int boolRes) {
        return getResources().getBoolean(boolRes);
    }

    public float getDensity() {
        // Display density, also returned unchanged as the display scale and the stroke scale.
        return getResources().getDisplayMetrics().density;
    }

    public float getDisplayScale() {
        return getDensity();
    }

    public float getStrokeScale() {
        return getDensity();
    }

    public float getFontSize() {
        // Base size 14 times the page scale; at scale 1.5 this gives 21.
        return 14.0f * scale;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public int getViewMode() {
        return mode;
    }

    public int getSignMode() {
        return mode;
    }

    public int getSigningMode() {
        return mode;
    }

    public int getAppMode() {
        return mode;
    }

    public int getAnnotationMode() {
        return mode;
    }

    public int getAnnotationType() {
        return mode;
    }

    public int getToolType() {
        return mode;
    }

    public int getUserType() {
        return mode;
    }

    public int getToolbarMode() {
        return mode;
    }

    public int getStatus() {
        return mode;
    }

    /**
     * The mode the page view goes back to when a sign screen on top of it closes.
     */
    public void setBackMode(int mode) {
        this.backMode = mode;
    }

    public int getBackMode() {
        return backMode;
    }

    public void setTouchMode(int touchMode) {
        this.touchMode = touchMode;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isLayoutPreview() {
        return layoutPreview;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * The page is locked for editing (another user holds the editor lock).
     */
    public boolean isLocked() {
        return locked;
    }

    public boolean isDisabled() {
        // True when either flag is set: read-only, or locked, or both.
        return readOnly || locked;
    }

    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    public boolean isNeedRefresh() {
        return needRefresh;
    }

    public void markDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setSignerEditEnabled(boolean enabled) {
        this.signerEditEnabled = enabled;
    }

    public void setViewingSignatureFile(boolean viewing) {
        this.viewingSignatureFile = viewing;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    public void setPageRect(RectF pageRect) {
        // Copying means later changes to the caller's RectF do not move the stored page rectangle.
        this.pageRect = pageRect == null ? null : new RectF(pageRect);
    }

    public RectF getPageBounds() {
        return pageRect;
    }

    public RectF getPageFrame() {
        // When no rectangle is set, a new empty RectF is made on each call, so writes to it are
        // lost; otherwise the stored rectangle itself is returned and writes change it.
        return pageRect == null ? new RectF() : pageRect;
    }

    public RectF getViewBounds() {
        return getPageFrame();
    }

    public RectF getViewport() {
        return pageRect;
    }

    public void setSignatureFile(SignatureFile file) {
        this.signatureFile = file;
        // A null file also clears binderId, which disables findTask and findElement.
        this.binderId = file == null ? null : file.getObjectId();
    }

    public SignatureFile getSignatureFile() {
        return signatureFile;
    }

    /**
     * The signing task an element of the signature file is assigned to, or null.
     */
    public SigningTask findTask(String elementId) {
        // With no element id or no signature file there is nothing to look up.
        if (TextUtils.isEmpty(elementId) || TextUtils.isEmpty(binderId)) {
            return null;
        }
        // A fresh SignElement identified by element id and binder id; the task comes from its
        // getSignee.
        SignElement element = new SignElement();
        element.setId(elementId);
        element.setObjectId(binderId);
        SigningTask task = element.getSignee();
        if (task != null) {
            // A colour saved for this task id overrides the task's background on the returned
            // object; a task with no saved colour keeps its own.
            Integer color = signColors.get(task.getId());
            if (color != null) {
                task.setBackgroundColor(color);
            }
        }
        return task;
    }

    public SigningTask getSigningTask(String elementId) {
        return findTask(elementId);
    }

    public SigningTask getSigner(String elementId) {
        return findTask(elementId);
    }

    /**
     * The person an element is assigned to (its signing task's actor), or null.
     */
    public User getAssignee(String elementId) {
        SigningTask task = findTask(elementId);
        return task == null ? null : task.getActor();
    }

    public SigningTask findAssignment(String elementId) {
        return findTask(elementId);
    }

    public EntityBase findEntityById(String elementId) {
        return findTask(elementId);
    }

    /**
     * Whether the element is assigned to the one signing now.
     */
    public boolean isSigner(String elementId) {
        SigningTask task = findTask(elementId);
        // False when the element has no task; otherwise decided by SigningTask.equals against the
        // current signer.
        return task != null && task.equals(currentSigningTask);
    }

    public boolean isSignNow(String elementId) {
        // The element id is ignored: in mode 4 every element counts as sign-now.
        return mode == 4;
    }

    /**
     * Same construction as findTask, used when only the element's signed state is needed.
     */
    private SignElement findElement(String elementId) {
        if (TextUtils.isEmpty(elementId) || TextUtils.isEmpty(binderId)) {
            return null;
        }
        SignElement element = new SignElement();
        element.setId(elementId);
        element.setObjectId(binderId);
        return element;
    }

    /**
     * Whether the element has a value: the local state the editor last reported, else the
     * element's signed state on the server.
     */
    public boolean isCompleted(String elementId) {
        // A reported false also wins, so a field cleared locally reads as not completed even if
        // the server marks it signed.
        Boolean state = elementStates.get(elementId);
        if (state != null) {
            return state;
        }
        SignElement element = findElement(elementId);
        return element != null && element.isSigned();
    }

    /**
     * A field is locked once its signer has submitted it.
     */
    public boolean isFieldLocked(String elementId) {
        SignElement element = findElement(elementId);
        return element != null && element.isSignedOnServer();
    }

    public void updateElementState(String elementId, boolean completed) {
        // Null ids are dropped, so no null key is stored.
        if (elementId != null) {
            elementStates.put(elementId, completed);
        }
    }

    public void putLinkId(String elementId, String linkId) {
        if (elementId != null) {
            linkIds.put(elementId, linkId);
        }
    }

    public String getLinkId(String elementId) {
        // Null when nothing was stored for the id.
        return linkIds.get(elementId);
    }

    public void setCurrentSigningTask(SigningTask task) {
        this.currentSigningTask = task;
    }

    public SigningTask getCurrentSigningTask() {
        return currentSigningTask;
    }

    public void setCurrentSigner(SigningTask signer) {
        setCurrentSigningTask(signer);
    }

    /**
     * The one acting on the fields now: the current signer.
     */
    public EntityBase getCurrentActor() {
        return currentSigningTask;
    }

    public UserEntity getCurrentUser() {
        return SessionManager.getInstance().getCurrentUser();
    }

    public void setSelectedSigner(SigningTask signer) {
        this.selectedSigner = signer;
    }

    public SigningTask getSelectedSigner() {
        return selectedSigner;
    }

    public void setSignerColor(int color) {
        this.signerColor = color;
    }

    public void saveSignColor(SigningTask signer) {
        if (signer != null && signer.getId() != null) {
            // Stores the colour the signer has now; a later colour change on the signer is not
            // picked up until saved again.
            signColors.put(signer.getId(), signer.getColor());
        }
    }

    public void setSelectedElement(SvgElement element) {
        this.selectedElement = element;
    }

    public SvgElement getSelectedElement() {
        return selectedElement;
    }

    private User currentSignerActor() {
        return currentSigningTask == null ? null : currentSigningTask.getActor();
    }

    public String getSignerName() {
        User actor = currentSignerActor();
        return actor == null ? null : actor.getName();
    }

    /**
     * Initials come from the first letters of at most the first two words of the current signer's
     * name.
     */
    public String getSignerInitials() {
        String name = getSignerName();
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        StringBuilder initials = new StringBuilder();
        // Trimming first keeps a leading space from producing an empty first part; example: "  ada
        // king  byron" gives "AK", "cher" gives "C", and a name of only spaces gives "" rather
        // than null.
        for (String part : name.trim().split("\\s+")) {
            if (!part.isEmpty() && initials.length() < 2) {
                initials.append(Character.toUpperCase(part.charAt(0)));
            }
        }
        return initials.toString();
    }

    public String getUserId() {
        User actor = currentSignerActor();
        return actor == null ? null : actor.getUserId();
    }

    public void setSignaturePath(String path) {
        this.signaturePath = path;
    }

    public String getSignaturePath() {
        // The path set for this session wins; the profile path is only the fallback.
        return signaturePath != null ? signaturePath : mySignaturePath;
    }

    public void setInitialsPath(String path) {
        this.initialsPath = path;
    }

    public String getInitialsPath() {
        return initialsPath != null ? initialsPath : myInitialsPath;
    }

    public void setMySignaturePath(String path) {
        this.mySignaturePath = path;
    }

    public void setMyInitialsPath(String path) {
        this.myInitialsPath = path;
    }

    /**
     * The signature drawn on this device (not the one saved in the profile).
     */
    public String getLocalSignaturePath() {
        // No fallback to the profile path here, unlike getSignaturePath.
        return signaturePath;
    }

    public void setLocalSignatureName(String name) {
        this.localSignatureName = name;
    }

    public void setLastSignatureName(String name) {
        this.lastSignatureName = name;
    }

    public int getDefaultColor() {
        return DEFAULT_COLOR;
    }

    public int getDefaultBorderColor() {
        return DEFAULT_COLOR;
    }

    public int getDefaultHighlightColor() {
        return HIGHLIGHT_COLOR;
    }

    private String text(int res) {
        return getResources().getString(res);
    }

    public String getContentForKind60() {
        return text(R.string.Signature);
    }

    public String getContentForKind70() {
        return text(R.string.Initials);
    }

    public String getContentForKind100() {
        return "";
    }

    public String getContentForKind120() {
        return text(R.string.Stamp);
    }

    public String getKind80Placeholder() {
        return text(R.string.Date);
    }

    public String getTextPlaceholder() {
        return text(R.string.Text);
    }

    public String getKind110Placeholder() {
        return text(R.string.Full_name);
    }

    public String getKind130Placeholder() {
        return text(R.string.Company);
    }

    public String getKind140Placeholder() {
        return text(R.string.Email);
    }

    public String getKind150Placeholder() {
        return text(R.string.Phone);
    }

    public String getKind160Placeholder() {
        return text(R.string.Job_Title);
    }

    public String getImageDirectory() {
        // The folder is named annotation and sits under the cache directory; a failed mkdirs is
        // only logged and the path, ending in a separator, is still returned.
        File dir = new File(getContext().getCacheDir(), "annotation");
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "getImageDirectory: cannot create {}", dir);
        }
        return dir.getAbsolutePath() + File.separator;
    }

    private String fieldImage(String name, boolean radio, boolean checked) {
        // Images are cached by name: an existing file is reused as is, so a change to the drawing
        // only shows once the cached file is deleted.
        File file = new File(getImageDirectory(), name + ".png");
        if (file.exists()) {
            return file.getAbsolutePath();
        }
        // A 96-pixel square; the 4-pixel inset keeps the 6-pixel stroke, 3 pixels each side,
        // inside the bitmap.
        int size = 96;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.DKGRAY);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
        if (radio) {
            // Outer ring radius 44 (48 minus 4); the checked dot is filled with radius 24.
            canvas.drawCircle(size / 2f, size / 2f, size / 2f - 4, paint);
            if (checked) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(size / 2f, size / 2f, size / 4f, paint);
            }
        } else {
            canvas.drawRect(4, 4, size - 4, size - 4, paint);
            if (checked) {
                paint.setStrokeWidth(10);
                // The check mark runs through (19.2, 48), (40.32, 69.12) and (76.8, 26.88) in the
                // 96-pixel square.
                canvas.drawLine(size * 0.2f, size * 0.5f, size * 0.42f, size * 0.72f, paint);
                canvas.drawLine(size * 0.42f, size * 0.72f, size * 0.8f, size * 0.28f, paint);
            }
        }
        // A write failure is only logged, and the path is returned even though the file may be
        // missing.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Log.e(TAG, "fieldImage: cannot write {}", file, e);
        }
        // Freed once compressed, since only the file is used afterwards.
        bitmap.recycle();
        return file.getAbsolutePath();
    }

    public String getCheckboxCheckedPath() {
        return fieldImage("checkbox_checked", false, true);
    }

    public String getCheckboxUncheckedPath() {
        return fieldImage("checkbox_unchecked", false, false);
    }

    public String getRadioCheckedPath() {
        return fieldImage("radio_checked", true, true);
    }

    public String getRadioUncheckedPath() {
        return fieldImage("radio_unchecked", true, false);
    }

    /**
     * These three return the same cached images as the checked checkbox and checked radio getters.
     */
    public String getCheckboxImagePath() {
        return getCheckboxCheckedPath();
    }

    public String getImagePath() {
        return getCheckboxCheckedPath();
    }

    public String getAlternateImagePath() {
        return getRadioCheckedPath();
    }
}
