package com.belrazo.mepsdk.domain;

import app.mvp.MxActivity;

import parcel.ParcelUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.belrazo.binder.ui.chat.ChatViewModel;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.model.UserBinder;
import app.model.UserRelation;

import chat.session.CallbackTask;
import chat.session.PrivateChatLauncher;

import app.core.KeyedCache;
import app.events3.Callback;
import app.meet.client.MEPClientInternal;
import app.meet.client.MeetingError;
import app.meetings.error.SdkError;

import app.chat.Chat;
import app.chat.ChatController;

/**
 * Task that, run with a UserBinder, opens its chat: ChatActivity, or the AI or project screen that
 * AndroidUtils.createChatIntent picks for that binder. Success is reported once the screen is
 * launched.
 */
public class OpenChat extends CallbackTask<UserBinder, MeetCallback<Void>> {
    private static final String TAG = "OpenChat";

    private final Context context;

    public OpenChat(Context context, MeetCallback<Void> callback) {
        super(callback);
        this.context = context;
    }

    @Override
    public void run(UserBinder userBinder) {
        if (userBinder == null) {
            Log.w(TAG, "run: no binder to open");
            if (callback != null) {
                MeetingError error = MeetingError.MEPObjectNotFoundError;
                callback.onError(SdkError.create(error.getErrorCode(), error.getErrorMessage()));
            }
            return;
        }
        Intent intent = ChatActivity.createIntent(context, userBinder, null, null);
        ChatActivity.startActivity(context, intent);
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    public void execute(UserBinder userBinder) {
        run(userBinder);
    }

    public void open(UserBinder userBinder) {
        run(userBinder);
    }

    public void startChat(UserBinder userBinder) {
        run(userBinder);
    }

    /**
     * Hosts the workspace screen (BinderFragment: chat, files, actions and meets tabs) of the binder
     * in the "UserBinderVO" extra. Every intent extra is handed on to that fragment as an argument.
     */
    public static class ChatActivity extends MxActivity {
        private static final String TAG = "ChatActivity";

        private ChatController chatController;
        private boolean ownsController;

        /**
         * A feed sequence given here (as text) makes the chat scroll to that feed, unless the
         * extras already name a target.
         */
        public static Intent createIntent(Context context, UserBinder binder, String feedSequence, Bundle extras) {
            Intent intent = new Intent(context, ChatActivity.class);
            if (extras != null) {
                intent.putExtras(extras);
            }
            if (binder != null) {
                intent.putExtra("UserBinderVO", ParcelUtils.wrap(UserBinderVO.fromUserBinder(binder)));
            }
            long sequence = parseSequence(feedSequence);
            if (sequence > 0 && !intent.hasExtra("feed_sequence")) {
                intent.putExtra("feed_sequence", sequence);
                intent.putExtra("type", "feed");
            }
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            Intent redirected = AndroidUtils.createChatIntent(context, binder, intent);
            return redirected != null ? redirected : intent;
        }

        public static Intent createIntent(Context context, UserBinderVO binderVO, String textToSend) {
            return getStartIntentForShare(context, binderVO, textToSend);
        }

        public static Intent newIntent(Context context, UserBinder binder, String feedSequence, Bundle extras) {
            return createIntent(context, binder, feedSequence, extras);
        }

        /**
         * The 1:1 chat with the relation is looked up (or created) once the screen starts.
         */
        public static Intent newIntent(Context context, UserRelation relation) {
            Intent intent = new Intent(context, ChatActivity.class);
            if (relation != null) {
                intent.putExtra("UserObjectVO", ParcelUtils.wrap(UserObjectVO.from(relation)));
            }
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            return intent;
        }

        /**
         * The text is put in the composer of the chat, ready to send.
         */
        public static Intent getStartIntentForShare(Context context, UserBinderVO binderVO, String text) {
            Bundle extras = new Bundle();
            if (!TextUtils.isEmpty(text)) {
                extras.putString("extra_open_in_share_text", text);
            }
            if (binderVO != null) {
                // ChatFragment.openSharedContent uploads the shared files into the binder named here.
                extras.putParcelable("extra_open_in_binder", ParcelUtils.wrap(binderVO));
            }
            UserBinder binder = binderVO == null ? null : binderVO.toUserBinder();
            return createIntent(context, binder, null, extras);
        }

        public static void startActivity(Context context, Intent intent) {
            if (context == null || intent == null) {
                Log.w(TAG, "startActivity: no context or intent");
                return;
            }
            context.startActivity(intent);
        }

        public static void launch(Context context, Intent intent) {
            startActivity(context, intent);
        }

        public static void startChatActivity(Context context, Intent intent) {
            startActivity(context, intent);
        }

        private static long parseSequence(String feedSequence) {
            if (TextUtils.isEmpty(feedSequence)) {
                return 0;
            }
            try {
                return Long.parseLong(feedSequence);
            } catch (NumberFormatException e) {
                Log.w(TAG, "parseSequence: not a sequence: {}", feedSequence);
                return 0;
            }
        }

        /**
         * False for screens, such as the AI assistant, that reuse this host for another kind of
         * conversation; those are not registered as the open chat.
         */
        public boolean isRegularChat() {
            return true;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_stack);

            Intent intent = getIntent();
            ChatViewModel viewModel = new ViewModelProvider(this).get(ChatViewModel.class);
            if (intent != null && viewModel.getLoginUri() == null) {
                viewModel.setLoginUri(intent.getParcelableExtra("login_uri"));
            }

            UserBinderVO binderVO = intent == null ? null : (UserBinderVO) ParcelUtils.unwrap(intent.getParcelableExtra("UserBinderVO"));
            UserBinder userBinder = binderVO == null ? null : binderVO.toUserBinder();
            if (userBinder == null) {
                UserObjectVO userVO = intent == null ? null : (UserObjectVO) ParcelUtils.unwrap(intent.getParcelableExtra("UserObjectVO"));
                if (userVO != null) {
                    openRelationChat(userVO);
                } else {
                    Log.e(TAG, "onCreate: no binder to show");
                }
                finish();
                return;
            }

            Log.i(TAG, "onCreate: binderId={}", userBinder.getBoardId());
            chatController = (ChatController) KeyedCache.getInstance().get(userBinder.getBoardId(), "ChatController");
            if (chatController == null) {
                chatController = new ChatController(new Chat(userBinder), isRegularChat());
                ownsController = true;
            }

            // After recreation the fragment manager restores the workspace fragment itself.
            if (savedInstanceState == null) {
                Fragment fragment = chatController.createChatFragment2(0);
                if (fragment == null) {
                    finish();
                    return;
                }
                Bundle args = fragment.getArguments() == null ? new Bundle() : fragment.getArguments();
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    extras.remove("UserBinderVO");
                    args.putAll(extras);
                }
                fragment.setArguments(args);
                addFragment(fragment, "fragment_tag_primary");
            } else {
                Fragment fragment = findFragmentByTag("fragment_tag_primary");
                if (fragment != null) {
                    chatController.replaceChatFragment(fragment);
                }
            }
        }

        /**
         * The workspace fragment takes Back first (up a folder, a detail closed), as in
         * MXStackActivity; otherwise Back leaves the conversation.
         */
        @Override
        protected void handleBackPressed() {
            Fragment fragment = findFragmentByTag("fragment_tag_primary");
            if (!(fragment instanceof BackPressHandler) || !((BackPressHandler) fragment).handleBackPress()) {
                finish();
            }
        }

        @Override
        protected void onDestroy() {
            // A controller made here is dropped with the screen; one the host app registered stays.
            if (ownsController && chatController != null && isFinishing()) {
                chatController.clear();
            }
            chatController = null;
            super.onDestroy();
        }

        /**
         * Finds or creates the conversation with this user and then opens it as a new chat screen.
         */
        private void openRelationChat(UserObjectVO userVO) {
            new PrivateChatLauncher(new Callback<String>() {
                @Override
                public void onSuccess(String chatId) {
                    MEPClientInternal.openChat(chatId, 0L, null, null);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "openRelationChat: errorCode={}, message={}", errCode, errMsg);
                }
            }).run(userVO.toUserObject());
        }
    }
}
