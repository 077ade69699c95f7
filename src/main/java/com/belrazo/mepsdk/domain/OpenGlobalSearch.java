package com.belrazo.mepsdk.domain;

import app.mvp.MxActivity;

import parcel.ParcelUtils;

import app.common.MeetUtil;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.mepsdk.R;

import kotlin.Unit;

import app.model.UserBinder;
import app.model.Board;
import app.model.File2;
import app.model.SignatureFile;

import app.binder.SessionManager;

import chat.session.CallbackTask;

import app.image.WindowSizeClassHelper;

import androidx.window.core.layout.WindowSizeClass;

import app.core.KeyedCache;

import app.meet.client.MEPClientInternal;

import app.chat.Chat;
import app.chat.ChatController;
import app.chat.GlobalSearchController;
import app.chat.Todo;

import app.item.TodoItem;

import app.item.ChatItem;
import app.item.Message2;

import app.events2.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.belrazo.binder.ui.meet.EventBusHelper;
import app.events2.Payload;

public class OpenGlobalSearch extends CallbackTask<UserBinder, MeetCallback<Void>> {

    private Context context;

    public OpenGlobalSearch(Context context, MeetCallback<Void> callback) {
        super(callback);
        this.context = context;
    }

    @Override
    public void run(UserBinder entity) {
        // A non-null entity contributes only its board id, copied into a fresh Board. Success is
        // reported as soon as startActivity returns, not when the search ends.
        Intent intent;
        if (entity != null) {
            Board board = new Board();
            board.setBoardId(entity.getBoardId());
            intent = GlobalSearchActivity.newIntentWithEntity(context, board);
        } else {
            intent = GlobalSearchActivity.newIntent(context);
        }
        context.startActivity(intent);
        if (callback != null) callback.onSuccess(null);
    }

    public static class GlobalSearchActivity extends MxActivity {
        private GlobalSearchController searchPresenter;
        private File2 pendingItem;
        private TodoItem pendingChat;
        /**
         * The board id of this result's chat is the key used to look up the ChatController.
         */
        private Message2 selectedResult;
        /**
         * Static, so it is shared by every instance. newIntent clears it and newIntentWithEntity
         * sets it. Each screen takes its own mode from the "entity" extra of its intent instead.
         */
        private static Board pendingEntity;
        /**
         * Rebuilt from this screen's own "entity" extra. When it is non-null, result selection
         * takes the post-and-finish path, and onSaveInstanceState writes it back.
         */
        private Board screenEntity;

        private static void onEmptyLongCallback(Long result) {
        }

        private void setPendingChat(View view, TodoItem pendingChat) {
            this.pendingChat = pendingChat;
        }

        /**
         * Opens the binder through MeetUtil, then starts the window-size watch that can close this
         * screen.
         */
        private void openBinder(View view, UserBinder binder) {
            MeetUtil.openMeetFromCalendar(this, binder);
            presentPicker();
        }

        private void openItem(View view, ChatItem item) {
            // Opens the chat by item id with a zero second argument, followed by the same
            // window-size watch as openBinder.
            MEPClientInternal.openChat(item.getId(), 0L, null, null);
            presentPicker();
        }

        /**
         * The online flag is not consulted; the result's chat is opened at the result's feed.
         */
        private Unit openChatResult(Message2 result, Boolean online) {
            OpenChat.ChatActivity.startChatActivity(this, OpenChat.ChatActivity.createIntent(this, ((Chat) result.getChat()).getUserBinder(), result.getFeed(), null));
            presentPicker();
            return null;
        }

        private void onResultSelected(View sheetView, Message2 result) {
            pendingItem = null;
            pendingChat = null;
            selectedResult = result;
            // With screenEntity set, the feed goes out as a type 256 Payload and the screen
            // finishes. Otherwise the chat opens once SessionManager reports the online state.
            if (screenEntity != null) {
                EventBus.getDefault().post(new Payload(result.getFeed(), 256));
                finish();
            } else {
                SessionManager.getInstance().observeOnline((r) -> openChatResult(result, r));
            }
        }

        private void setPendingItem(View view, File2 item) {
            pendingItem = item;
        }

        private void onDismissRequested(View view, WindowSizeClass size) {
            // Only widths at or above the 840 breakpoint finish the screen; narrower windows leave
            // it running.
            if (size.isWidthAtLeastBreakpoint(840)) {
                finish();
            }
        }

        // Opens the pending file or todo in the chat of the selected result, once its controller exists.
        private boolean applyPendingSelection() {
            // Returns true only when something was opened. While no controller is found, the
            // pending fields stay set, so a later payload can try again.
            if (selectedResult == null) {
                return false;
            }

            ChatController chatController = (ChatController)
                    KeyedCache.getInstance().get(((Chat) selectedResult.getChat()).getUserBinder().getBoardId(), "ChatController");
            // The lookup uses the board id and the key "ChatController". It yields null while
            // nothing is cached for that board, and then nothing is opened.
            if (chatController != null) {
                if (pendingItem != null) {
                    // Files are addressed by their sequence number as a string, so sequence 12
                    // becomes "12". SignatureFile instances go to the signature opener.
                    if (pendingItem instanceof SignatureFile) {
                        chatController.openSignature2(pendingItem.getSequence() + "");
                    } else {
                        chatController.openFile2(pendingItem.getSequence() + "");
                    }
                    // Clearing after opening stops a second payload from opening the same item
                    // again.
                    pendingItem = null;
                    return true;
                } else if (pendingChat != null) {
                    chatController.openTodo3(((Todo) pendingChat).getData().getId() + "");
                    pendingChat = null;
                    return true;
                }
            }
            return false;
        }

        private void bindCallbacks() {
            // Must run after searchPresenter is created in onCreate. Each controller event is
            // routed to exactly one handler of this activity.
            searchPresenter.setTimestampCallback((r) -> onEmptyLongCallback(r));
            searchPresenter.setTodoCallback((v, c) -> this.setPendingChat(v, c));
            searchPresenter.setUserBinderCallback((v, c) -> this.openBinder(v, c));
            searchPresenter.setChatCallback((v, c) -> this.openItem(v, c));
            searchPresenter.setMemberCallback((v, c) -> this.onResultSelected(v, c));
            searchPresenter.setCategoryCallback((v, c) -> this.setPendingItem(v, c));
        }

        private void presentPicker() {
            // Each call starts another observation, and onDismissRequested receives the reported
            // size class.
            WindowSizeClassHelper.INSTANCE.observeWindowSizeClass(this,
                    null,
                    (v, c) -> this.onDismissRequested(v, c));
        }

        public static Intent newIntent(Context context) {
            // Builds an unscoped intent with no "entity" extra, so the opened screen's
            // screenEntity stays null.
            pendingEntity = null;
            Intent intent = new Intent(context, GlobalSearchActivity.class);
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            return intent;
        }

        public static Intent newIntentWithEntity(Context context, Board board) {
            pendingEntity = board;
            Intent intent = new Intent(context, GlobalSearchActivity.class);
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // Only the item id and the object id travel in the wrapped extra. The activity
            // rebuilds a Board from them with toBinderObject.
            BinderObjectVO vo = new BinderObjectVO();
            vo.setItemId(board.getId());
            vo.setObjectId(board.getObjectId());
            intent.putExtra("entity", ParcelUtils.wrap(vo));
            return intent;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

            // On recreation the screen relaunches itself with a fresh intent built from the saved
            // "entity" and then finishes. The return skips all of the setup below.
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey("entity")) {
                    BinderObjectVO vo = (BinderObjectVO) ParcelUtils.unwrap(savedInstanceState.getParcelable("entity"));
                    startActivity(newIntentWithEntity(this, vo.toBinderObject()));
                } else {
                    startActivity(newIntent(this));
                }

                finish();
                return;
            }

            Intent startIntent = getIntent();
            if (startIntent != null && startIntent.hasExtra("entity")) {
                BinderObjectVO entityVo = (BinderObjectVO) ParcelUtils.unwrap(startIntent.getParcelableExtra("entity"));
                // This extra alone decides whether the screen is scoped.
                screenEntity = entityVo.toBinderObject();
            }

            super.setContentView(R.layout.mep_activity_global_search);

            searchPresenter = new GlobalSearchController();

            bindCallbacks();

            // The fragment check prevents adding a second copy when one already sits in
            // R.id.content.
            if (getSupportFragmentManager().findFragmentById(R.id.content) == null) {
                // no previous fragment, create a new one
                final Bundle args = new Bundle();
                final Intent intent = getIntent();
                if (intent != null && intent.getExtras() != null) {
                    // All intent extras, including the wrapped "entity", are handed to the
                    // fragment as its arguments.
                    args.putAll(intent.getExtras());
                }

                final Fragment fragment = searchPresenter.createFragment();
                fragment.setArguments(args);

                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.content, fragment)
                        .commit();
            }

            // Registered last, so onSubscribeEvent receives payloads only after the controller and
            // its callbacks exist.
            EventBusHelper.register(this);
        }

        @Override
        protected void onDestroy() {
            // The null check covers onCreate's early return after recreation, when no controller
            // was built.
            if (searchPresenter != null) {
                searchPresenter.clear();
                searchPresenter = null;
            }
            super.onDestroy();
            EventBusHelper.unregister(this);
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Only a scoped screen saves "entity". onCreate uses its presence to choose between
            // the two intent factories.
            if (screenEntity != null) {
                BinderObjectVO vo = new BinderObjectVO();
                vo.setItemId(screenEntity.getId());
                vo.setObjectId(screenEntity.getObjectId());
                outState.putParcelable("entity", ParcelUtils.wrap(vo));
            }
        }

        @Subscribe
        public void onSubscribeEvent(Payload payload) {
            // Type 260 retries applyPendingSelection after 500 milliseconds on a Handler bound to
            // the current thread's looper. Type 261 applies it at once, and other types are
            // ignored.
            switch (payload.getType()) {
                case 260:
                    new Handler().postDelayed(() -> applyPendingSelection(), 500);
                    break;
                case 261:
                    applyPendingSelection();
                    break;
            }
        }
    }
}
