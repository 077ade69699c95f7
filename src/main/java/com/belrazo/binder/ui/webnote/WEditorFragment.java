/*
 * Hosts a WebView rich text note editor that creates or updates an HTML note and returns the
 * outcome to the calling screen. Static start methods pack the action type, content, title and
 * optional folder, binder and page into arguments; onCreate reads them and creates the presenter,
 * onCreateView wires the 18 toolbar buttons to editor commands, and onResume loads the HTML, after
 * which EditorWebViewClient injects editor.js. Buttons run mx_editor.execCommand through
 * runJavascript, and the page answers through the HtmlEditor bridge: updateButtonStatus repaints
 * the toolbar and saveHtml stores the document. Once Done sets exitAfterSave, saveHtml writes a
 * cache file when the note changed and hands the result to DimensionUtils.setResultAndFinish, or
 * reports RESULT_CANCELED when it did not.
 */
package com.belrazo.binder.ui.webnote;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.a.g_2;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.Toolbar;
import android.text.Selection;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrazo.binder.base.mvp.MvpFragment;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.interactor.AppSession;
import com.belrazo.binder.ui.app.AppActions;
import com.belrazo.binder.ui.app.AppResources;
import dialog.AlertDialogBuilder;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UriUtils;
import com.belrazo.binder.ui.util.DimensionUtils;
import com.belrazo.binder.ui.util.ViewUtils;
import app.image.BitmapUtil;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Also serves as its own toolbar click listener: onClick handles all 18 formatting buttons.
 */
public class WEditorFragment extends MvpFragment<WEditorPresenter> implements WEditorView, View.OnClickListener {
    private static final String TAG = WEditorFragment.class.getSimpleName();
    private static final String ACTION_TYPE = "action_type";
    /**
     * addWebDocMarker prepends this to every saved file unless the HTML already contains it.
     */
    private static final String X_OTD_NOTE_FILE_MARKER = "<!--WEBDOCFORMOXTRA-->";
    private static final String ACTION_CONTENT = "action_content";
    private static final String ACTION_TITLE = "title";
    private static final String ACTION_PAGE = "BinderPageVO";
    private static final String ACTION_BINDER_FOLDER = "BinderFolderVO";
    private static final String ACTION_USER_BINDER = "UserBinderVO";
    private static final String PATH = "path";
    private static final String FILE_NAME = "file_name";
    /**
     * Keys for the HTML and the changed flag written in onSaveInstanceState; onCreate prefers them
     * over the argument content.
     */
    private static final String STATE_HTML = "state_html";
    private static final String STATE_HTML_CHANGED = "state_html_changed";

    /**
     * onCreateView looks up each of these buttons, tints it, sizes it and maps it to an editor
     * command in commandsById.
     */
    private static final int[] buttonIds = {
            R.id.cw_btn_h1, R.id.cw_btn_h2, //heading 1 & 2
            R.id.cw_btn_unordered_list, R.id.cw_btn_ordered_list, // list
            R.id.cw_btn_fg_color, R.id.cw_btn_bg_color, //color
            R.id.cw_btn_bold, R.id.cw_btn_italic, R.id.cw_btn_strike_through, R.id.cw_btn_underline, //text style
            R.id.cw_btn_hr, R.id.cw_btn_left_align, R.id.cw_btn_center_align, R.id.cw_btn_right_align, R.id.cw_btn_full_align, //other style
            R.id.cw_btn_indent, R.id.cw_btn_outdent, //indent
            R.id.cw_btn_link //link
    };

    /**
     * States that updateButtonStates never highlights, because these buttons do not toggle.
     */
    private static List<String> headingAndAlignCommands = Arrays.asList(
            "h1", "h2", "justifyLeft", "justifyCenter", "justifyRight", "justifyFull"
    );

    private MXWebView webView;
    /**
     * Last colors picked in the color dialog; 0 means nothing picked yet, so showColorPicker
     * starts from white for background or black for text.
     */
    private int foregroundColor;
    private int backgroundColor;
    /**
     * Id of the last clicked toolbar button, set first in onClick; showColorPicker, its OK
     * callback and showKeyboardIfNeeded all branch on it.
     */
    private int editingButtonId;
    private BinderFolder binderFolder;
    private WEditorPresenter presenter;
    private Page binderPage;
    /**
     * Set by Done so that the next saveHtml callback writes the file or finishes; saveWebDocFile
     * clears it.
     */
    private boolean exitAfterSave = false;
    /**
     * Volatile because saveHtml clears it on the JavaScript bridge thread while saveSync polls it
     * on another thread.
     */
    private volatile boolean waitingForHtml = false;
    TypedValue selectableItemBackground;
    /**
     * LightingColorFilter multiplies RGB by mul and adds add, leaving alpha alone; a mul of
     * 0xFF000000 zeroes every color channel, so each icon becomes flat 0x0D6FC7 while keeping its
     * shape.
     */
    private LightingColorFilter activeColorFilter = new LightingColorFilter(0xFF000000, 0x000D6FC7);

    /**
     * The same flat tint with 0x888888, applied to h1 and h2 while the caret is inside a list.
     */
    private LightingColorFilter disabledColorFilter = new LightingColorFilter(0xFF000000, 0x00888888);

    /**
     * Filled in onCreateView: buttonsById holds all 18 buttons, commandsById their command names,
     * and buttonsByCommand the reverse lookup, minus the two list buttons, used for highlighting.
     */
    private Map<Integer, ImageButton> buttonsById = new HashMap<>();
    private Map<Integer, String> commandsById = new HashMap<>();
    private Map<String, ImageButton> buttonsByCommand = new HashMap<>();
    /**
     * Set by requestSave and consumed once by setHtml, so only the HTML that answers a requestSave
     * is reloaded into the WebView.
     */
    private boolean pendingHtmlLoad = false;
    /**
     * Becomes true once saveHtml sees a differing extractText result and then stays true; it
     * decides whether Done writes a file.
     */
    public boolean htmlChanged = false;
    /**
     * Set by Done; after that showIME no longer opens the keyboard.
     */
    public boolean done = false;

    /**
     * Package-private so WEditorFragment$$Icepick can save and restore it; holds 0 or 10, is set
     * by the More menu and is passed to createWebNote for new notes.
     */
    int mEditorType = 0;
    private String html;

    /**
     * With an intent, reports RESULT_OK. With null, reports RESULT_CANCELED; for the update action
     * a fresh intent still carries that action and the original arguments, while for any other
     * action the data stays null.
     */
    private void finishWithResult(Intent intent) {
        Activity activity = getActivity();
        if (intent != null) {
            DimensionUtils.setResultAndFinish(activity, Activity.RESULT_OK, intent);
        } else {
            if ("com.belrazo.action.UPDATE_WEB_NOTE".equals(getActionType())) {
                intent = new Intent();
                intent.setAction("com.belrazo.action.UPDATE_WEB_NOTE");
                intent.putExtras(getArguments());
            }
            DimensionUtils.setResultAndFinish(activity, Activity.RESULT_CANCELED, intent);
        }
    }

    /**
     * The three create entry points differ only in the action string; saveWebDocFile passes only
     * CREATE_WEB_NOTE to the presenter, and the other two receive just the result intent.
     */
    public static void startCreate(Context context, Fragment fragment, int reqCode, BinderFolder binderFolder, Binder binder) {
        startEditor(context, fragment, "com.belrazo.action.CREATE_WEB_NOTE", reqCode, binderFolder, binder);
    }

    public static void startCreateForFlow(Context context, Fragment fragment, int reqCode, BinderFolder binderFolder, Binder binder) {
        startEditor(context, fragment, "com.belrazo.action.CREATE_WEB_NOTE_FOR_FLOW", reqCode, binderFolder, binder);
    }

    public static void startCreateForLiveMeet(Context context, Fragment fragment, int reqCode, BinderFolder binderFolder, Binder binder) {
        startEditor(context, fragment, "com.belrazo.action.CREATE_WEB_NOTE_FOR_LIVE_MEET", reqCode, binderFolder, binder);
    }

    /**
     * Empty or null content returns at once without starting the editor. The page is optional;
     * without it getBinderPage yields null and editor type changes stay local.
     */
    public static void startUpdate(Context context, Fragment fragment, int reqCode, String title, String content, BinderPageVO binderPageVO) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        Bundle arguments = new Bundle();
        arguments.putString(ACTION_TYPE, "com.belrazo.action.UPDATE_WEB_NOTE");
        arguments.putString(ACTION_TITLE, title);
        arguments.putString(ACTION_CONTENT, content);
        if (binderPageVO != null) {
            arguments.putParcelable(ACTION_PAGE, Parcels.wrap(binderPageVO));
        }
        DimensionUtils.startFragmentForResult(context, fragment, reqCode, Navigator.getActivityClass(10),
                WEditorFragment.class.getName(), arguments);
    }

    /**
     * Content is an empty string so onCreate starts from a blank document; folder and binder are
     * copied into parcelable VOs and unwrapped again in onCreate.
     */
    private static void startEditor(Context context, Fragment fragment, String actionType, int reqCode, BinderFolder binderFolder, Binder binder) {
        Bundle arguments = new Bundle();
        arguments.putString(ACTION_CONTENT, "");
        arguments.putString(ACTION_TYPE, actionType);
        if (binderFolder != null) {
            BinderFolderVO binderFolderVO = new BinderFolderVO();
            binderFolderVO.copyFrom(binderFolder);
            arguments.putParcelable(ACTION_BINDER_FOLDER, Parcels.wrap(binderFolderVO));
        }
        if (binder != null) {
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(binder);
            arguments.putParcelable(ACTION_USER_BINDER, Parcels.wrap(userBinderVO));
        }
        DimensionUtils.startFragmentForResult(context, fragment, reqCode, Navigator.getActivityClass(10),
                WEditorFragment.class.getName(), arguments);
    }

    /**
     * Writes the current HTML into the cache directory, then builds and returns a result; a failed
     * write finishes with RESULT_CANCELED instead. exitAfterSave is cleared first so a later
     * saveHtml callback does not save again.
     */
    private void saveWebDocFile() {
        exitAfterSave = false;

        FileOutputStream outputStream = null;
        boolean written = false;
        File cacheDir = AppResources.getContext().getCacheDir();
        // The name comes from the title argument or the document text (see generateFileName);
        // FileOutputStream overwrites any cache file that already has that name.
        File saveFile = new File(cacheDir, generateFileName(getHtml()));
        try {
            outputStream = new FileOutputStream(saveFile);
            // The stored copy loses the contenteditable body attribute and gains the marker
            // prefix; the value returned by getHtml is not changed.
            outputStream.write(addWebDocMarker(removeContentEditable(getHtml())).getBytes());
            written = true;
        } catch (IOException e) {
            Log.e(TAG, "Error when saveWebDoc", e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // A failed close also counts as a failed write, so the editor finishes
                    // canceled.
                    written = false;
                    Log.e(TAG, "Error when saveWebDoc - finally", e);
                }
            }

            if (!written) {
                finishWithResult(null);
                return;
            }

            Intent result = new Intent();
            String actionType = getActionType();

            // An update returns the caller's own arguments. A create also posts the path and name
            // to handler, so presenter.createWebNote runs on the handler's looper instead of the
            // JavaScript bridge thread that calls this method through saveHtml.
            if ("com.belrazo.action.UPDATE_WEB_NOTE".equals(actionType)) {
                result.putExtras(getArguments());
            } else if ("com.belrazo.action.CREATE_WEB_NOTE".equals(actionType)) {
                Bundle bundle = new Bundle();
                bundle.putString(PATH, saveFile.getAbsolutePath());
                bundle.putString(FILE_NAME, k.a.b.b.d_2.c(saveFile.getName()));
                bundle.putString(ACTION_TYPE, "com.belrazo.action.CREATE_WEB_NOTE");
                Message message = new Message();
                message.setData(bundle);
                handler.sendMessage(message);
            }

            if (!TextUtils.isEmpty(actionType)) {
                result.setAction(actionType);
            }

            // From Android N the flags grant the receiving side read and write access to the data
            // Uri set below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                result.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            result.setData(UriUtils.fromFile(getActivity(), saveFile));
            result.putExtra(FILE_NAME, k.a.b.b.d_2.c(saveFile.getName()));
            finishWithResult(result);
        }
    }

    /**
     * Bound to the looper of the thread that constructs the fragment. It acts only on the create
     * message and does nothing while presenter is unset; setHtml also posts WebView reloads here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String actionType = bundle.getString(ACTION_TYPE);
            String path = bundle.getString(PATH);
            String fileName = bundle.getString(FILE_NAME);
            if ("com.belrazo.action.CREATE_WEB_NOTE".equals(actionType) && presenter != null) {
                presenter.createWebNote(binderFolder, path, fileName, 0, 0, null, mEditorType);
            }
        }
    };

    private String addWebDocMarker(String html) {
        // prefix the web doc marker when it is missing
        if (html.indexOf(X_OTD_NOTE_FILE_MARKER) == -1) {
            html = X_OTD_NOTE_FILE_MARKER + html;
        }
        return html;
    }

    /**
     * The title takes priority: 'Minutes' gives 'Minutes.html', and 'Report.HTML' is kept as it
     * is. Otherwise the first element whose extractText is non-blank supplies the name, trimmed
     * and cut to 50 characters (a 70-character heading keeps its first 50) and then passed through
     * BitmapUtil.toFileName. With no such text, the name is Note followed by a yyyyMMddHHmmss
     * timestamp.
     */
    private String generateFileName(String html) {
        String title = getTitleArgument();
        if (!TextUtils.isEmpty(title)) {
            if (title.toLowerCase().endsWith(".html")) {
                return title;
            }
            return title + ".html";
        }
        for (org.jsoup.nodes.k_2 element : k.c.c_2.c(html).L0().j()) {
            String str = element.toString();
            if (!TextUtils.isEmpty(str)) {
                String text = extractText(str);
                if (text != null && !TextUtils.isEmpty(text.trim())) {
                    text = text.trim();

                    int max = 50;
                    if (text.length() > max) {
                        text = text.substring(0, max);
                    }
                    text = BitmapUtil.toFileName(text);

                    return text + ".html";
                }
            }
        }

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Date now = new Date();
        return "Note" + formatter.format(now) + ".html";
    }

    private String removeContentEditable(String html) {
        // Only this exact opening tag is rewritten; a body tag with other attributes or spacing
        // keeps contenteditable.
        html = html.replace("<body contenteditable=\"true\">", "<body>");
        return html;
    }

    /**
     * Item ids 10 and 20 map to editor types 0 and 10; a click on anything else just dismisses the
     * popup.
     */
    private void showMoreMenu(View anchorView) {
        final ListPopupWindow popup = new ListPopupWindow(getContext());
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
                if (itemId == 10) {
                    setEditorType(0);
                } else if (itemId == 20) {
                    setEditorType(10);
                }
                popup.dismiss();
            }
        });
        popup.setAnchorView(anchorView);
        EditableByAdapter adapter = new EditableByAdapter(getContext());
        popup.setAdapter(adapter);
        int maxHeight = adapter.measureMaxHeight();
        // Leaves room for three rows of the tallest item: the two items plus the header added
        // below. For example, 48 px rows give 144 px.
        popup.setHeight(maxHeight * (adapter.getCount() + 1));
        popup.setContentWidth(adapter.measureMaxWidth());
        popup.setHorizontalOffset(DimensionUtils.dpToPx(getContext(), 8.0f));
        popup.setVerticalOffset(DimensionUtils.dpToPx(getContext(), -8.0f));
        popup.setModal(true);
        popup.show();

        // the header is added to the popup's list view after it is shown
        View header = View.inflate(getContext(), R.layout.menu_title_editable_by, null);
        // The header is not selectable, and the listener keys on itemId rather than position, so
        // the one-row shift the header causes does not change which type is chosen.
        popup.getListView().addHeaderView(header, null, false);
    }

    /**
     * Lists the two values 10 and 20; getItemId returns the value itself so the click listener can
     * tell the rows apart.
     */
    private class EditableByAdapter extends ArrayAdapter<Integer> {

        EditableByAdapter(Context context) {
            super(context, R.layout.menu_item_editable_by, android.R.id.text1, new Integer[]{10, 20});
        }

        /**
         * Measures each row unconstrained and keeps the largest height, reusing the convert view
         * only while the view type stays the same.
         */
        int measureMaxHeight() {
            FrameLayout parent = new FrameLayout(getContext());
            int maxHeight = 0;
            View conv = null;
            int prevType = 0;
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            for (int i = 0; i < getCount(); i++) {
                int type = super.getItemViewType(i);
                if (type != prevType) {
                    conv = null;
                    prevType = type;
                }
                conv = super.getView(i, conv, parent);
                conv.measure(widthMeasureSpec, heightMeasureSpec);
                int h = conv.getMeasuredHeight();
                if (h > maxHeight) {
                    maxHeight = h;
                }
            }
            return maxHeight;
        }

        /**
         * Same walk as measureMaxHeight, but through the overridden getView, so the label strings
         * and icon visibility set there count toward the width.
         */
        int measureMaxWidth() {
            FrameLayout parent = new FrameLayout(getContext());
            int maxWidth = 0;
            View conv = null;
            int prevType = 0;
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            for (int i = 0; i < getCount(); i++) {
                int type = super.getItemViewType(i);
                if (type != prevType) {
                    conv = null;
                    prevType = type;
                }
                conv = getView(i, conv, parent);
                conv.measure(widthMeasureSpec, heightMeasureSpec);
                int w = conv.getMeasuredWidth();
                if (w > maxWidth) {
                    maxWidth = w;
                }
            }
            return maxWidth;
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).intValue();
        }

        /**
         * Shows icon1 on the row matching the current type: the page's editor type when editing a
         * page, else mEditorType. Type 0 marks row 10, type 10 marks row 20, and any other type
         * leaves the icons as inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            long itemId = getItemId(position);
            View view = super.getView(position, convertView, parent);
            TextView textView = view.findViewById(android.R.id.text1);
            ImageView iconView = view.findViewById(android.R.id.icon1);
            if (binderPage != null) {
                if (binderPage.getEditorType() == 0) {
                    iconView.setVisibility(itemId == 10 ? View.VISIBLE : View.GONE);
                } else if (binderPage.getEditorType() == 10) {
                    iconView.setVisibility(itemId == 20 ? View.VISIBLE : View.GONE);
                }
            } else {
                if (mEditorType == 0) {
                    iconView.setVisibility(itemId == 10 ? View.VISIBLE : View.GONE);
                } else if (mEditorType == 10) {
                    iconView.setVisibility(itemId == 20 ? View.VISIBLE : View.GONE);
                }
            }

            if (itemId == 10) {
                textView.setText(R.string.Editable_by_All);
            } else if (itemId == 20) {
                textView.setText(R.string.Editable_by_Internal_Only);
            }

            return view;
        }
    }

    /**
     * Always stores the type locally; only an existing page is updated through the presenter,
     * while a new note carries the type into createWebNote.
     */
    private void setEditorType(int type) {
        Log.d(TAG, "updateEditorType: type={}", type);
        mEditorType = type;
        if (binderPage != null) {
            Log.d(TAG, "updateEditorType: update existing page");
            presenter.updateEditorType(binderPage, type);
        }
    }


    @Override
    public void showError() {
        AlertDialog.Builder builder = new AlertDialogBuilder(getContext());
        builder.setTitle(R.string.Something_went_wrong).setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue);
        builder.setNegativeButton(R.string.Dismiss, null)
                .setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Retry repeats the last type update using the current mEditorType.
                        setEditorType(mEditorType);
                    }
                }).show();
    }

    public void finishEditing() {
        finishWithResult(null);
    }

    @Override
    public void onError(int errorCode, String message) {
        if (getContext() != null) {
            ViewUtils.showErrorMessage(getContext(), errorCode, message);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        e.a.b(this, savedInstanceState);

        // Saved state beats the argument content, so text from before recreation is kept, and a
        // null result becomes an empty string. pendingHtmlLoad is still false here, so setHtml
        // only stores the value.
        String html = getArguments().getString(ACTION_CONTENT);
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_HTML)) {
            html = savedInstanceState.getString(STATE_HTML);
            htmlChanged = savedInstanceState.getBoolean(STATE_HTML_CHANGED);
        }
        if (html == null) {
            html = "";
        }
        setHtml(html);

        BinderFolderVO binderFolderVO = (BinderFolderVO) Parcels.unwrap(getArguments().getParcelable(ACTION_BINDER_FOLDER));
        if (binderFolderVO != null)
            binderFolder = binderFolderVO.toBinderFolder();

        UserBinderVO userBinderVO = (UserBinderVO) Parcels.unwrap(getArguments().getParcelable(ACTION_USER_BINDER));
        Binder binder = null;
        if (userBinderVO != null) {
            binder = userBinderVO.toUserBinder();
        }

        // Null in the create flows; it decides whether type changes reach the presenter and which
        // row the More menu marks.
        binderPage = getBinderPage();

        // Created here and attached in onCreateView, so it already exists when the view and
        // handler first use it.
        presenter = new WEditorPresenterImpl();
        presenter.init(binder);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            Toolbar toolbar = view.findViewById(R.id.toolbar_edit_note);
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                String title = getTitleArgument();
                // Falls back to the Note string when no title argument was given, as in the create
                // flows.
                actionBar.setTitle(TextUtils.isEmpty(title) ? getString(R.string.Note) : title);
                setHasOptionsMenu(true);
            }

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.onBackPressed();
                    }
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_edit_note, menu);
        final MenuItem doneItem = menu.findItem(R.id.menu_item_done);
        // setup branding style for menu done action
        View doneView = doneItem.getActionView();
        TextView tv = doneView.findViewById(R.id.tv_menu_branding_text);
        tv.setText(R.string.Done);
        // The Done item uses a custom action view whose clicks bypass the menu, so the text view
        // forwards them to onOptionsItemSelected.
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WEditorFragment.this.onOptionsItemSelected(doneItem);
            }
        });
        MenuItem menuMore = menu.findItem(R.id.menu_item_more);
        // Only internal users see the More item for the editable-by choice; the drawable is
        // mutated before tinting so other users of the same drawable keep its color.
        if (AppSession.getInstance().getCurrentUser().isInternalUser()) {
            menuMore.setVisible(true);
            Drawable menuIcon = getResources().getDrawable(R.drawable.ic_meet_more).mutate();
            menuIcon.setColorFilter(new LightingColorFilter(0xFF000000, getResources().getColor(R.color.mxGrey40)));
            menuMore.setIcon(menuIcon);
        } else {
            menuMore.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_item_done) {
            // The flags are set before requestSave so that the resulting saveHtml callback either
            // writes the file or, with no change, finishes canceled.
            exitAfterSave = true;
            done = true;
            requestSave();
            return true;
        }

        if (id == R.id.menu_item_more && getActivity() != null) {
            // Anchors the popup to the More item's view, found through the activity.
            showMoreMenu(getActivity().findViewById(R.id.menu_item_more));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_we_editor, container, false);
        // On Android Q and later, force dark is turned off for this layout, so the note keeps its
        // own colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            rootView.setForceDarkAllowed(false);
        }
        webView = rootView.findViewById(R.id.cw_wv_editor);

        for (int buttonId : buttonIds) {
            ImageButton button = rootView.findViewById(buttonId);
            // ensure the icon is in the middle of the button
            button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            button.setColorFilter(activeColorFilter);
            // 40 dp in pixels, for example 80 px at density 2.0.
            float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
            button.getLayoutParams().width = (int) width;
            button.requestLayout();
            button.setOnClickListener(this);
            buttonsById.put(buttonId, button);
            if (buttonId == R.id.cw_btn_h1) {
                commandsById.put(buttonId, "h1");
            } else if (buttonId == R.id.cw_btn_h2) {
                commandsById.put(buttonId, "h2");
            } else if (buttonId == R.id.cw_btn_unordered_list) {
                commandsById.put(buttonId, "insertUnorderedList");
            } else if (buttonId == R.id.cw_btn_ordered_list) {
                commandsById.put(buttonId, "insertOrderedList");
            } else if (buttonId == R.id.cw_btn_fg_color) {
                commandsById.put(buttonId, "foreColor");
            } else if (buttonId == R.id.cw_btn_bg_color) {
                commandsById.put(buttonId, "hiliteColor");
            } else if (buttonId == R.id.cw_btn_bold) {
                commandsById.put(buttonId, "bold");
            } else if (buttonId == R.id.cw_btn_italic) {
                commandsById.put(buttonId, "italic");
            } else if (buttonId == R.id.cw_btn_strike_through) {
                commandsById.put(buttonId, "strikeThrough");
            } else if (buttonId == R.id.cw_btn_underline) {
                commandsById.put(buttonId, "underline");
            } else if (buttonId == R.id.cw_btn_hr) {
                commandsById.put(buttonId, "insertHorizontalRule");
            } else if (buttonId == R.id.cw_btn_left_align) {
                commandsById.put(buttonId, "justifyLeft");
            } else if (buttonId == R.id.cw_btn_center_align) {
                commandsById.put(buttonId, "justifyCenter");
            } else if (buttonId == R.id.cw_btn_right_align) {
                commandsById.put(buttonId, "justifyRight");
            } else if (buttonId == R.id.cw_btn_full_align) {
                commandsById.put(buttonId, "justifyFull");
            } else if (buttonId == R.id.cw_btn_indent) {
                commandsById.put(buttonId, "indent");
            } else if (buttonId == R.id.cw_btn_outdent) {
                commandsById.put(buttonId, "outdent");
            } else if (buttonId == R.id.cw_btn_link) {
                // Link is mapped too, but onClick opens the link dialog instead of running this
                // command.
                commandsById.put(buttonId, "insertHtml");
            }
        }

        // Heading and align commands also enter the reverse map, but updateButtonStates skips
        // them.
        for (int buttonId : commandsById.keySet()) {
            if (buttonId == R.id.cw_btn_ordered_list || buttonId == R.id.cw_btn_unordered_list) {
                //list buttons are not looked up by command.
                continue;
            }

            String command = commandsById.get(buttonId);
            buttonsByCommand.put(command, buttonsById.get(buttonId));
        }

        WebSettings webSettings = webView.getSettings();
        // JavaScript is needed for editor.js and for the bridge below; the name HtmlEditor must
        // match window.HtmlEditor in requestSave and saveSync.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLightTouchEnabled(true);
        webView.addJavascriptInterface(new CWJavaScriptInterface(getActivity()), "HtmlEditor");
        webView.setWebViewClient(new EditorWebViewClient());
        selectableItemBackground = new TypedValue();
        // Resolved once here; updateButtonStates resets every command button to this background
        // before highlighting.
        getActivity().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableItemBackground, true);
        presenter.attachView(this);

        return rootView;
    }

    private void showColorPicker() {
        int color = 0;
        if (editingButtonId == R.id.cw_btn_bg_color) {
            color = backgroundColor == 0 ? 0xFFFFFFFF : backgroundColor;
        } else if (editingButtonId == R.id.cw_btn_fg_color) {
            color = foregroundColor == 0 ? 0xFF000000 : foregroundColor;
        }
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(getActivity(), color, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                // Alpha is masked off and six hex digits are kept, so 0xFF0A0B0C becomes #0A0B0C.
                String hexColor = String.format("#%06X", (0xFFFFFF & color));
                if (editingButtonId == R.id.cw_btn_fg_color) {
                    foregroundColor = color;
                    runJavascript("mx_editor.execCommand('foreColor', '" + hexColor + "');");
                } else if (editingButtonId == R.id.cw_btn_bg_color) {
                    backgroundColor = color;
                    runJavascript("mx_editor.execCommand('hiliteColor', '" + hexColor + "');");
                }
            }

            @Override
            public void onCancel(AmbilWarnaDialog dialog) {

            }
        });
        dialog.show();
    }

    private void showKeyboard() {
        webView.requestFocusFromTouch();
        // The keyboard request waits 200 ms after the focus request instead of running
        // immediately.
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewUtils.showSoftKeyboard(getActivity(), webView);
            }
        }, 200L);
    }

    /**
     * A true request always shows the keyboard. A false one is ignored from KitKat on unless a
     * color button was last used, and older versions show the keyboard regardless.
     */
    private void showKeyboardIfNeeded(boolean showKeyBoard) {
        if (showKeyBoard) {
            showKeyboard();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (editingButtonId == R.id.cw_btn_fg_color || editingButtonId == R.id.cw_btn_bg_color) {
                    //after a color button click, show the keyboard anyway.
                    showKeyboard();
                }
            } else {
                showKeyboard();
            }
        }
    }

    private void showLinkDialog() {
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        LinkEditDialog.newInstance(this).show(fragmentTransaction, "link_edit_dialog");
    }

    private void runJavascript(String javascriptCode) {
        runJavascript(javascriptCode, null);
    }

    /**
     * From KitKat the code runs through evaluateJavascript with callback; older versions load a
     * javascript: URL and never call callback.
     */
    private void runJavascript(String javascriptCode, ValueCallback<String> callback) {
        Log.d(TAG, "runJavascriptCode: {}", javascriptCode);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(javascriptCode, callback);
        } else {
            webView.loadUrl("javascript:" + javascriptCode);
        }
    }

    @Override
    public void onClick(View v) {
        // Recorded before dispatch because the color dialog and showKeyboardIfNeeded read it
        // later. Color and link buttons open dialogs; every other button runs its mapped command,
        // so bold runs mx_editor.execCommand('bold').
        editingButtonId = v.getId();
        if (editingButtonId == R.id.cw_btn_fg_color) {
            showColorPicker();
        } else if (editingButtonId == R.id.cw_btn_bg_color) {
            showColorPicker();
        } else if (editingButtonId == R.id.cw_btn_link) {
            showLinkDialog();
        } else {
            runJavascript("mx_editor.execCommand('" + commandsById.get(editingButtonId) + "');");
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        // Asks the page for its HTML so getHtml is current; with exitAfterSave false, the callback
        // only stores the HTML and reloads the view.
        requestSave();
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        // Reloads the stored HTML on every resume; when the page finishes loading,
        // EditorWebViewClient injects the editor script again.
        webView.loadDataWithBaseURL(null, getHtml(), "text/html; charset=UTF-8", "UTF-8", null);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ViewUtils.hideSoftKeyboard(getActivity(), webView);
    }

    /**
     * Asynchronous: the HTML arrives later through CWJavaScriptInterface.saveHtml, and this
     * callback only logs.
     */
    public void requestSave() {
        pendingHtmlLoad = true;
        runJavascript("window.HtmlEditor.saveHtml('<html>' + document.getElementsByTagName('html')[0].innerHTML + '</html>');", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String r) {
                Log.d(TAG, "saveHtml done.");
            }
        });
    }

    private String extractText(String html) {
        return k.c.c_2.c(html).J0();
    }

    /**
     * Static, so the only fragment member it shares is TAG.
     */
    static class EditorWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true keeps every link navigation out of the WebView, so the editor page
            // stays loaded.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Reads editor.js from assets and runs it in the page, then calls mx_editor.init();
            // init runs even when reading the script failed.
            StringBuilder buf = new StringBuilder();
            InputStream is = null;
            BufferedReader in = null;
            try {
                is = view.getContext().getAssets().open("editor.js");
                in = new BufferedReader(new InputStreamReader(is));

                String str;
                while ((str = in.readLine()) != null) {
                    buf.append(str);
                    // readLine drops line terminators, so one is added back to keep the script's
                    // lines apart.
                    buf.append("\n");
                }

                view.loadUrl("javascript:" + buf.toString());

            } catch (IOException e) {
                Log.e(TAG, "Error when loading editor.js.", e);
                e.printStackTrace();
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "onPageFinished()", e);
                }
            }
            view.loadUrl("javascript:mx_editor.init();");
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(view.getContext(), "Error: " + description,
                    Toast.LENGTH_SHORT).show();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * Always stores the value. The WebView reload happens only when requestSave asked for it and
     * the WebView is shown, and it is posted to handler because saveHtml calls this from the
     * JavaScript bridge thread.
     */
    private void setHtml(String html) {
        this.html = html;
        if (pendingHtmlLoad) {
            pendingHtmlLoad = false;
            if (webView != null && webView.isShown()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (webView != null) {
                            webView.loadDataWithBaseURL(null, getHtml(), "text/html; charset=UTF-8", "UTF-8", null);
                        }
                    }
                });
            }
        }
    }

    private void updateButtonStates(String status) {
        Log.d(TAG, status);
        // status is a comma-separated list of active commands. For
        // 'bold,insertOrderedList,justifyLeft', bold gets the highlight background, the list entry
        // disables and greys h1 and h2 and has no entry in buttonsByCommand, and justifyLeft is
        // skipped.
        String[] states = status.split(",");
        // All command buttons and both heading buttons are reset first, so anything missing from
        // status ends unhighlighted and enabled.
        for (ImageButton button : buttonsByCommand.values()) {
            button.setBackgroundResource(selectableItemBackground.resourceId);
        }
        buttonsById.get(R.id.cw_btn_h1).setEnabled(true);
        buttonsById.get(R.id.cw_btn_h2).setEnabled(true);
        buttonsById.get(R.id.cw_btn_h1).setColorFilter(activeColorFilter);
        buttonsById.get(R.id.cw_btn_h2).setColorFilter(activeColorFilter);


        for (String state : states) {
            if (state.equals(commandsById.get(R.id.cw_btn_ordered_list)) ||
                    state.equals(commandsById.get(R.id.cw_btn_unordered_list))) {
                //if current line is list, disabled h1 and h2 buttons.
                buttonsById.get(R.id.cw_btn_h1).setEnabled(false);
                buttonsById.get(R.id.cw_btn_h2).setEnabled(false);
                buttonsById.get(R.id.cw_btn_h1).setColorFilter(disabledColorFilter);
                buttonsById.get(R.id.cw_btn_h2).setColorFilter(disabledColorFilter);
            }

            if (headingAndAlignCommands.contains(state))
                //heading and align buttons are not togglable.
                continue;

            ImageButton button = buttonsByCommand.get(state);
            if (button != null) {
                button.setBackgroundResource(R.drawable.we_round_corner_bg);
            }
        }

        Intent intent = new Intent();
        intent.setAction(AppActions.ACTION_EDITOR_STATUS_CHANGED);
        g_2.b(getActivity()).d(intent);

    }

    public String getHtml() {
        // Never returns null, so callers can compare or write the result directly.
        return html == null ? "" : html;
    }

    private String getActionType() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getString(ACTION_TYPE);
    }

    private Page getBinderPage() {
        if (getArguments() == null) {
            return null;
        }
        Page page = null;
        // Unwraps the optional page parcel into a new Page on every call; onCreate keeps the
        // result in binderPage.
        BinderPageVO binderPage = (BinderPageVO) Parcels.unwrap(getArguments().getParcelable(ACTION_PAGE));
        if (binderPage != null) {
            page = binderPage.toBinderPage();
        }
        return page;
    }

    private String getTitleArgument() {
        if (getArguments() == null)
            return null;
        return getArguments().getString(ACTION_TITLE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        e.a.d(this, outState);
        // Stores the HTML last received through saveHtml, or the initial content, along with the
        // changed flag; onCreate reads both back.
        outState.putString(STATE_HTML, getHtml());
        outState.putBoolean(STATE_HTML_CHANGED, htmlChanged);
    }

    /**
     * Blocks the calling thread, checking every 50 ms, until saveHtml clears waitingForHtml; an
     * interrupt also ends the wait.
     */
    public void saveSync() {
        waitingForHtml = true;
        runJavascript("window.HtmlEditor.saveHtml('<html>' + document.getElementsByTagName('html')[0].innerHTML + '</html>');", null);
        while (waitingForHtml) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                waitingForHtml = false;
                Log.e(TAG, "updateModelSync", e);
            }
        }
    }

    public void insertLink(String url, String description) {
        String href = url == null ? "" : url;
        String text = TextUtils.isEmpty(description) ? href : description;
        // An empty description uses the URL as link text. Both parts are HTML-escaped, so a&b
        // becomes a&amp;b.
        String str = "<a href=\"" + TextUtils.htmlEncode(href) + "\">" + TextUtils.htmlEncode(text) + "</a>";
        // escape for the single-quoted JavaScript string literal
        str = str.replace("\\", "\\\\").replace("'", "\\'");
        runJavascript("mx_editor.execCommand('insertHTML', '" + str + "');");
    }

    /**
     * Bridge object exposed to the page as HtmlEditor. Its annotated methods are called on a
     * WebView background thread, so UI work moves to the UI thread and shared state goes through
     * handler or the volatile flag.
     */
    class CWJavaScriptInterface {
        CWJavaScriptInterface(Context c) {
        }

        /**
         * Used only below KitKat. If the caret is a collapsed selection before expectedCursor, it
         * moves to the end of the editable: with length 12, caret 3 and expected 5, it moves to
         * 12.
         */
        private void checkCursor(int expectedCursor) {
            if (webView == null || webView.inputConnection == null || webView.inputConnection.getEditable() == null) {
                return;
            }
            int end = webView.inputConnection.getEditable().length();
            int selectionStart = Selection.getSelectionStart(webView.inputConnection.getEditable());
            int selectionEnd = Selection.getSelectionEnd(webView.inputConnection.getEditable());
            if (selectionStart == selectionEnd && selectionStart < expectedCursor) {
                Log.d(TAG, "Adjust the position from {} to {}", selectionStart, end);
                webView.inputConnection.setSelection(end, end);
            }
        }

        @JavascriptInterface
        public void showIME(final boolean showKeyboard) {
            final Activity activity = getActivity();
            // Ignored once the fragment is detached or has no activity.
            if (isDetached() || activity == null)
                return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!done)
                        showKeyboardIfNeeded(showKeyboard);
                }
            });
        }

        @JavascriptInterface
        public void updateButtonStatus(final String status, final int expectedCursor) {
            final Activity activity = getActivity();
            // Same guard as showIME; the toolbar repaint runs on the UI thread.
            if (isDetached() || activity == null)
                return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateButtonStates(status);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        checkCursor(expectedCursor);
                    }
                }
            });
        }

        /**
         * Records the HTML, clears waitingForHtml for saveSync, and when Done is pending writes
         * the file if the note changed, otherwise finishes canceled.
         */
        @JavascriptInterface
        public void saveHtml(String html) {
            // The comparison runs only while the flag is false, so once true it stays true; a null
            // html skips it, and a difference extractText does not reflect leaves the flag
            // unchanged.
            if (!htmlChanged && html != null) {
                String newText = extractText(html);
                String oldText = extractText(getHtml());
                if (!newText.equals(oldText)) {
                    htmlChanged = true;
                }
            }

            Log.d(TAG, "set html: {}", html);
            setHtml(html);
            waitingForHtml = false;
            if (exitAfterSave) {
                if (htmlChanged) {
                    saveWebDocFile();
                } else {
                    finishWithResult(null);
                }
            }
        }
    }
}
