/*
 * Runs a rich-text note editor in a WebView: editor.js is injected after each page load, and
 * toolbar buttons are sent to the page as mx_editor commands. The page answers through the
 * JsBridge registered as HtmlEditor, reporting button states, keyboard visibility and its current
 * HTML. Each save is a round trip. Java asks the script to post its HTML to saveHtml or
 * autoSaveHtml, and that callback either writes a cache file that is returned to the host or
 * passes a file to the presenter for an existing page. The dirty, finishPending, autoSavePending
 * and syncPending flags carry state from each request to its callback.
 */
package com.belrazo.binder.ui.webnote;

import app.util.StringUtils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.pageview.EditableByActivity;
import com.belrazo.binder.ui.pageview.NoteAutoSaveSettingsActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;
import com.belrazo.util.ThreadHelper;

import dialog.AlertDialogBuilder;

import androidx.activity.result.contract.ActivityResultContracts;


import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import parcel.ParcelUtils;

import app.model.BinderPage;
import app.model.Folder;
import app.model.UserBinder;

import app.binder.SessionManager;
import app.core2.ApplicationDelegate;
import app.events2.ActivityEvent;
import app.image.FilePathUtil;
import app.image.ImePadding;
import app.image.PageHelper;
import app.mvp.MxPresenterFragment;

import app.events2.EventBus;

import org.jsoup.nodes.Element;

import yuku.ambilwarna.AmbilWarnaDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.image.BitmapUtil;

/**
 * Fragment that acts as the WebNoteView for WebNotePresenter. It creates the presenter in onCreate
 * and attaches to it in onCreateView, so the presenter exists before any view callback or handler
 * message uses it. The fragment is also the click listener for every toolbar button.
 */
public class WebNoteEditorFragment extends MxPresenterFragment<WebNotePresenter> implements WebNoteView, View.OnClickListener {
   /**
    * Toolbar button ids, wired in this order in onCreateView, where each one also gets a command
    * string.
    */
   private static final int[] TOOLBAR_BUTTON_IDS;
   /**
    * Commands that never get the highlighted background in updateToolbarState, even when the page
    * reports them as active.
    */
   private static List<String> HEADING_AND_ALIGN_COMMANDS;
   private MXWebView webView;
   private WebNotePresenter editorPresenter;
   /**
    * Set by Done so that the next saveHtml callback finishes the fragment; it is cleared again
    * when the file write fails.
    */
   private boolean finishPending = false;
   /**
    * Set by saveAndWait and cleared by the saveHtml callback, which runs on a different thread
    * from the waiting loop, hence volatile.
    */
   private volatile boolean syncPending = false;
   /**
    * Id of the last tapped toolbar button; both the color picker and the keyboard handling decide
    * by it.
    */
   private int lastClickedId;
   /**
    * Last colors picked; zero means none has been picked yet, and showColorPicker then uses a
    * fixed default.
    */
   private int foreColor;
   private int backColor;
   /**
    * Color filters for enabled and disabled button icons; only h1 and h2 ever receive the disabled
    * one.
    */
   private LightingColorFilter enabledFilter;
   private LightingColorFilter disabledFilter;
   /**
    * Button lookups built in onCreateView. buttonsByCommand leaves out the two list buttons, so
    * updateToolbarState never resets or highlights them.
    */
   private Map<Integer, ImageButton> buttonsById;
   private Map<Integer, String> commandsById;
   private Map<String, ImageButton> buttonsByCommand;
   /**
    * The theme's selectableItemBackground, resolved in onCreateView and used to reset every button
    * before the highlights are applied.
    */
   TypedValue selectableBackground;
   /**
    * Set before the page is asked for its HTML; the next setHtml consumes it and reloads the
    * WebView with the returned HTML.
    */
   private boolean autoSavePending;
   /**
    * Sticky flag: the bridge recomputes it only while it is false, and it is cleared after a
    * write.
    */
   public boolean dirty;
   /**
    * Once Done is tapped, keyboard show and hide reports from the page are ignored.
    */
   public boolean finishing;
   /**
    * Latest HTML taken from the arguments or from the page; read through getHtml, which maps null
    * to empty.
    */
   private String html;
   private Folder folder;
   /**
    * Existing page being edited, taken from the arguments. It is null for a new note, and then the
    * auto-save and editor-type choices stay in the fields below.
    */
   private BinderPage page;
   /**
    * Editor type; the code sets 0 or 10, from menu ids 201 and 202, and the value survives
    * recreation through onSaveInstanceState.
    */
   int editorType;
   private boolean autoSaveEnabled;
   /**
    * Repeating auto-save job, created in onStart and cancelled in onStop.
    */
   private ThreadHelper.Task<Void> autoSaveTask;
   /**
    * Launchers for the settings screens used when there is no page. They are registered in the
    * constructor because the Activity Result API requires registration before the fragment is
    * created.
    */
   private final ActivityResultLauncher<Intent> editableByLauncher;
   private final ActivityResultLauncher<Intent> autoSaveSettingsLauncher;
   /**
    * Shows toasts and reloads that are requested from the JS bridge thread, and turns the CREATE
    * message sent by saveNoteToFile into an insertImage call on the presenter.
    */
   private Handler handler;

   public WebNoteEditorFragment() {
      this.enabledFilter = new LightingColorFilter(ViewCompat.MEASURED_STATE_MASK, 880583);
      this.disabledFilter = new LightingColorFilter(ViewCompat.MEASURED_STATE_MASK, 8947848);
      this.buttonsById = new HashMap();
      this.commandsById = new HashMap();
      this.buttonsByCommand = new HashMap();
      this.autoSavePending = false;
      this.dirty = false;
      this.finishing = false;
      this.editorType = 0;
      this.autoSaveEnabled = true;
      this.autoSaveTask = null;
      this.editableByLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> {
         this.onEditableByResult(result);
      });
      this.autoSaveSettingsLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> {
         this.onAutoSaveSettingsResult(result);
      });
      this.handler = new Handler() {
         @Override
         public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String actionType = bundle.getString("action_type");
            String filePath = bundle.getString("path");
            String fileName = bundle.getString("file_name");
            // Only CREATE saves send this message. The file is inserted into the folder with the
            // current editor type and auto-save choice, and nothing happens when no presenter
            // exists.
            if ("com.belrazo.action.CREATE_WEB_NOTE".equals(actionType) && WebNoteEditorFragment.this.editorPresenter != null) {
               WebNoteEditorFragment.this.editorPresenter.insertImage(WebNoteEditorFragment.this.folder, filePath, fileName, 0, 0, null, WebNoteEditorFragment.this.editorType, WebNoteEditorFragment.this.autoSaveEnabled);
            }

         }
      };
   }

   /**
    * Applies the comma-separated list of active commands that the page reports. For
    * "bold,insertOrderedList", every button in buttonsByCommand is reset and h1 and h2 are
    * enabled. The ordered-list entry then disables and dims h1 and h2, and only the bold button is
    * highlighted, because list commands have no entry in buttonsByCommand.
    */
   private void updateToolbarState(String states) {
      Log.d("o", states);
      String[] stateList = states.split(",");

      for (ImageButton b : this.buttonsByCommand.values()) {
         b.setBackgroundResource(this.selectableBackground.resourceId);
      }

      ((ImageButton)this.buttonsById.get(R.id.cw_btn_h1)).setEnabled(true);
      ((ImageButton)this.buttonsById.get(R.id.cw_btn_h2)).setEnabled(true);
      ((ImageButton)this.buttonsById.get(R.id.cw_btn_h1)).setColorFilter(this.enabledFilter);
      ((ImageButton)this.buttonsById.get(R.id.cw_btn_h2)).setColorFilter(this.enabledFilter);

      for (String state : stateList) {
         if (state.equals(this.commandsById.get(R.id.cw_btn_ordered_list)) || state.equals(this.commandsById.get(R.id.cw_btn_unordered_list))) {
            ((ImageButton)this.buttonsById.get(R.id.cw_btn_h1)).setEnabled(false);
            ((ImageButton)this.buttonsById.get(R.id.cw_btn_h2)).setEnabled(false);
            ((ImageButton)this.buttonsById.get(R.id.cw_btn_h1)).setColorFilter(this.disabledFilter);
            ((ImageButton)this.buttonsById.get(R.id.cw_btn_h2)).setColorFilter(this.disabledFilter);
         }

         if (!HEADING_AND_ALIGN_COMMANDS.contains(state)) {
            ImageButton button = (ImageButton)this.buttonsByCommand.get(state);
            if (button != null) {
               button.setBackgroundResource(R.drawable.we_round_corner_bg);
            }
         }
      }

      EventBus.getDefault().post(new ActivityEvent());
   }

   /**
    * Builds the More menu from the settings that apply: Auto Save (id 10) when there is no page or
    * the page supports auto-save, and Editable by (id 20) when the group allows it. A single entry
    * opens its choices directly in a ListPopupWindow. Two entries show a PopupMenu whose pick goes
    * to onMoreItemSelected. With no entries nothing is shown.
    */
   private void showMoreMenu(View anchor) {
      SparseArray<String> menuItems = new SparseArray();
      if (this.page == null || PageHelper.supportsAutoSave(this.page)) {
         menuItems.put(10, this.getResources().getString(R.string.Auto_Save));
      }

      if (app.collab.MepCoreManager.getInstance().getUserManager().getGroupObject().isEditableByEnabled()) {
         menuItems.put(20, this.getResources().getString(R.string.Editable_by));
      }

      int itemId;
      View titleView;
      TextView textView;
      if (menuItems.size() == 1) {
         itemId = menuItems.keyAt(0);
         final ListPopupWindow pop = new ListPopupWindow(this.getContext());
         pop.setOnItemClickListener((parent, view, position, id) -> {
            this.onOptionItemClick(pop, parent, view, position, id);
         });
         pop.setAnchorView(anchor);
         EditableByAdapter adapter = new EditableByAdapter(this.getContext(), itemId);
         pop.setAdapter(adapter);
         // The height leaves room for one extra row, which the title header added below takes
         // after show.
         pop.setHeight(adapter.maxItemHeight() * (adapter.getCount() + 1));
         pop.setContentWidth(adapter.maxItemWidth());
         pop.setHorizontalOffset(UIDeviceHelper.dpToPx(this.getContext(), 8.0F));
         pop.setVerticalOffset(UIDeviceHelper.dpToPx(this.getContext(), -8.0F));
         pop.setModal(true);
         pop.show();
         titleView = View.inflate(this.getContext(), R.layout.menu_title_editable_by, (ViewGroup)null);
         textView = (TextView)titleView.findViewById(R.id.tv_title);
         if (itemId == 20) {
            textView.setText(R.string.Editable_by);
         } else if (itemId == 10) {
            textView.setText(R.string.Auto_Save);
         }

         // The header is added as not selectable, so taps on it are ignored; item clicks still
         // carry the adapter's ids, which onOptionItemClick reads.
         pop.getListView().addHeaderView(titleView, (Object)null, false);
      } else if (menuItems.size() > 1) {
         PopupMenu popup = new PopupMenu(this.getContext(), anchor);
         Menu menu = popup.getMenu();

         for(int i = 0; i < menuItems.size(); ++i) {
            itemId = menuItems.keyAt(i);
            menu.add(0, itemId, 0, (CharSequence)menuItems.get(itemId));
         }

         popup.setOnMenuItemClickListener((item) -> {
            return this.onMoreItemSelected(item);
         });
         popup.show();
      }

   }

   /**
    * Returns null for an empty path. Otherwise every line gets a trailing newline, so a file
    * holding "a\nb" comes back as "a\nb\n". On a read error the error is logged and whatever was
    * read so far, possibly nothing, is returned.
    */
   private String readFileContent(String vectorPath) {
      if (StringUtils.isEmpty(vectorPath)) {
         Log.w("o", "readWebContent(), <vectorPath> is empty!");
         return null;
      } else {
         StringBuilder buf = new StringBuilder();

         try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(vectorPath), StandardCharsets.UTF_8))) {
            for(String strItem = br.readLine(); strItem != null; strItem = br.readLine()) {
               buf.append(strItem).append("\n");
            }
         } catch (IOException e) {
            Log.e("o", "readWebContent()", e);
         }

         return buf.toString();
      }
   }

   /**
    * Only the exact opening tag with contenteditable="true" is replaced; any other spelling passes
    * through unchanged.
    */
   private String stripEditableAttr(String html) {
      return html.replace("<body contenteditable=\"true\">", "<body>");
   }

   /**
    * Removes every copy of the marker that addMarker puts in front of saved files.
    */
   private String stripMarker(String html) {
      return html.replace("<!--WEBDOCFORMOXTRA-->", "");
   }

   private void runJs(String script) {
      this.evaluateJs(script, (ValueCallback)null);
   }

   /**
    * evaluateJavascript runs the script asynchronously and hands its result to the callback, which
    * may be null.
    */
   private void evaluateJs(String script, ValueCallback<String> callback) {
      Log.d("o", "runJavascriptCode: {}", script);
      this.webView.evaluateJavascript(script, callback);
   }

   /**
    * Clears dirty and writes the HTML to the cache directory without the contenteditable attribute
    * and with the marker added. When the write fails, no result is sent and the editor stays
    * open, so Done can be tapped again.
    */
   private void saveNoteToFile() {
      this.dirty = false;
      String html = this.getHtml();
      String fileName = this.buildFileName(html);
      File file = new File(ApplicationDelegate.getContext().getCacheDir(), fileName);
      boolean written = false;

      try (FileOutputStream out = new FileOutputStream(file)) {
         out.write(this.addMarker(this.stripEditableAttr(html)).getBytes());
         written = true;
      } catch (IOException e) {
         Log.e("o", "Error when saveWebDoc", e);
      } finally {
         // Resetting finishPending and finishing keeps a later saveHtml callback from finishing
         // and lets keyboard handling resume. The toast goes through the handler because this
         // method is reached from the bridge thread.
         if (!written) {
            this.dirty = true;
            this.finishPending = false;
            this.finishing = false;
            this.handler.post(() -> Toast.makeText(ApplicationDelegate.getContext(), R.string.Something_went_wrong, Toast.LENGTH_SHORT).show());
            return;
         }
         Intent data = new Intent();
         String action = this.getAction();
         // An update returns the original arguments as extras. A create also sends the CREATE
         // message to the handler, which asks the presenter to insert the file into the folder.
         if ("com.belrazo.action.UPDATE_WEB_NOTE".equals(action)) {
            data.putExtras(this.getArguments());
         } else if ("com.belrazo.action.CREATE_WEB_NOTE".equals(action)) {
            Bundle bundle = new Bundle();
            bundle.putString("path", file.getAbsolutePath());
            bundle.putString("file_name", BitmapUtil.getBaseName(file.getName()));
            bundle.putString("action_type", "com.belrazo.action.CREATE_WEB_NOTE");
            Message msg = new Message();
            msg.setData(bundle);
            this.handler.sendMessage(msg);
         }

         if (!TextUtils.isEmpty(action)) {
            data.setAction(action);
         }

         if (Build.VERSION.SDK_INT >= 24) {
            data.setFlags(3);
         }

         // The file goes back to the caller as the URI from FilePathUtil, together with its base
         // name under file_name.
         data.setData(FilePathUtil.getUriForFile(this.getHostActivity(), file));
         data.putExtra("file_name", BitmapUtil.getBaseName(file.getName()));
         this.finishWithResult(data);
      }

   }

   private void setHtml(String html) {
      this.html = html;
      // After a save round-trip, reload the editor with the returned HTML.
      if (this.autoSavePending) {
         this.autoSavePending = false;
         if (this.webView != null && this.webView.isShown()) {
            // Posted to the handler because setHtml is reached from the bridge thread; it is
            // skipped when the WebView is not on screen.
            this.handler.post(() -> {
               this.reloadHtml();
            });
         }
      }

   }

   /**
    * Opens the picker seeded with the last color chosen for the tapped button, or with a fixed
    * default while that color is still zero. On OK only the low 24 bits are kept, as six hex
    * digits: 0xFF336699 gives "#336699", which is passed to foreColor or hiliteColor.
    */
   private void showColorPicker() {
      int color = 0;
      if (this.lastClickedId == R.id.cw_btn_bg_color) {
         color = this.backColor == 0 ? -1 : this.backColor;
      } else if (this.lastClickedId == R.id.cw_btn_fg_color) {
         color = this.foreColor == 0 ? -16777216 : this.foreColor;
      }

      AmbilWarnaDialog dialog = new AmbilWarnaDialog(this.getHostActivity(), color, new AmbilWarnaDialog.OnAmbilWarnaListener() {
         @Override
         public void onOk(AmbilWarnaDialog dialog, int color) {
            String htmlColor = String.format("#%06X", 16777215 & color);
            if (WebNoteEditorFragment.this.lastClickedId == R.id.cw_btn_fg_color) {
               WebNoteEditorFragment.this.foreColor = color;
               WebNoteEditorFragment.this.runJs("mx_editor.execCommand('foreColor', '" + htmlColor + "');");
            } else if (WebNoteEditorFragment.this.lastClickedId == R.id.cw_btn_bg_color) {
               WebNoteEditorFragment.this.backColor = color;
               WebNoteEditorFragment.this.runJs("mx_editor.execCommand('hiliteColor', '" + htmlColor + "');");
            }

         }

         @Override
         public void onCancel(AmbilWarnaDialog dialog) {
         }
      });
      dialog.show();
   }

   /**
    * Focus is requested at once, and the keyboard is shown 200 ms later.
    */
   private void focusEditor() {
      this.webView.requestFocusFromTouch();
      this.webView.postDelayed(() -> {
         this.showKeyboard();
      }, 200L);
   }

   /**
    * Handles the page's showIME reports. When the keyboard is reported visible, the editor is
    * refocused. When it is reported hidden, the editor is refocused only if a color button was the
    * last tap.
    */
   private void onKeyboardVisibility(boolean visible) {
      if (!visible) {
         if (this.lastClickedId == R.id.cw_btn_fg_color || this.lastClickedId == R.id.cw_btn_bg_color) {
            this.focusEditor();
         }
      } else {
         this.focusEditor();
      }

   }

   /**
    * The positive Insert button starts disabled. The watcher enables it only while the URL field
    * holds non-blank text, so onInsertLinkClicked never gets an empty URL.
    */
   private void showLinkDialog() {
      View dialogView = this.getLayoutInflater().inflate(R.layout.layout_we_link_dialog, (ViewGroup)null);
      TextInputLayout urlLayout = dialogView.findViewById(R.id.link_url_layout);
      urlLayout.setHint(this.getString(R.string.URL) + "(" + this.getString(R.string.Required) + ")");
      EditText urlEditText = dialogView.findViewById(R.id.cw_et_link_url);
      EditText titleEditText = dialogView.findViewById(R.id.cw_et_link_title);
      Button insertBtn = (new AlertDialogBuilder(this.requireContext())).setTitle(R.string.insert_link).setView(dialogView).setPositiveButton(R.string.Insert, (dialog, which) -> {
         this.onInsertLinkClicked(urlEditText, titleEditText, dialog, which);
      }).setNegativeButton(R.string.Cancel, (DialogInterface.OnClickListener)null).show().getButton(-1);
      insertBtn.setEnabled(false);
      urlEditText.addTextChangedListener(new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
         }

         @Override
         public void afterTextChanged(Editable s) {
            insertBtn.setEnabled(!TextUtils.isEmpty(s) && !s.toString().trim().isEmpty());
         }
      });
   }

   /**
    * Builds the arguments shared by the three create entry points: an empty action_content, so
    * onCreate starts from empty HTML, the action, and the folder and binder wrapped as parcelable
    * VOs when they are given.
    */
   private static void launchWithArgs(Context context, Fragment fragment, String action, int requestCode, Folder folder, UserBinder binder) {
      Bundle args = new Bundle();
      args.putString("action_content", "");
      args.putString("action_type", action);
      if (folder != null) {
         BinderFolderVO folderVO = new BinderFolderVO();
         folderVO.copyFrom(folder);
         args.putParcelable("BinderFolderVO", ParcelUtils.wrap(folderVO));
      }

      if (binder != null) {
         UserBinderVO binderVO = new UserBinderVO();
         binderVO.copyFrom(binder);
         args.putParcelable("UserBinderVO", ParcelUtils.wrap(binderVO));
      }

      UIDeviceHelper.startFragmentForResult(context, fragment, requestCode, Navigator.getActivityClass(10), WebNoteEditorFragment.class.getName(), args);
   }

   /**
    * Without a page, the choice stays only in autoSaveEnabled and is passed along later with
    * insertImage; with a page, it goes to the presenter.
    */
   private void setAutoSaveEnabled(boolean enabled) {
      this.autoSaveEnabled = enabled;
      if (this.page != null) {
         this.editorPresenter.updateAutoSaveSettings(this.page, this.autoSaveEnabled);
      }

   }

   /**
    * Follows the same split as setAutoSaveEnabled: the value is kept locally and is sent to the
    * presenter only for an existing page.
    */
   private void setEditorType(int type) {
      Log.d("o", "updateEditorType: type={}", type);
      this.editorType = type;
      if (this.page != null) {
         Log.d("o", "updateEditorType: update existing page");
         this.editorPresenter.updateEditorType(this.page, this.editorType);
      }

   }

   /**
    * Prepends the marker only when it is absent, so repeated saves never stack it. "<p>x</p>"
    * becomes "<!--WEBDOCFORMOXTRA--><p>x</p>", and that result comes back unchanged the next time.
    */
   private String addMarker(String html) {
      if (html.indexOf("<!--WEBDOCFORMOXTRA-->") == -1) {
         html = "<!--WEBDOCFORMOXTRA-->" + html;
      }

      return html;
   }

   /**
    * Asks the page to post its full document to autoSaveHtml; the evaluate callback only logs. If
    * the content turns out clean, setHtml is not called, and autoSavePending stays set until the
    * next setHtml.
    */
   private void autoSaveWebNote() {
      Log.v("o", "autoSaveWebNote()");
      this.autoSavePending = true;
      this.evaluateJs("window.HtmlEditor.autoSaveHtml('<html>' + document.getElementsByTagName('html')[0].innerHTML + '</html>');", (value) -> {
         onAutoSaveDone(value);
      });
   }

   public static void createNote(Context context, Fragment fragment, int requestCode, Folder folder, UserBinder binder) {
      launchWithArgs(context, fragment, "com.belrazo.action.CREATE_WEB_NOTE", requestCode, folder, binder);
   }

   /**
    * The flow and live meet variants differ only in the action string. saveNoteToFile gives
    * special handling only to UPDATE and CREATE, so for these the action is just set on the
    * result.
    */
   public static void createNoteForFlow(Context context, Fragment fragment, int requestCode, Folder folder, UserBinder binder) {
      launchWithArgs(context, fragment, "com.belrazo.action.CREATE_WEB_NOTE_FOR_FLOW", requestCode, folder, binder);
   }

   public static void createNoteForLiveMeet(Context context, Fragment fragment, int requestCode, Folder folder, UserBinder binder) {
      launchWithArgs(context, fragment, "com.belrazo.action.CREATE_WEB_NOTE_FOR_LIVE_MEET", requestCode, folder, binder);
   }

   /**
    * Does nothing without a page. A failed write is only printed, and nothing is uploaded.
    */
   private void saveToPage(String html) {
      if (this.page == null) {
         Log.w("o", "No page found.");
      } else {
         // The name comes from buildFileName, so without a title it follows the note's first line
         // of text at each save.
         String fileName = this.buildFileName(html);
         File file = new File(ApplicationDelegate.getContext().getCacheDir(), fileName);

         try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(this.addMarker(this.stripEditableAttr(html)).getBytes());
         } catch (IOException e) {
            e.printStackTrace();
            return;
         }

         this.editorPresenter.updateWebNote(this.page, file.getAbsolutePath(), false);
      }

   }

   /**
    * Does nothing when filePath is empty. onCreate reads the file as the starting content, and the
    * result intents send these arguments back.
    */
   public static void updateNote(Context context, Fragment fragment, int requestCode, String title, String filePath, BinderPageVO page) {
      if (!TextUtils.isEmpty(filePath)) {
         Bundle args = new Bundle();
         args.putString("action_type", "com.belrazo.action.UPDATE_WEB_NOTE");
         args.putString("title", title);
         args.putString("action_edit_path", filePath);
         if (page != null) {
            args.putParcelable("BinderPageVO", ParcelUtils.wrap(page));
         }

         UIDeviceHelper.startFragmentForResult(context, fragment, requestCode, Navigator.getActivityClass(10), WebNoteEditorFragment.class.getName(), args);
      }
   }

   /**
    * With data, finishes with result code -1. Without data it finishes with code 0, and for an
    * UPDATE the original arguments still come back under the UPDATE action.
    */
   private void finishWithResult(Intent data) {
      if (data != null) {
         UIDeviceHelper.setResultAndFinish(this.getHostActivity(), -1, data);
      } else {
         if ("com.belrazo.action.UPDATE_WEB_NOTE".equals(this.getAction())) {
            data = new Intent();
            data.setAction("com.belrazo.action.UPDATE_WEB_NOTE");
            data.putExtras(this.getArguments());
         }

         UIDeviceHelper.setResultAndFinish(this.getHostActivity(), 0, data);
      }

   }

   /**
    * A title is used without any directory part, with .html appended if missing, and it is not
    * otherwise sanitized. Otherwise
    * the name comes from the first child element of the body that has visible text, cut to 50
    * characters and sanitized. For example, "Meeting notes" becomes "Meeting notes.html". With no
    * text at all, a timestamp is used, such as Note20240101120000.html.
    */
   private String buildFileName(String html) {
      String fileName = this.getTitle();
      if (!TextUtils.isEmpty(fileName)) {
         fileName = new File(fileName).getName();
         // The check ignores case, so "Report.HTML" is kept as it is.
         if (fileName.toLowerCase().endsWith(".html")) {
            return fileName;
         } else {
            return fileName + ".html";
         }
      } else {
         // Children are tried in order, and one whose text is blank, such as an image-only
         // paragraph, is skipped.
         for (Element e : org.jsoup.Jsoup.parse(html).body().children()) {
            if (!TextUtils.isEmpty(e.toString())) {
               fileName = this.extractPlainText(e.toString());
               if (fileName != null && !TextUtils.isEmpty(fileName.trim())) {
                  fileName = fileName.trim();
                  if (fileName.length() > 50) {
                     fileName = fileName.substring(0, 50);
                  }

                  fileName = BitmapUtil.sanitizeFileName(fileName);
                  return fileName + ".html";
               }
            }
         }

         fileName = "Note" + (new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date()) + ".html";
         return fileName;
      }
   }

   private String getAction() {
      return this.getArguments() == null ? null : this.getArguments().getString("action_type");
   }

   private BinderPage getPage() {
      if (this.getArguments() == null) {
         return null;
      } else {
         BinderPageVO pageVO = (BinderPageVO)ParcelUtils.unwrap(this.getArguments().getParcelable("BinderPageVO"));
         return pageVO != null ? pageVO.toBinderPage() : null;
      }
   }

   /**
    * Empty without arguments, but null when the title key is missing; callers test the result with
    * TextUtils.isEmpty, which accepts both.
    */
   private String getTitle() {
      return this.getArguments() == null ? "" : this.getArguments().getString("title");
   }

   private String extractPlainText(String html) {
      return org.jsoup.Jsoup.parse(html).text();
   }

   private static void onAutoSaveDone(String html) {
      Log.d("o", "autoSaveWebNote done.");
   }

   /**
    * Only an OK result that carries data counts, and a missing extra falls back to type 0.
    */
   private void onEditableByResult(ActivityResult result) {
      if (result.getResultCode() == -1) {
         Intent data = result.getData();
         if (data != null) {
            this.setEditorType(data.getIntExtra("initial_editor_type", 0));
         }
      }

   }

   /**
    * Only an OK result that carries data counts, and a missing extra falls back to enabled.
    */
   private void onAutoSaveSettingsResult(ActivityResult result) {
      if (result.getResultCode() == -1) {
         Intent data = result.getData();
         if (data != null) {
            this.setAutoSaveEnabled(data.getBooleanExtra("initial_auto_save_settings", true));
         }
      }

   }

   /**
    * Routes taps on the Done action view through onOptionsItemSelected, because a custom action
    * view does not trigger the menu callback by itself.
    */
   private void onDoneClicked(MenuItem item, View v) {
      this.onOptionsItemSelected(item);
   }

   private void onBackClicked(View v) {
      if (this.getHostActivity() != null) {
         this.getHostActivity().getOnBackPressedDispatcher().onBackPressed();
      }

   }

   /**
    * With a page, the settings screen is started with the page and returns no result. Without a
    * page, the launcher brings the choice back to onEditableByResult or onAutoSaveSettingsResult.
    * The method returns false in every case.
    */
   private boolean onMoreItemSelected(MenuItem item) {
      Intent intent;
      switch(item.getItemId()) {
      case 10:
         if (this.page != null) {
            this.startActivity(NoteAutoSaveSettingsActivity.newIntent(this.getContext(), this.page));
         } else {
            intent = NoteAutoSaveSettingsActivity.newSettingIntent(this.getContext(), this.autoSaveEnabled);
            this.autoSaveSettingsLauncher.launch(intent);
         }
         break;
      case 20:
         if (this.page != null) {
            this.startActivity(EditableByActivity.newIntent(this.getContext(), this.page));
         } else {
            intent = EditableByActivity.newSettingIntent(this.getContext(), this.editorType);
            this.editableByLauncher.launch(intent);
         }
         break;
      default:
         return false;
      }

      return false;
   }

   /**
    * The ids come from EditableByAdapter.getItemId: 201 and 202 set editor types 0 and 10, and 101
    * and 102 turn auto-save on and off. The popup closes after any click.
    */
   private void onOptionItemClick(ListPopupWindow pop, AdapterView av, View view, int pos, long id) {
      if (id == 201L) {
         this.setEditorType(0);
      } else if (id == 202L) {
         this.setEditorType(10);
      } else if (id == 101L) {
         this.setAutoSaveEnabled(true);
      } else if (id == 102L) {
         this.setAutoSaveEnabled(false);
      }

      pop.dismiss();
   }

   /**
    * Reloading fires onPageFinished again, which injects editor.js again and calls mx_editor.init.
    */
   private void reloadHtml() {
      if (this.webView != null) {
         this.webView.loadDataWithBaseURL((String)null, this.getHtml(), "text/html; charset=UTF-8", "UTF-8", (String)null);
      }

   }

   /**
    * Resends the current editor type, which reaches the presenter only when a page exists.
    */
   private void onRetryClicked(DialogInterface dialog, int which) {
      this.setEditorType(this.editorType);
   }

   private void showKeyboard() {
      AndroidUtils.showKeyboard(this.getHostActivity(), this.webView);
   }

   private void onInsertLinkClicked(EditText urlEditText, EditText titleEditText, DialogInterface dialog, int which) {
      String url = urlEditText.getText().toString().trim();
      if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
         url = "https://" + url;
      }

      url = url.replaceAll("[<>'\"]", "");
      String title = TextUtils.htmlEncode(titleEditText.getText().toString());
      this.insertLink(url, title);
   }

   /**
    * Resends the auto-save choice, in the same way that onRetryClicked resends the editor type.
    */
   private void onRetryAfterError(DialogInterface dialog, int which) {
      this.setAutoSaveEnabled(this.autoSaveEnabled);
   }

   private static void onSaveDone(String html) {
      Log.d("o", "saveHtml done.");
   }

   /**
    * Asks the page to post its full document to saveHtml, where the Done and pause paths continue.
    * Setting autoSavePending makes that callback reload the WebView with the posted HTML.
    */
   public void saveHtml2() {
      this.autoSavePending = true;
      this.evaluateJs("window.HtmlEditor.saveHtml('<html>' + document.getElementsByTagName('html')[0].innerHTML + '</html>');", (value) -> {
         onSaveDone(value);
      });
   }

   /**
    * Blocks the calling thread in 50 ms steps. An interrupt ends the wait early, clears
    * syncPending and restores the thread's interrupt flag, so the HTML may not have arrived yet.
    */
   public void saveAndWait() {
      this.syncPending = true;
      this.evaluateJs("window.HtmlEditor.saveHtml('<html>' + document.getElementsByTagName('html')[0].innerHTML + '</html>');", (ValueCallback)null);

      // Waits until the JS bridge has delivered the saved HTML.
      while(this.syncPending) {
         try {
            Thread.sleep(50L);
         } catch (InterruptedException e) {
            this.syncPending = false;
            Log.e("o", "updateModelSync", e);
            Thread.currentThread().interrupt();
         }
      }

   }

   @Override
   public void showErrorMessage(int errorCode, String message) {
      if (this.getContext() != null) {
         AndroidUtils.showErrorDialog(this.getContext(), errorCode, message);
      }

   }

   /**
    * Finishes without saving, with the result that finishWithResult builds for a null intent.
    */
   public void finishEditing() {
      this.finishWithResult((Intent)null);
   }

   public String getHtml() {
      return this.html == null ? "" : this.html;
   }

   @Override
   public void showRetryDialog() {
      AlertDialogBuilder builder = new AlertDialogBuilder(this.getContext());
      builder.setTitle(R.string.Something_went_wrong).setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue);
      builder.setNegativeButton(R.string.Dismiss, (DialogInterface.OnClickListener)null).setPositiveButton(R.string.Retry, (dialog, which) -> {
         this.onRetryClicked(dialog, which);
      }).show();
   }

   /**
    * An empty title makes the URL itself the link text.
    */
   public void insertLink(String url, String title) {
      this.runJs("mx_editor.execCommand('insertHTML', '<a href=\"" + url + "\">" + (TextUtils.isEmpty(title) ? url : title) + "</a>');");
   }

   /**
    * Color and link buttons open dialogs. Every other button sends its mapped command with no
    * argument, for example "mx_editor.execCommand('bold');".
    */
   @Override
   public void onClick(View v) {
      this.lastClickedId = v.getId();
      if (this.lastClickedId == R.id.cw_btn_fg_color) {
         this.showColorPicker();
      } else if (this.lastClickedId == R.id.cw_btn_bg_color) {
         this.showColorPicker();
      } else if (this.lastClickedId == R.id.cw_btn_link) {
         this.showLinkDialog();
      } else {
         this.runJs("mx_editor.execCommand('" + (String)this.commandsById.get(this.lastClickedId) + "');");
      }

   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Only editorType is restored from saved state; everything else is rebuilt from the
      // arguments, which must be present here.
      if (savedInstanceState != null) {
         this.editorType = savedInstanceState.getInt("mEditorType", 0);
      }

      String content;
      // An edit path takes precedence over action_content, and a null result, such as from an
      // empty path, becomes empty HTML.
      if (this.getArguments().containsKey("action_edit_path")) {
         content = this.readFileContent(this.getArguments().getString("action_edit_path"));
      } else {
         content = this.getArguments().getString("action_content");
      }

      this.setHtml(content == null ? "" : content);
      BinderFolderVO folderVO = (BinderFolderVO)ParcelUtils.unwrap(this.getArguments().getParcelable("BinderFolderVO"));
      if (folderVO != null) {
         this.folder = folderVO.toBinderFolder();
      }

      UserBinderVO userBinderVO = (UserBinderVO)ParcelUtils.unwrap(this.getArguments().getParcelable("UserBinderVO"));
      UserBinder binder = null;
      if (userBinderVO != null) {
         binder = userBinderVO.toUserBinder();
      }

      // loadWebNote runs only for an existing page.
      this.page = this.getPage();
      this.editorPresenter = new WebNotePresenterImpl();
      this.editorPresenter.setData(binder);
      if (this.page != null) {
         this.editorPresenter.loadWebNote(this.page);
      }

   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      super.onCreateOptionsMenu(menu, inflater);
      inflater.inflate(R.menu.menu_edit_note, menu);
      MenuItem doneItem = menu.findItem(R.id.menu_item_done);
      // The Done item uses a custom action view, and its text view receives the click.
      TextView doneTextView = (TextView)doneItem.getActionView().findViewById(R.id.tv_menu_branding_text);
      doneTextView.setText(R.string.Done);
      doneTextView.setOnClickListener((v1) -> {
         this.onDoneClicked(doneItem, v1);
      });
      MenuItem moreItem = menu.findItem(R.id.menu_item_more);
      // More is hidden exactly when showMoreMenu would have no entries: a page exists that does
      // not support auto-save, and the group has editable-by turned off.
      if (this.page != null && !PageHelper.supportsAutoSave(this.page) && !app.collab.MepCoreManager.getInstance().getUserManager().getGroupObject().isEditableByEnabled()) {
         moreItem.setVisible(false);
      } else {
         moreItem.setVisible(true);
      }

   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      this.rootView = inflater.inflate(R.layout.fragment_we_editor, container, false);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
         this.rootView.setForceDarkAllowed(false);
      }

      this.webView = (MXWebView)this.rootView.findViewById(R.id.cw_wv_editor);

      for (int buttonId : TOOLBAR_BUTTON_IDS) {
         ImageButton button = (ImageButton)this.rootView.findViewById(buttonId);
         button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
         button.setColorFilter(this.enabledFilter);
         button.getLayoutParams().width = (int)TypedValue.applyDimension(1, 40.0F, this.getResources().getDisplayMetrics());
         button.requestLayout();
         button.setOnClickListener(this);
         this.buttonsById.put(buttonId, button);
         // These strings are what the page reports through updateButtonStatus and what onClick
         // sends. The link and color entries are never sent, because onClick handles those buttons
         // before the lookup.
         if (buttonId == R.id.cw_btn_h1) {
            this.commandsById.put(buttonId, "h1");
         } else if (buttonId == R.id.cw_btn_h2) {
            this.commandsById.put(buttonId, "h2");
         } else if (buttonId == R.id.cw_btn_unordered_list) {
            this.commandsById.put(buttonId, "insertUnorderedList");
         } else if (buttonId == R.id.cw_btn_ordered_list) {
            this.commandsById.put(buttonId, "insertOrderedList");
         } else if (buttonId == R.id.cw_btn_fg_color) {
            this.commandsById.put(buttonId, "foreColor");
         } else if (buttonId == R.id.cw_btn_bg_color) {
            this.commandsById.put(buttonId, "hiliteColor");
         } else if (buttonId == R.id.cw_btn_bold) {
            this.commandsById.put(buttonId, "bold");
         } else if (buttonId == R.id.cw_btn_italic) {
            this.commandsById.put(buttonId, "italic");
         } else if (buttonId == R.id.cw_btn_strike_through) {
            this.commandsById.put(buttonId, "strikeThrough");
         } else if (buttonId == R.id.cw_btn_underline) {
            this.commandsById.put(buttonId, "underline");
         } else if (buttonId == R.id.cw_btn_hr) {
            this.commandsById.put(buttonId, "insertHorizontalRule");
         } else if (buttonId == R.id.cw_btn_left_align) {
            this.commandsById.put(buttonId, "justifyLeft");
         } else if (buttonId == R.id.cw_btn_center_align) {
            this.commandsById.put(buttonId, "justifyCenter");
         } else if (buttonId == R.id.cw_btn_right_align) {
            this.commandsById.put(buttonId, "justifyRight");
         } else if (buttonId == R.id.cw_btn_full_align) {
            this.commandsById.put(buttonId, "justifyFull");
         } else if (buttonId == R.id.cw_btn_indent) {
            this.commandsById.put(buttonId, "indent");
         } else if (buttonId == R.id.cw_btn_outdent) {
            this.commandsById.put(buttonId, "outdent");
         } else if (buttonId == R.id.cw_btn_link) {
            this.commandsById.put(buttonId, "insertHtml");
         }
      }

      // The list buttons are left out here, so their states only affect h1 and h2 in
      // updateToolbarState.
      for (Integer key : this.commandsById.keySet()) {
         int buttonId = key;
         if (buttonId != R.id.cw_btn_ordered_list && buttonId != R.id.cw_btn_unordered_list) {
            this.buttonsByCommand.put(this.commandsById.get(key), this.buttonsById.get(key));
         }
      }

      WebSettings settings = this.webView.getSettings();
      settings.setJavaScriptEnabled(true);
      settings.setDomStorageEnabled(true);
      settings.setBuiltInZoomControls(true);
      settings.setDisplayZoomControls(false);
      settings.setLightTouchEnabled(true);
      // HtmlEditor is the name that the save scripts call as window.HtmlEditor.
      this.webView.addJavascriptInterface(new WebNoteEditorFragment.JsBridge(this.getHostActivity()), "HtmlEditor");
      this.webView.setWebViewClient(new WebNoteEditorFragment.EditorWebViewClient());
      this.selectableBackground = new TypedValue();
      this.getHostActivity().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, this.selectableBackground, true);
      // attachView needs the presenter created in onCreate.
      this.editorPresenter.attachView(this);
      return this.rootView;
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      AndroidUtils.hideKeyboard(this.getHostActivity(), this.webView);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      if (itemId == R.id.menu_item_done) {
         // Done only requests the HTML. The saveHtml callback then writes the file or finishes,
         // and finishing blocks keyboard handling in the meantime.
         this.finishPending = true;
         this.finishing = true;
         this.saveHtml2();
         return true;
      } else if (itemId == R.id.menu_item_more && this.getHostActivity() != null) {
         this.showMoreMenu(this.getHostActivity().findViewById(R.id.menu_item_more));
         return true;
      } else {
         return super.onOptionsItemSelected(item);
      }
   }

   @Override
   public void onPause() {
      Log.d("o", "onPause");
      // Pausing also requests the HTML; with finishPending unset, the callback only stores it and
      // reloads the editor.
      this.saveHtml2();
      super.onPause();
   }

   @Override
   public void onResume() {
      Log.d("o", "onResume");
      // Each resume reloads the stored HTML, which runs editor.js and init again through
      // onPageFinished.
      this.webView.loadDataWithBaseURL((String)null, this.getHtml(), "text/html; charset=UTF-8", "UTF-8", (String)null);
      super.onResume();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putInt("mEditorType", this.editorType);
   }

   @Override
   public void onStart() {
      super.onStart();
      // The task does no background work. Its onSuccess, run after each tick, starts an auto-save
      // only when a page exists and has auto-save enabled, so a new note is never auto-saved.
      this.autoSaveTask = new ThreadHelper.Task<Void>() {
         @Override
         public Void doInBackground() throws Throwable {
            return null;
         }

         @Override
         public void onSuccess(Void result) {
            if (WebNoteEditorFragment.this.page != null && WebNoteEditorFragment.this.page.isAutoSaveEnabled()) {
               WebNoteEditorFragment.this.autoSaveWebNote();
            }

         }

         @Override
         public void onCancel() {
         }

         @Override
         public void onFail(Throwable t) {
         }
      };
      // The first run comes after 60 seconds, then one every 60 seconds until onStop cancels the
      // task.
      ThreadHelper.executeByCpuAtFixRate(this.autoSaveTask, 60L, 60L, TimeUnit.SECONDS);
   }

   @Override
   public void onStop() {
      super.onStop();
      ThreadHelper.cancel(this.autoSaveTask);
      this.autoSaveTask = null;
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      View appBar = view.findViewById(R.id.app_bar_layout);
      ImePadding.applyTop(appBar);
      ImePadding.applyBottom(this.rootView);
      AppCompatActivity activity = (AppCompatActivity)this.getHostActivity();
      if (activity != null) {
         Toolbar toolbar = view.findViewById(R.id.toolbar_edit_note);
         activity.setSupportActionBar(toolbar);
         ActionBar ab = activity.getSupportActionBar();
         if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            String title = this.getTitle();
            // Uses the title argument when one is present, otherwise the Note string.
            ab.setTitle(TextUtils.isEmpty(title) ? this.getString(R.string.Note) : title);
            this.setHasOptionsMenu(true);
         }

         // The toolbar's up arrow goes through the back dispatcher, the same as the system back.
         toolbar.setNavigationOnClickListener((v) -> {
            this.onBackClicked(v);
         });
      }

   }

   @Override
   public void showRetryDialogForSave() {
      AlertDialogBuilder builder = new AlertDialogBuilder(this.getContext());
      builder.setTitle(R.string.Something_went_wrong).setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue);
      builder.setNegativeButton(R.string.Dismiss, (DialogInterface.OnClickListener)null).setPositiveButton(R.string.Retry, (dialog, which) -> {
         this.onRetryAfterError(dialog, which);
      }).show();
   }

   static {
      TOOLBAR_BUTTON_IDS = new int[]{R.id.cw_btn_h1, R.id.cw_btn_h2, R.id.cw_btn_unordered_list, R.id.cw_btn_ordered_list, R.id.cw_btn_fg_color, R.id.cw_btn_bg_color, R.id.cw_btn_bold, R.id.cw_btn_italic, R.id.cw_btn_strike_through, R.id.cw_btn_underline, R.id.cw_btn_hr, R.id.cw_btn_left_align, R.id.cw_btn_center_align, R.id.cw_btn_right_align, R.id.cw_btn_full_align, R.id.cw_btn_indent, R.id.cw_btn_outdent, R.id.cw_btn_link};
      HEADING_AND_ALIGN_COMMANDS = Arrays.asList("h1", "h2", "justifyLeft", "justifyCenter", "justifyRight", "justifyFull");
   }

   /**
    * Choice list for the single-entry More popup: type 20 lists 201 and 202, type 10 lists 101 and
    * 102, and each item's value is also its id. getView writes the label and shows the check mark
    * on the current setting.
    */
   private class EditableByAdapter extends ArrayAdapter<Integer> {
      int editableType;

      EditableByAdapter(Context context, int editableType) {
         super(context, R.layout.menu_item_editable_by, android.R.id.text1);
         this.editableType = editableType;
         if (editableType == 20) {
            this.addAll(new Integer[]{201, 202});
         } else if (editableType == 10) {
            this.addAll(new Integer[]{101, 102});
         }

      }

      /**
       * Measures every row with no size limit and returns the tallest, reusing one row view while
       * the view type stays the same.
       */
      int maxItemHeight() {
         FrameLayout parent = new FrameLayout(this.getContext());
         int widthSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
         int heightSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
         View view = null;
         int height = 0;
         int lastType = 0;

         for(int i = 0; i < this.getCount(); ++i) {
            int type = super.getItemViewType(i);
            if (type != lastType) {
               view = null;
               lastType = type;
            }

            view = super.getView(i, view, parent);
            view.measure(widthSpec, heightSpec);
            int h = view.getMeasuredHeight();
            if (h > height) {
               height = h;
            }
         }

         return height;
      }

      /**
       * Walks the rows the same way as maxItemHeight and returns the widest.
       */
      int maxItemWidth() {
         FrameLayout parent = new FrameLayout(this.getContext());
         int widthSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
         int heightSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
         View view = null;
         int width = 0;
         int lastType = 0;

         for(int i = 0; i < this.getCount(); ++i) {
            int type = super.getItemViewType(i);
            if (type != lastType) {
               view = null;
               lastType = type;
            }

            view = super.getView(i, view, parent);
            view.measure(widthSpec, heightSpec);
            int w = view.getMeasuredWidth();
            if (w > width) {
               width = w;
            }
         }

         return width;
      }

      /**
       * Items are Integer codes, so each id equals its code, for example 202.
       */
      @Override
      public long getItemId(int position) {
         return (long)(Integer)this.getItem(position);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         long menuId = this.getItemId(position);
         View view = super.getView(position, convertView, parent);
         TextView tvMode = view.findViewById(android.R.id.text1);
         ImageView ivChecked = view.findViewById(android.R.id.icon1);
         // For editable-by, the check follows the page's editor type when a page exists, otherwise
         // the local editorType. Type 0 marks 201, type 10 marks 202, and any other type leaves
         // the icon as the layout set it.
         if (this.editableType == 20) {
            if (WebNoteEditorFragment.this.page != null) {
               if (WebNoteEditorFragment.this.page.getEditorType() == 0) {
                  ivChecked.setVisibility(menuId == 201L ? 0 : 8);
               } else if (WebNoteEditorFragment.this.page.getEditorType() == 10) {
                  ivChecked.setVisibility(menuId == 202L ? 0 : 8);
               }
            } else if (WebNoteEditorFragment.this.editorType == 0) {
               ivChecked.setVisibility(menuId == 201L ? 0 : 8);
            } else if (WebNoteEditorFragment.this.editorType == 10) {
               ivChecked.setVisibility(menuId == 202L ? 0 : 8);
            }

            if (menuId == 201L) {
               tvMode.setText(R.string.Editable_by_All);
            } else if (menuId == 202L) {
               tvMode.setText(R.string.Editable_by_Internal_Only);
            }
         } else if (this.editableType == 10) {
            // For auto-save, 101 is checked when auto-save is enabled and 102 when it is disabled,
            // using the page's setting or the local flag.
            boolean enabled;
            if (WebNoteEditorFragment.this.page != null) {
               enabled = WebNoteEditorFragment.this.page.isAutoSaveEnabled();
            } else {
               enabled = WebNoteEditorFragment.this.autoSaveEnabled;
            }

            if (menuId == 101L) {
               ivChecked.setVisibility(enabled ? 0 : 8);
               tvMode.setText(R.string.Enabled);
            } else if (menuId == 102L) {
               ivChecked.setVisibility(enabled ? 8 : 0);
               tvMode.setText(R.string.Disabled);
            }
         }

         return view;
      }
   }

   static class EditorWebViewClient extends WebViewClient {
      @Override
      public void onPageFinished(WebView view, String url) {
         // Reads editor.js from the app assets and runs it through a javascript: URL, then calls
         // mx_editor.init even if the read failed.
         StringBuilder buf = new StringBuilder();

         try (InputStream inputStream = view.getContext().getAssets().open("editor.js");
              BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
            String strItem;
            while((strItem = br.readLine()) != null) {
               buf.append(strItem).append("\n");
            }

            view.loadUrl("javascript:" + buf.toString());
         } catch (IOException e) {
            Log.e("o", "Error when loading editor.js.", e);
            e.printStackTrace();
         }

         view.loadUrl("javascript:mx_editor.init();");
         super.onPageFinished(view, url);
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
         Toast.makeText(view.getContext(), "Error: " + description, 0).show();
         super.onReceivedError(view, errorCode, description, failingUrl);
      }

      // Links inside the editor never navigate away.
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
         return true;
      }
   }

   class JsBridge {
      private Context context;

      JsBridge(Context context) {
         this.context = context;
      }

      /**
       * The first argument is the HTML just posted by the page, and the second is the stored HTML.
       * A null first argument, or neither having visible text, means clean. Otherwise the content
       * is dirty when the stored HTML, with marker and attribute removed, is empty or differs from
       * the posted HTML with the attribute removed. For example, posted "<body
       * contenteditable="true"><p>a</p>" and stored "<!--WEBDOCFORMOXTRA--><body><p>a</p>" compare
       * equal.
       */
      private boolean isDirtyContent(String oldHtml, String newHtml) {
         if (oldHtml != null) {
            String oldConvert = WebNoteEditorFragment.this.stripEditableAttr(oldHtml);
            String newConvert = WebNoteEditorFragment.this.stripMarker(newHtml);
            newConvert = WebNoteEditorFragment.this.stripEditableAttr(newConvert);
            if (!TextUtils.isEmpty(WebNoteEditorFragment.this.extractPlainText(oldHtml)) || !TextUtils.isEmpty(WebNoteEditorFragment.this.extractPlainText(newHtml))) {
               if (newConvert.isEmpty() || !oldConvert.equals(newConvert)) {
                  return true;
               }

               return false;
            }
         }

         return false;
      }

      /**
       * Stores the HTML and saves it to the page only when dirty; a clean result leaves html and
       * autoSavePending as they were. dirty is cleared after saveToPage even when its write
       * failed.
       */
      @JavascriptInterface
      public void autoSaveHtml(final String html) {
         Log.v("o", "autoSaveHtml() {}", html);
         if (!WebNoteEditorFragment.this.dirty) {
            WebNoteEditorFragment.this.dirty = this.isDirtyContent(html, WebNoteEditorFragment.this.getHtml());
         }

         Log.d("o", "autoSaveHtml() isDirty={}", WebNoteEditorFragment.this.dirty);
         if (WebNoteEditorFragment.this.dirty) {
            WebNoteEditorFragment.this.setHtml(html);
            WebNoteEditorFragment.this.saveToPage(WebNoteEditorFragment.this.getHtml());
            WebNoteEditorFragment.this.dirty = false;
         }

      }

      /**
       * Unlike autoSaveHtml, this always stores the HTML and then releases saveAndWait. It goes
       * further only after Done: dirty content is written and returned by saveNoteToFile, and
       * clean content finishes without a file.
       */
      @JavascriptInterface
      public void saveHtml(final String html) {
         if (!WebNoteEditorFragment.this.dirty) {
            WebNoteEditorFragment.this.dirty = this.isDirtyContent(html, WebNoteEditorFragment.this.getHtml());
         }

         Log.d("o", "set html: {}", html);
         WebNoteEditorFragment.this.setHtml(html);
         WebNoteEditorFragment.this.syncPending = false;
         if (WebNoteEditorFragment.this.finishPending) {
            if (WebNoteEditorFragment.this.dirty) {
               WebNoteEditorFragment.this.saveNoteToFile();
            } else {
               WebNoteEditorFragment.this.finishWithResult((Intent)null);
            }
         }

      }

      private void showImeOnUi(boolean show) {
         if (!WebNoteEditorFragment.this.finishing) {
            WebNoteEditorFragment.this.onKeyboardVisibility(show);
         }
      }

      @JavascriptInterface
      public void showIME(final boolean show) {
         // Skipped once the fragment is detached or has no host.
         Activity host = WebNoteEditorFragment.this.getHostActivity();
         if (!WebNoteEditorFragment.this.isDetached() && host != null) {
            host.runOnUiThread(() -> {
               this.showImeOnUi(show);
            });
         }
      }

      private void updateButtonOnUi(String states, int editorWidth) {
         WebNoteEditorFragment.this.updateToolbarState(states);
      }

      @JavascriptInterface
      public void updateButtonStatus(final String states, final int editorWidth) {
         // Makes the same detach check and UI-thread hop as showIME.
         Activity host = WebNoteEditorFragment.this.getHostActivity();
         if (!WebNoteEditorFragment.this.isDetached() && host != null) {
            host.runOnUiThread(() -> {
               this.updateButtonOnUi(states, editorWidth);
            });
         }

      }
   }
}
