/*
 * Shows the add-file actions in a horizontal list, either embedded or as a bottom dialog. The
 * "REQUEST_FROM" argument decides which entries are built and which add-button visibility is
 * reported to ItemActionListener. The presenter is created in onCreate or earlier by
 * preloadEntries, and it delivers SortKey lists to setListItems. That method wraps the keys, puts
 * the chat-controller entries in front and the meet or chat entries at the end, and hands the
 * result to the adapter, which re-sorts it by id. The adapter exists only after onViewCreated, so
 * results that arrive earlier are only logged. Clicks go through EntryClickListener, which
 * refreshes the folder in the arguments, may post an event, and forwards the click to the
 * listener.
 */
package app.addfile;

import app.chat.ChatController;
import app.core.KeyedCache;
import app.meet.MeetControls;
import app.feed.model.SortKey;
import app.model.Board;
import app.model.Folder;
import app.branding.BrandingManager;
import app.events2.Payload;
import parcel.ParcelUtils;
import app.chat.ChatFeed;
import org.greenrobot.eventbus.EventBus;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Space;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileImportFragment extends DialogFragment implements FileImportView, FileImportPresenter.EntriesListener {
    private static final String TAG = "FileImportFragment";
    private RecyclerView recyclerView;
    private Space spaceTop;
    private ItemActionListener listener;
    private FileImportAdapter adapter;
    /**
     * Set by setBinderFolder. It is copied into the arguments on every click and attached as a
     * view tag for action 24.
     */
    private Folder binderFolder = null;
    /**
     * Created in onCreateView. Once it is set, getContext returns it, so the adapter, the layout
     * manager and the popup menus use the branding theme.
     */
    private ContextThemeWrapper themeContext;
    private ChatController chatController = null;
    private MeetControls meetController = null;
    /**
     * Application context kept by preloadEntries. It is used to resolve labels while getContext is
     * still null because the fragment is not attached.
     */
    private Context preloadContext = null;

    /**
     * Makes at most one visibility call per run, and none when the listener is null. A lone entry
     * with id 500 hides the button under the key of the matching origin. Otherwise a FILES request
     * hides the button when AddFileHelper.shouldHideFolder says so, an actions request shows it
     * under "actions", and any other request shows it with a null key.
     */
    private void checkShowAddButton(List<AddFileEntry> entries) {
        Log.d(TAG, "checkShowAddButton: addFileEntries={}", entries);
        if (entries != null && entries.size() == 1) {
            AddFileEntry entry = entries.get(0);
            // For example, a CHAT request whose list is exactly one entry with id 500 hides the
            // chat button. A single entry with any other id falls through to the checks below.
            if (entry.getId() == 500 && listener != null) {
                if (isChatRequest()) {
                    Log.d(TAG, "checkShowAddButton: hide add file button on chat");
                    listener.setAddFileButtonVisible("CHAT", false);
                    return;
                } else if (isFlowRequest()) {
                    Log.d(TAG, "checkShowAddButton: hide add file button on action details");
                    listener.setAddFileButtonVisible("FLOW", false);
                    return;
                } else if (isFenvaRia()) {
                    Log.d(TAG, "checkShowAddButton: hide add file button on action details");
                    listener.setAddFileButtonVisible("MEET", false);
                    return;
                } else if (AddFileHelper.isNewItemAction(getRequestFrom())) {
                    Log.d(TAG, "checkShowAddButton: hide add file button on new action");
                    listener.setAddFileButtonVisible(getRequestFrom(), false);
                    return;
                }
            }

        }
        if (isFilesRequest() && AddFileHelper.shouldHideFolder(entries) && listener != null) {
            listener.setAddFileButtonVisible("FILES", false);
            return;
        }
        if (isActionsRequest() && listener != null) {
            listener.setAddFileButtonVisible("actions", true);
            return;
        }
        if (listener != null) {
            listener.setAddFileButtonVisible(null, true);
        }
    }

    private FileImportPresenter presenter;

    private void createPresenter(Context context) {
        if (presenter == null) {
            // Reads the arguments without a null check, so arguments must already be set.
            // newInstance always sets them.
            String from = getArguments().getString("REQUEST_FROM");
            // Built only once. A second call, for example onCreate after preloadEntries, keeps the
            // existing presenter and only logs.
            presenter = new FileImportPresenterImpl(context, getCurrentBinderId(), from);
            presenter.setData(from);
        } else {
            Log.d(TAG, "createPresenter: already created!");
        }
    }

    private String getCurrentBinderId() {
        Bundle args = getArguments();
        if (args == null) {
            return null;
        }

        return args.getString("current_binder_id");
    }

    /**
     * A MEET request takes entries from the meet session controller. Any other request takes them
     * from the chat controller of the current binder. Both controllers are looked up in
     * KeyedCache, and the list is empty when no controller or no entries are found.
     */
    private List<AddFileEntry> buildMeetOrChatEntries() {
        List<AddFileEntry> entries = new ArrayList<>();
        List<ChatFeed.ChatEntry> chatEntries = null;

        if (isFenvaRia()) {
            meetController = (MeetControls) KeyedCache.getInstance().get(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
            if (meetController != null) {
                chatEntries = meetController.getOverlay().getMeetEntries();
            }
        } else if (!TextUtils.isEmpty(getCurrentBinderId())) {
            chatController = (ChatController) KeyedCache.getInstance().get(getCurrentBinderId(), "ChatController");
            if (chatController != null && chatController.getPresenter() != null && chatController.getPresenter().getChatEntries() != null) {
                chatEntries = chatController.getPresenter().getChatEntries();
            }
        }

        if (chatEntries != null) {
            for (ChatFeed.ChatEntry chatEntry : chatEntries) {
                if (chatEntry != null) {
                    // Falls back to the preload context when the fragment is not attached yet.
                    Context ctx = getContext() != null ? getContext() : preloadContext;
                    entries.add(new AddFileEntry(ctx.getString(chatEntry.getLabelRes()), chatEntry.getIconRes(), chatEntry.getClickListener()));
                }
            }
        }
        return entries;
    }

    /**
     * Returns an empty list for an actions request, when there is no binder id, or when the binder
     * is ACD or board-type. Otherwise each chat-controller item becomes an entry with id 24, which
     * the adapter then sorts to the front.
     */
    private List<AddFileEntry> buildAcdEntries() {
        List<AddFileEntry> entries = new ArrayList<>();
        List<ChatFeed.ChatEntry> chatEntries = null;

        if (!TextUtils.isEmpty(getCurrentBinderId()) && !this.isActionsRequest()) {
            Board binder = new Board(getCurrentBinderId());
            if (binder.isAcd() || binder.isBoardType()) {
                Log.i(TAG, "acd binder don't show");
                return entries;
            }

            chatController = (ChatController) KeyedCache.getInstance().get(getCurrentBinderId(), "ChatController");
            if (chatController != null && chatController.getItems() != null) {
                chatEntries = chatController.getItems();
            }
        }
        if (chatEntries != null) {
            for (ChatFeed.ChatEntry chatEntry : chatEntries) {
                if (chatEntry != null) {
                    // Wraps the chat entry's own listener so that clicks still pass through
                    // EntryClickListener with action 24.
                    entries.add(new AddFileEntry(24, chatEntry.getName(), 0, chatEntry.getLogoPath(),
                            new EntryClickListener(chatEntry.getClickListener(), 24)));
                }
            }
        }
        return entries;
    }

    private String getRequestFrom() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getString("REQUEST_FROM");
    }

    /**
     * This and the other request checks below return false when there are no arguments. They
     * compare "REQUEST_FROM" with equals on the constant, so a missing value just gives false.
     */
    private boolean isFlowRequest() {
        if (getArguments() == null) {
            return false;
        }
        return "FLOW".equals(getArguments().getString("REQUEST_FROM"));
    }

    private boolean isActionsRequest() {
        if (getArguments() == null) {
            return false;
        }
        return "actions".equals(getArguments().getString("REQUEST_FROM"));
    }

    private boolean isChatRequest() {
        if (getArguments() == null) {
            return false;
        }
        return "CHAT".equals(getArguments().getString("REQUEST_FROM"));
    }

    private boolean isFilesRequest() {
        if (getArguments() == null) {
            return false;
        }
        return "FILES".equals(getArguments().getString("REQUEST_FROM"));
    }

    private boolean isFenvaRia() {
        if (getArguments() == null) {
            return false;
        }
        return "MEET".equals(getArguments().getString("REQUEST_FROM"));
    }

    private boolean isShownAsDialog() {
        // False when there are no arguments or the flag is absent.
        return getArguments() != null && getArguments().getBoolean("show_as_dialog");
    }

    private void dismissFromView(View v) {
        dismiss();
    }

    public interface ItemActionListener {
        void onAddItemClick(View.OnClickListener clickListener, int which, View v, Bundle args);

        void setAddFileButtonVisible(String from, boolean visible);
    }

    /**
     * The listener is kept only in a field and not in the arguments, which is why every use of it
     * checks for null. A Bundle passed in by the caller is reused and written to.
     */
    public static FileImportFragment newInstance(ItemActionListener listener, String binderId,
                                                 boolean show_as_dialog, Bundle args) {
        FileImportFragment f = new FileImportFragment();
        f.setListener(listener);
        if (args == null) {
            args = new Bundle();
        }

        args.putBoolean("show_as_dialog", show_as_dialog);
        // With an empty binder id the key is left out, so getCurrentBinderId returns null.
        if (!TextUtils.isEmpty(binderId)) {
            args.putString("current_binder_id", binderId);
        }
        f.setArguments(args);
        return f;
    }

    /**
     * Called only in dialog mode from onCreateView. requireDialog works there because
     * DialogFragment builds its dialog before onCreateView.
     */
    private void setBottomGravity() {
        Window window = requireDialog().getWindow();
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams params = window.getAttributes();
        window.setAttributes(params);
    }

    /**
     * Keeps the order of the keys. The click action of each entry is the key's range code.
     */
    private List<AddFileEntry> wrapEntries(List<SortKey> keys) {
        List<AddFileEntry> result = new ArrayList<>(keys.size());

        for (SortKey key : keys) {
            result.add(AddFileHelper.createEntry(key, new EntryClickListener(key.getRangeCode())));
        }

        return result;
    }

    /**
     * Can run before the fragment is attached. Results then reach setListItems through
     * onEntriesLoaded, but with no adapter yet they are only logged.
     */
    public void preloadEntries(Context context) {
        Log.d(TAG, "preloadEntries: ");
        preloadContext = context.getApplicationContext();
        createPresenter(context);
        presenter.attachView((FileImportPresenter.EntriesListener) this);
    }

    public void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void showToast(String s) {
        // Errors are only logged and never shown.
        Log.e(TAG, "showError={}", s);
    }

    @Override
    public void ensureFloatView() {
    }

    @Override
    public void hideFloatingView() {
    }

    public void setBinderFolder(Folder binderFolder) {
        this.binderFolder = binderFolder;
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onEntriesLoaded(List<SortKey> entries) {
        Log.d(TAG, "onEntriesPreloaded: ");
        setListItems(entries);
    }

    @Override
    public Context getContext() {
        // Returns the themed wrapper once onCreateView has built it. Before that it returns the
        // plain host context, which is null while the fragment is detached.
        return themeContext != null ? themeContext : super.getContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title Holo light dialog style is used only in dialog mode.
        if (isShownAsDialog()) {
            setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
        }
        // Creates the presenter here unless preloadEntries already did.
        createPresenter(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int themeRes = BrandingManager.getInstance().getThemeRes(requireContext());
        themeContext = new ContextThemeWrapper(requireContext(), themeRes);
        // Cloning the inflater into the themed context makes the layout pick up the branding
        // theme.
        View view = inflater.cloneInContext(themeContext).inflate(R.layout.fragment_file_import, container, false);
        if (isShownAsDialog()) {
            setBottomGravity();
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // The presenter is cleared so that a later createPresenter builds a new one. onDestroyView
        // runs before this, so destroy is called before detachView.
        if (presenter != null) {
            presenter.detachView();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.destroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Instance state is intentionally not saved.
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isShownAsDialog()) {
            Dialog dialog = requireDialog();
            Window window = dialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            // Dims the background to 60%, spans the full width with content height, and uses a
            // transparent window background and the dialog animation.
            wlp.dimAmount = 0.6f;
            wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
            wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(wlp);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setWindowAnimations(R.style.DialogAnimation);
        }
        // Every start shows the list from its first item.
        scrollToTop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.add_file_recyclerView);
        // The top spacer is only shown in dialog mode, where tapping it dismisses the sheet.
        if (isShownAsDialog()) {
            spaceTop = (Space) view.findViewById(R.id.space_top);
            spaceTop.setVisibility(View.VISIBLE);
            spaceTop.setOnClickListener(v -> dismissFromView(v));
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(themeContext);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new FileImportAdapter(themeContext);
        recyclerView.setAdapter(adapter);

        if (presenter != null) {
            // Attaches the fragment as the view only now that the adapter exists, so entries the
            // presenter pushes from here on can be shown.
            presenter.bindView(this);
        }
    }

    @Override
    public void setListItems(List<SortKey> entries) {
        Log.d(TAG, "setListItems: ");
        // Sorts the caller's list in place. For example, keys wrapped as [A, B], an ACD entry C
        // and a meet entry D give [C, A, B, D]. The adapter's sort then moves ids 24, 180 and 40
        // to the front and keeps the rest in this order.
        Collections.sort(entries, AddFileHelper.IMPORT_ORDER);
        List<AddFileEntry> addFileEntries = wrapEntries(entries);

        addFileEntries.addAll(0, buildAcdEntries());

        addFileEntries.addAll(buildMeetOrChatEntries());

        // For any other origin the button's visibility is left as it is.
        if (isFilesRequest() || isChatRequest() || isActionsRequest() || isFlowRequest() || isFenvaRia() || AddFileHelper.isNewItemAction(getRequestFrom()))
            checkShowAddButton(addFileEntries);

        if (adapter != null) {
            // A new array is passed on every call, then sorted and fully redrawn.
            adapter.setItems(addFileEntries.toArray(new AddFileEntry[0]));
            adapter.sortItems();
            adapter.notifyDataSetChanged();
            scrollToTop();
        } else {
            Log.d(TAG, "setListItems: in preloading mode.");
        }
    }

    /**
     * actionType chooses what a click does. delegate is the chat entry's listener, or null for
     * entries built from SortKey, and it is passed through unchanged to onAddItemClick.
     */
    private class EntryClickListener implements View.OnClickListener {
        private final int actionType;
        private final View.OnClickListener delegate;

        EntryClickListener(int actionType) {
            this(null, actionType);
        }

        EntryClickListener(View.OnClickListener delegate, int actionType) {
            this.delegate = delegate;
            this.actionType = actionType;
        }

        private boolean onGalleryMenuItem(View view, MenuItem item) {
            // Posts the same 120 event as a direct click before forwarding. A menu item that is
            // neither photo nor video forwards request id 0. Returning false leaves the menu click
            // unconsumed.
            Payload payload = new Payload(120);
            payload.setExtras(getArguments());
            EventBus.getDefault().post(payload);

            if (listener != null) {
                int requestId = 0;
                if (item.getItemId() == R.id.photo) {
                    requestId = 300;
                } else if (item.getItemId() == R.id.video) {
                    requestId = 310;
                }

                listener.onAddItemClick(delegate, requestId, view, getArguments());
            }

            return false;
        }

        private boolean onCameraMenuItem(View view, MenuItem item) {
            // Same flow as the gallery menu: take_photo maps to 320, take_video to 330, and any
            // other item to 0.
            Payload payload = new Payload(120);
            payload.setExtras(getArguments());
            EventBus.getDefault().post(payload);

            if (listener != null) {
                int requestId = 0;
                if (item.getItemId() == R.id.take_photo) {
                    requestId = 320;
                } else if (item.getItemId() == R.id.take_video) {
                    requestId = 330;
                }

                listener.onAddItemClick(delegate, requestId, view, getArguments());
            }

            return false;
        }

        @Override
        public void onClick(View view) {
            // This is the fragment's own arguments Bundle, so changes here carry over to later
            // clicks. Removing the old folder first stops a previous folder from staying when
            // binderFolder is null.
            Bundle bundle = getArguments();
            if (bundle.containsKey("BinderFolderVO")) {
                bundle.remove("BinderFolderVO");
            }

            if (binderFolder != null) {
                BinderFolderVO folderVO = new BinderFolderVO();
                folderVO.copyFrom(binderFolder);
                bundle.putParcelable("BinderFolderVO", ParcelUtils.wrap(folderVO));
            }

            // Action 20 opens the gallery menu, action 30 opens the camera menu, and every other
            // action is forwarded directly.
            if (actionType == 20) {
                PopupMenu popup = new PopupMenu(requireContext(), view);
                popup.setOnMenuItemClickListener(item -> onGalleryMenuItem(view, item));
                popup.inflate(R.menu.menu_addview_gallery);
                popup.show();
            } else if (actionType == 30) {
                PopupMenu popup = new PopupMenu(requireContext(), view);
                popup.setOnMenuItemClickListener(item -> onCameraMenuItem(view, item));
                popup.inflate(R.menu.menu_addview_camera);
                MenuItem takeVideoMenu = popup.getMenu().findItem(R.id.take_video);
                // Taking a video is disabled while a live meet is in progress.
                if (LiveMeetManager.isMeetInProgress())
                    takeVideoMenu.setEnabled(false);
                popup.show();
            } else {
                // Every direct action posts the 120 event except 500. Action 500 instead stores
                // the presenter's encoded entries under "available-entries".
                if (actionType != 500) {
                    Payload payload = new Payload(120);
                    payload.setExtras(bundle);
                    EventBus.getDefault().post(payload);
                }
                else {
                    bundle.putString("available-entries", RepositoriesFragment.encodeEntries(
                            presenter.getEntries()));
                }

                // Action 24 carries the current folder on the clicked view's tag.
                if (actionType == 24) {
                    view.setTag(R.id.tag_key_1, binderFolder);
                }

                if (listener != null) {
                    listener.onAddItemClick(delegate, actionType, view, bundle);
                }

            }

        }
    }
}
