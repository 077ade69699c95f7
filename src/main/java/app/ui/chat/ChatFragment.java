/*
 * Dialog fragment for a live meeting chat: a message list, a text box, a send button and an add
 * button that opens a file selector. onCreate builds the FileImportHelper and a MeetChatPresenter
 * and hands the presenter the binder_id argument. onViewCreated wires the views and creates the
 * adapter, then attaches the presenter, which fills the list through setListItems and later pushes
 * appendItems, replaceItems and removeItems. Typed text goes out through sendText, and picked
 * photos, URIs and videos go out as Attachments through sendImage. onDestroyView drops the
 * presenter's view, and onDestroy detaches the presenter and releases the helper.
 */
package app.ui.chat;

import app.action.FileImportHelper;
import app.meet.client.FeatureConfig;
import app.collab.MepCoreManager;
import meet.config.MeetFeatureConfig;
import app.files.PageElementsSource;
import app.image.ActivityLogUtil;
import app.image.DownloadHelper;
import app.image.ToastUtil;
import app.media3.ImageProcessor;
import app.model.EntityNode;
import app.model.File2;
import app.model.FileEntity;
import app.model.Folder;
import app.model.TreeEntity;
import app.mvp.MxDialogFragment;
import app.mvp.Presenter;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.meetsdk.ChatMessage;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import flow.Attachment;

import java.util.Iterator;
import java.util.List;

public class ChatFragment extends MxDialogFragment implements ChatView, View.OnClickListener,
        View.OnLongClickListener, FileImportHelper.FileImportCallback, FileImportHelper.SelectorVisibilityListener, LiveChatAdapter.ChatItemListener {

    public interface Host {
    }

    /**
     * Log tag used by onPhotosPicked and onVideoPicked.
     */
    static final String TAG3 = "d";

    /**
     * Visible only while the add button is selected; updateChatButtons shows and hides it.
     */
    private LinearLayout buttonLayout;
    private Button addButton;
    private EditText commentInput;
    private Button sendButton;
    private ImageView backgroundView;
    /**
     * Package-private so ChatCallback can reach it; null before onCreate and after onDestroy, and
     * callers check for that.
     */
    ChatPresenter presenter;

    private LiveChatAdapter adapter;
    private Host host;
    /**
     * Created in onCreate with this fragment as every callback, released and nulled in onDestroy.
     */
    protected FileImportHelper chatHelper;

    // create context menu
    private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            ChatFragment.super.onCreateContextMenu(menu, v, menuInfo);
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // Copy is offered only for a non-null item whose roster type is 1 while the rename
            // flag is off; the keyboard is hidden as the menu opens.
            FileEntity file = (FileEntity) getListView().getItemAtPosition(info.position);

            if (file != null && file.getRosterType() == 1 && !FeatureConfig.isRenameFlag()) {
                menu.add(Menu.NONE, 1, Menu.NONE, R.string.Copy);
                UIDeviceHelper.hideKeyboardFromView(getActivity(), commentInput);
            }
        }
    };

    public void setHost(Host host) {
        this.host = host;
    }

    /**
     * Only the IME send action sends. The event is null for soft-keyboard actions, and hardware
     * keys send only on ACTION_UP, so one press sends once rather than on both down and up; false
     * is returned either way, so the action is not reported as consumed.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
                sendComment(sendButton);
                return false;
            }
        }
        return false;
    }

    /**
     * The selection is flipped before updateChatButtons runs, because that method decides what to
     * show from isSelected.
     */
    private void toggleAddPanel() {
        toggleAddSelected();
        updateChatButtons();
    }

    public void toggleAddSelected() {
        if (addButton != null) {
            addButton.setSelected(!addButton.isSelected());
        }
    }

    /**
     * Does nothing before onViewCreated has found the views. The keyboard is hidden in both
     * branches; selecting shows the panel and opens the file selector, deselecting hides the panel
     * and dismisses the selector.
     */
    private void updateChatButtons() {
        if (buttonLayout == null || addButton == null) return;

        UIDeviceHelper.hideKeyboardFromView(commentInput.getContext(), commentInput);

        if (addButton.isSelected()) {
            commentInput.requestFocus();
            buttonLayout.setVisibility(View.VISIBLE);
            syncChatState();
        } else {
            buttonLayout.setVisibility(View.GONE);
            if (chatHelper != null) {
                chatHelper.dismissSelector();
            }
        }
    }

    private void syncChatState() {
        if (chatHelper != null) {
            chatHelper.showFileSelector(getChildFragmentManager());
        }
    }

    private void sendComment(View v) {
        AndroidUtils.hideSoftKeyboard2(v.getContext(), v);
        CharSequence text = commentInput.getText();
        // Empty input is ignored; otherwise the box is cleared after the text is handed to the
        // presenter.
        if (text != null && text.length() != 0) {
            if (presenter != null) {
                presenter.sendText(text.toString());
            }
            commentInput.setText("");
        }
    }

    /**
     * Returns an empty string when there is no arguments bundle; a bundle without the key makes
     * getString return null instead.
     */
    private String getBinderId() {
        String binderId = "";
        if (getArguments() != null) {
            binderId = getArguments().getString("binder_id");
        }
        return binderId;
    }

    private void startFileShare(final File2 file, int requestCode) {
        // The presenter is cast to PageElementsSource, which MeetChatPresenter implements; the
        // ChatCallback routes the download result back to the presenter along with this file.
        DownloadHelper.downloadItem(getActivity(), (PageElementsSource) presenter, file, new ChatCallback(this, file));
    }

    /**
     * Each message is cast to FileEntity before adding; unlike replaceItems and setListItems, no
     * explicit notifyDataSetChanged follows.
     */
    @Override
    public void appendItems(List<ChatMessage> items) {
        if (adapter != null && items != null) {
            Iterator<ChatMessage> iterator = items.iterator();
            while (iterator.hasNext()) {
                FileEntity item = (FileEntity) iterator.next();
                adapter.add(item);
            }
        }
    }

    @Override
    public void replaceItems(List<ChatMessage> items) {
        // The adapter contents are replaced by the list passed in, then redrawn.
        if (adapter != null) {
            adapter.clear();
            // A null list leaves the adapter empty.
            if (items != null) {
                for (ChatMessage message : items) {
                    adapter.add((FileEntity) message);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void removeItems(List<ChatMessage> items) {
        if (adapter != null && items != null) {
            Iterator<ChatMessage> iterator = items.iterator();
            while (iterator.hasNext()) {
                FileEntity item = (FileEntity) iterator.next();
                adapter.remove(item);
            }
        }
    }

    /**
     * All results go to the import helper, which reports picks back through this fragment's
     * FileImportCallback methods.
     */
    @Override
    public void onActivityResult(int i, int i1, Intent intent) {
        if (chatHelper != null) {
            chatHelper.onActivityResult(i, i1, intent);
        }
    }

    /**
     * Clicks from any other view are ignored.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_addbutton) {
            toggleAddPanel();
        } else {
            if (id == R.id.btn_send) {
                sendComment(view);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Every long click is reported as handled.
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A failed lookup, for example a null list view before the layout exists, is caught and
        // leaves file null, so the method returns false.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        FileEntity file = null;
        try {
            file = (FileEntity) getListView().getItemAtPosition(info.position);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (file == null) {
            return false;
        }

        // The Copy item was added with order Menu.NONE, so this order test selects it; the item's
        // text goes to the clipboard and a toast confirms it.
        if (item.getOrder() == Menu.NONE) {
            ToastUtil.copyText(getContext(), file.getText());
            UIDeviceHelper.showShortToast(getContext(), R.string.Copied_Successfully);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper and presenter both get the binder id here, before any view exists; setData
        // must run now because attachView in onViewCreated relies on the objects it builds.
        chatHelper = new FileImportHelper(this, permissionHelper, this, this, "MEET_CHAT", getBinderId());
        presenter = new MeetChatPresenter();
        presenter.setData(getBinderId());
    }

    /** The chat list of the layout (android.R.id.list). */
    private ListView getListView() {
        // Null until onCreateView has set rootView.
        return rootView == null ? null : (ListView) rootView.findViewById(android.R.id.list);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_live_chat, container, false);
        return rootView;
    }

    @Override
    public void refreshAdapter(boolean isHost) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        // The presenter is detached and nulled before super so that later callbacks skip it;
        // detaching unregisters it from the event bus and disconnects its services.
        AndroidUtils.hideSoftKeyboard2(getActivity(), getView());
        if (presenter != null) {
            presenter.detachView();
            presenter = null;
        }

        if (chatHelper != null) {
            chatHelper.release();
            chatHelper = null;
        }
        super.onDestroy();
    }

    @Override
    public void onFilesReady(Folder folder, List<String> paths) {
    }

    @Override
    public void onPhotosPicked(List<ImageProcessor.ImageInfo> infos) {
        Log.i(TAG3, "createImageFiles");
        // Each picked image becomes its own Attachment and is sent separately; with no presenter
        // they are dropped.
        for (int i = 0; i < infos.size(); i++) {
            ImageProcessor.ImageInfo info = infos.get(i);
            final Attachment attachment = Attachment.fromUri(getActivity(), info.uri);
            if (presenter != null) {
                presenter.sendImage(attachment);
            }
        }
    }

    @Override
    public void onLocationPicked(ImageProcessor.ImageInfo info, String path) {
    }

    @Override
    public void onPathsPicked(Folder folder, List<String> paths, boolean isOrganized) {
    }

    @Override
    public void onUrisPicked(Folder folder, List<Uri> uris, boolean isOrganized) {
        // Handled like picked photos: every URI is sent as a separate attachment, and folder and
        // isOrganized are not used.
        for (int i = 0; i < uris.size(); i++) {
            Uri uri = uris.get(i);
            final Attachment attachment = Attachment.fromUri(getActivity(), uri);
            if (presenter != null) {
                presenter.sendImage(attachment);
            }
        }
    }

    @Override
    public void onVideoPicked(ImageProcessor.VideoInfo info) {
        Log.i(TAG3, "createVideoFile");
        // Videos are sent through the same sendImage path as images.
        final Attachment attachment = Attachment.fromUri(getActivity(), info.uri);
        if (presenter != null) {
            presenter.sendImage(attachment);
        }
    }

    @Override
    public void onWebUrlPicked(String url, String favicon) {
    }

    @Override
    public void onAddButtonVisibility(String binderId, boolean visibility) {
    }

    @Override
    public void onBinderPagesReady(EntityNode binder, TreeEntity rootNode) {
    }

    @Override
    public void onPageSelected2(int errorCode, String errorMsg) {
    }

    @Override
    public void onFileSelected(String url, String sharedWithBinderId, File2 file) {
        // The second argument is passed to downloadUri unchanged; MeetChatPresenter.shareLink
        // supplies the resource's display name in that position.
        DownloadHelper.downloadUri(getActivity(), Uri.parse(url.toString()), sharedWithBinderId);
        ActivityLogUtil.logFileDownloaded(file);
    }

    @Override
    public void onDownload(File2 file) {
        // A null file or a detached fragment ends the request before any permission prompt.
        if (file == null) {
            return;
        }

        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        int req = 20160;
        // The permission helper is asked with code 20160, and the file share starts from inside
        // its callback.
        permissionHelper.requestByCode(activity, req, requestCode -> startFileShare(file, requestCode));
    }

    @Override
    public void onWebNoteCreated(String id, String subject) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list view comes from rootView, so this requires onCreateView to have run.
        getListView().setDivider(null);

        // The adapter must exist before attachView below, because attachView calls setListItems,
        // which uses the adapter without a null check.
        adapter = new LiveChatAdapter(getContext(), this);
        getListView().setAdapter(adapter);
        getListView().setOnCreateContextMenuListener(contextMenuListener);

        buttonLayout = view.findViewById(R.id.layout_chat_buttons);
        addButton = view.findViewById(R.id.iv_addbutton);
        boolean chatEnabled = MepCoreManager.getInstance().getUserManager().getGroup().isChatEnabled();
        boolean canAddFile = MeetFeatureConfig.canAddFile();
        // The add button is shown only when the group has chat enabled and the meet config allows
        // adding files.
        addButton.setVisibility(chatEnabled && canAddFile ? View.VISIBLE : View.GONE);
        addButton.setOnClickListener(this);

        sendButton = view.findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this);

        commentInput = view.findViewById(R.id.et_comments);
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Send is enabled only for input that is not blank after trimming and only when
                // the presenter allows sending; for example, "  " trims to length 0 and disables
                // it.
                boolean enabled = s != null && s.toString().trim().length() > 0;
                if (sendButton != null) {
                    sendButton.setEnabled(enabled && presenter.canSend());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        commentInput.setOnEditorActionListener((v, actionId, event) -> ChatFragment.this.onEditorAction(v, actionId, event));

        // Relies on chatHelper having been built in onCreate.
        chatHelper.attachSelector(getChildFragmentManager());

        if (presenter != null) {
            presenter.attachView(this);
        }

        backgroundView = view.findViewById(R.id.iv_chat_background);
        // setForceDarkAllowed exists from API 29 (Q); in a dark theme the background opts out of
        // forced dark and is tinted grey instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (getContext() != null && AndroidUtils.isDarkTheme(getContext())) {
                backgroundView.setForceDarkAllowed(false);
                backgroundView.setColorFilter(getResources().getColor(R.color.mxGrey60));
            }
        }

        // Runs last, once the presenter is attached and all three controls are found.
        updateEnabledState();
    }

    /**
     * The selector reports its own visibility changes, and these keep the add button's selection
     * in step without toggling the panel.
     */
    @Override
    public void onSelectorHidden() {
        addButton.setSelected(false);
    }

    @Override
    public void onSelectorShown() {
        addButton.setSelected(true);
    }

    /**
     * Applies the presenter's send permission to the input, the send button and the add button;
     * send also needs non-empty text. It needs a non-null presenter and a created view.
     */
    public void updateEnabledState() {
        boolean enabled = presenter.canSend();

        commentInput.setEnabled(enabled);
        sendButton.setEnabled(enabled && !TextUtils.isEmpty(commentInput.getText()));
        addButton.setEnabled(enabled);
    }

    /**
     * Only closes: if the panel is open while sending is not allowed, toggling deselects the
     * button, hides the panel and dismisses the selector.
     */
    public void closeAddPanelIfDisabled() {
        boolean enabled = presenter.canSend();
        if (addButton.isSelected() && !enabled) {
            toggleAddPanel();
        }
    }

    @Override
    public void onPagesFromBinder(String binderId, List<File2> files) {
    }

    @Override
    public void onDismissRequested() {
    }

    @Override
    public void onDestroyView() {
        // destroy clears only the presenter's view reference, so event-bus callbacks stop reaching
        // the views being torn down; the presenter itself stays until onDestroy.
        Presenter delegate = presenter;
        if (delegate != null) {
            delegate.destroy();
        }
        super.onDestroyView();
    }

    @Override
    public void setListItems(List<ChatMessage> items) {
        // A null or empty list leaves the current rows untouched.
        if (items == null || items.isEmpty()) return;

        // Per-add notifications are turned off so the whole batch is drawn with the single
        // notifyDataSetChanged at the end.
        adapter.setNotifyOnChange(false);

        Iterator<ChatMessage> iterator = items.iterator();
        while (iterator.hasNext()) {
            FileEntity item = (FileEntity) iterator.next();
            adapter.add(item);
        }

        adapter.notifyDataSetChanged();
    }
}
