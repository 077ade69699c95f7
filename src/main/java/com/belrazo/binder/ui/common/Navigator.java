/*
 * Turns navigation requests from across the app into Android intents and starts the matching
 * screens: live meets and call ringing, meet scheduling and editing, flow details, the pager-based
 * page view, signature files and their attachments, the main and onboarding screens and the system
 * share sheet. Some screen classes are looked up by integer request code in a static SparseArray
 * registry, so registerActivityClass can point a code at another activity before a navigation uses
 * it. Intents for pages, files, signatures and attachments go through startActivityWith2FA, which
 * starts them at once unless a ChatController cached for the binder id supplies a check that must
 * pass first. Flow and sign-detail navigation waits for SessionManager's observeOnline callback
 * and only then builds and starts the screen. The short public methods near the end forward their
 * arguments to the methods above them.
 */
package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.core2.ApplicationDelegate;

import app.image.BinderUtil;

import app.core.KeyedCache;

import app.call3.Call;

import kotlin.Unit;

import app.call.CallHost;

import app.chat.ChatController;

import com.belrazo.binder.ui.action.ActionDetailsFragment;
import com.belrazo.binder.ui.flow.HalfFlowDetailActivity;
import com.belrazo.binder.ui.freemium.ClientProjectActivity;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.ring.MeetRingActivity;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.MeetBinderObjectVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.webclip.WebClipActivity;
import com.belrazo.binder.ui.webnote.WebNoteActivity;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.util.Log;

import app.collab.MepCoreManager;

import app.events3.Callback;
import app.events3.EventCallback;

import app.meet.client.MEPClientInternal;
import app.meet.client.FeatureConfig;

import app.binder.page.FileDetailsFragment;

import app.files.FileListAdapter;

import flow.FlowContext;

import app.call4.CallRingingActivity;

import java.util.ArrayList;
import java.util.List;

import app.meet.MeetInfo;

import app.meet3.MeetFlowEditFragment;

import app.call.ui.CallNowFragment;
import app.call.ui.ScheduleMeetFragment;

import app.chat.row.TextMessageDetailsFragment;

import app.model.Activity2;
import app.model.BinderPage;
import app.model.Board;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.Feed2;
import app.model.File2;
import app.model.Folder;
import app.model.MeetEntity;
import meetings.MeetOptionsMapper;
import app.model.SignatureFile;
import app.model.Task2;
import app.model.Transaction;
import app.model.UserBinder;


import parcel.ParcelUtils;

import comment.ui.PositionDetailFragment;

import app.call2.RingCallManager;

import app.binder.SessionManager;

import app.esign.SignFlowDetailsFragment;

import todo2.TodoDetailsFragment;

import app.process.TransactionDetailFragment;

/**
 * 
 * This is helper class used to navigate application.
 * 
 */
public class Navigator {

    /**
     * Registry from request code to activity class, read only through getActivityClass and written
     * by the static block and registerActivityClass. A code holds one class; a later put for the
     * same code replaces it. Two codes, 8 and 25, start out mapped to the same MXStackActivity
     * class.
     */
    private static SparseArray<Class> activityClasses = new SparseArray<>();

    static {
        // Default registrations made when the class is first loaded; a registerActivityClass call
        // for any of these codes replaces the entry for every later lookup.
        activityClasses.put(4, LiveMeetActivity.class);
        activityClasses.put(5, MeetRingActivity.class);
        activityClasses.put(7, PagerActivity.class);
        activityClasses.put(8, MXStackActivity.class);
        activityClasses.put(9, WebClipActivity.class);
        activityClasses.put(10, WebNoteActivity.class);
        activityClasses.put(17, CallRingingActivity.class);
        activityClasses.put(25, MXStackActivity.class);
    }

    /**
     * Picks how an audio call starts from a meeting service string. With no call the string comes
     * from MeetOptionsMapper for the context; with a call it is derived from the call's meet type.
     * Only one string leads to the meet-edit screen; every other one starts the default live meet.
     */
    public static void navigateToAudioCall(@NonNull Context ctx, @Nullable CallHost call, Bundle bundle) {
        if (ctx == null) {
            Log.w("Navigator", "navigateToAudioCall: invalid context!");
            return;
        }

        // A non-null call must be a MeetInfo, or the cast throws ClassCastException. Example: meet
        // type 1 gives "SERVICE_ZOOM", type 3 gives "SERVICE_MSTEAM", and any other type, such as
        // 0 or 2, gives "SERVICE_DEFAULT".
        String meetServiceType = call == null? MeetOptionsMapper.getMeetingServiceType(ctx) : (((MeetInfo)call).getMeetType() == 1 ? "SERVICE_ZOOM" : ((MeetInfo)call).getMeetType() == 3 ? "SERVICE_MSTEAM"  : "SERVICE_DEFAULT");
        Log.d("Navigator", "navigateToAudioCall: meetServiceType={}", meetServiceType);

        // Only "SERVICE_ZOOM" has its own case, so "SERVICE_MSTEAM", "SERVICE_DEFAULT" and any
        // string MeetOptionsMapper returns all reach startDefaultAudioCall.
        switch (meetServiceType) {
            case "SERVICE_ZOOM": {
                navigateToMeetEditFragment(ctx,bundle);
                break;
            }
            default: {
                startDefaultAudioCall(ctx, call,bundle);
                break;
            }
        }
    }

    /**
     * Receives the context and argument bundle of a navigation request as a single call.
     */
    public interface NavigationCallback {

        void onNavigate(Context context, Bundle bundle);
    }

    /**
     * Starts LiveMeetActivity with createIntent mode 0 and, when a call is given, attaches it
     * under "call_item" so the meet screen receives the call object.
     */
    private static void startDefaultAudioCall(@NonNull Context ctx, @Nullable CallHost call,Bundle bundle) {
        if (ctx == null) {
            Log.w("Navigator", "startDefaultAudioCall: invalid context!");
            return;
        }

        // The caller's bundle is passed to createIntent as it stands; only the call extra is added
        // afterwards.
        Intent intent = LiveMeetActivity.createIntent(ctx, bundle,0);
        if (call != null) {
            intent.putExtra("call_item", call);
        }
        ctx.startActivity(intent);
    }

    /**
     * Same pattern as startDefaultAudioCall but takes a Call and passes mode 1 to createIntent;
     * with a null context nothing is started and nothing is logged.
     */
    public static void navigateToLiveMeetWithCall(@NonNull Context context, @Nullable Call call,Bundle bundle) {
        if (context != null) {
            Intent intent = LiveMeetActivity.createIntent(context, bundle,1);
            if(call != null) {
                intent.putExtra("call_item", call);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Shows the ringing screen for an incoming call unless a meet is already running or already
     * ringing; in that case the call is not shown and only a warning is logged.
     */
    public static void navigateToIncomingCall(@NonNull Context context,@Nullable Call call,Bundle bundle){
        // Both checks must be false. Example: a meet in progress while another call arrives makes
        // the first check true, so the else branch only logs.
        if(!LiveMeetManager.isMeetInProgress() && !LiveMeetManager.isAlreadyRinging()) {
            Log.i("Navigator", "navigateToIncomingCall");
            if (context != null) {
                Intent intent = CallRingingActivity.createIntent(context, call);
                if( bundle != null ) {
                    // putExtras runs after CallRingingActivity.createIntent, so a bundle key with
                    // the same name as an extra that createIntent set replaces that extra.
                    intent.putExtras(bundle);
                }
                context.startActivity(intent);
            }
        } else {
            Log.w("Navigator", "navigateToIncomingCall: meet existing");
        }
    }

    /**
     * navigate to the live meet
     * 
     * @param context
     *            Context
     * @param args
     *            startup parameters
     */
    public static void navigateToLiveMeet(@NonNull Context context, @Nullable Bundle args) {
        // Passes mode 2 to createIntent; a null args bundle is handed to createIntent unchanged.
        if (context != null) {
            Intent intent = LiveMeetActivity.createIntent(context, args,2);
            context.startActivity(intent);
        }
    }

    /**
     * navigate to the live meet
     * 
     * @param context
     *            Context
     * @param args
     *            startup parameters
     */
    public static void navigateToLiveMeetDefault(@NonNull Context context, @Nullable Bundle args,int callTye) {
        // The Default, Secondary and Alternate variants pass the caller's call type through and
        // differ only in the last argument to createIntentWithOrientation: 0 here, 2 in Secondary
        // and 1 in Alternate.
        if (context != null) {
            Intent intent = LiveMeetActivity.createIntentWithOrientation(context, args,callTye,0);
            context.startActivity(intent);
        }
    }

    /**
     * navigate to the live meet
     *
     * @param context
     *            Context
     * @param args
     *            startup parameters
     */
    public static void navigateToLiveMeetSecondary(@NonNull Context context, @Nullable Bundle args,int callTye) {
        if (context != null) {
            Intent intent = LiveMeetActivity.createIntentWithOrientation(context, args,callTye,2);
            context.startActivity(intent);
        }
    }

    /**
     * navigate to the live meet
     *
     * @param context
     *            Context
     * @param args
     *            startup parameters
     */
    public static void navigateToLiveMeetAlternate(@NonNull Context context, @Nullable Bundle args,int callTye) {
        if (context != null) {
            Intent intent = LiveMeetActivity.createIntentWithOrientation(context, args,callTye,1);
            context.startActivity(intent);
        }
    }

    /**
     * Opens CallNowFragment inside the activity registered for code 8, tagged with the fragment's
     * simple class name; startMeet, startMeetWithInvitees and one audio-call branch all end here.
     */
    public static void navigateToMeetEditFragment(@NonNull Context context,Bundle bundle) {
        Log.d("Navigator", "navigateToMeetEdit: ");

        UIDeviceHelper.startStackActivityWithTag(context,
                Navigator.getActivityClass(8),
                CallNowFragment.class.getName(), bundle, CallNowFragment.class.getSimpleName());
    }

    /**
     * Opens MeetFlowEditFragment for a meet binder in the code-8 stack activity, passing the
     * binder and the recurring save type in the fragment bundle.
     */
    public static void navigateToMeetFlowEdit(@NonNull Context context, UserBinder meetBinder, int saveType) {
        Log.d("Navigator", "navigateToMeetEdit: ");
        UserBinderVO userBinderVO = new UserBinderVO();
        // The model object is copied into a UserBinderVO and wrapped by ParcelUtils so it can be
        // stored as a Parcelable in the Bundle.
        userBinderVO.copyFrom(meetBinder);
        Bundle bundle = new Bundle();
        bundle.putParcelable("UserBinderVO", ParcelUtils.wrap(userBinderVO));
        // saveType is stored unchanged under "RecurringMeetSaveType"; navigateToRecurringMeetEdit
        // passes its scope argument here.
        bundle.putInt("RecurringMeetSaveType", saveType);
        UIDeviceHelper.startStackActivityWithTag(context, getActivityClass(8),
                MeetFlowEditFragment.class.getName(), bundle, "MeetFlowEditFragment");
    }

    public static void navigateToMeetScheduler(@NonNull Context context, long scheduleTime) {
        Log.d("Navigator", "navigateToMeetScheduler: ");
        // Schedules with no source binder and no invitees, so the fragment only receives the time,
        // or an empty bundle when scheduleTime is 0.
        navigateToMeetScheduler(context, null, null, scheduleTime);
    }

    /**
     * navigate to the meet scheduler
     *
     * @param originalBinder
     *            the binder the meet is scheduled from, may be null
     * @param members
     *            members to invite; the ones flagged by isMyself() are skipped
     * @param scheduleTime
     *            the schedule time, 0 for none
     */
    public static void navigateToMeetScheduler(@NonNull Context context, @Nullable UserBinder originalBinder,
                                               @Nullable List<BoardUserGroup> members, long scheduleTime) {
        Log.d("Navigator", "navigateToMeetScheduler: originalBinder={}", originalBinder);
        Bundle bundle = new Bundle();
        // A time of 0 means none, so the key is left out rather than stored as 0.
        if (scheduleTime != 0L) {
            bundle.putLong("schedule_time", scheduleTime);
        }
        if (originalBinder != null) {
            // "schedule_type" is set to 1 only when a source binder is given; without one the key
            // is absent.
            bundle.putInt("schedule_type", 1);
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(originalBinder);
            bundle.putParcelable("UserBinderVO", ParcelUtils.wrap(userBinderVO));
        }
        // A null list adds no "invitees" key, while an empty list or one holding only the current
        // user adds an empty list. Example: three members, one flagged isMyself, give two
        // BinderMemberVO invitees.
        if (members != null) {
            ArrayList<EntityVO> invitees = new ArrayList<>();
            for (BoardUserGroup member : members) {
                if (member.isMyself()) {
                    continue;
                }
                // Each invitee carries only the member's object id and item id, copied into a new
                // BinderMemberVO.
                EntityVO memberVO = new BinderMemberVO();
                memberVO.setObjectId(member.getObjectId());
                memberVO.setItemId(member.getId());
                invitees.add(memberVO);
            }
            bundle.putParcelable("invitees", ParcelUtils.wrap(invitees));
        }
        // Names MXStackActivity directly instead of looking up code 8, so registerActivityClass
        // does not change where the scheduler opens.
        UIDeviceHelper.startFragmentActivity(context, MXStackActivity.class, ScheduleMeetFragment.class, bundle);
    }

    /**
     * Opens the half-height flow detail for a flow once the session is online; a null flow only
     * logs a warning and starts nothing.
     */
    public static void navigateToHalfFlow(@NonNull Context ctx, @Nullable Activity2 todo,
                                          Bundle pBundle) {
        Log.i("Navigator", "navigateToHalfFlow");
        if (todo == null) {
            Log.w("Navigator", "navigateToHalfFlow: no binder flow object!");
            return;
        }

        // The caller's entries are copied into a new Bundle, so the puts below do not change the
        // caller's Bundle object.
        final Bundle bundle = new Bundle();
        if (pBundle != null) {
            bundle.putAll(pBundle);
        }
        BinderFlowVO flowVO = new BinderFlowVO();
        flowVO.copyFrom(todo);
        bundle.putParcelable("BinderFlowVO", ParcelUtils.wrap(flowVO));
        // These puts come after putAll, so they replace any values the caller passed under the
        // same keys.
        bundle.putBoolean("arg_flow_show_base_info", false);
        bundle.putBoolean("extra_need_clear_focus_for_edittext", true);
        bundle.putBoolean("arg_flow_show_is_half", true);
        // The detail screen is opened from the observeOnline callback, which runs after this
        // method returns if the session is not yet online.
        SessionManager.getInstance().observeOnline(
                result -> openHalfFlowDetail(todo, bundle, ctx, result)
        );
    }

    /**
     * Picks the half-flow detail fragment by base object type: 20 gives a page's details, 30 a position
     * comment's, 50 sign and 70 a file's details. Any other type leaves the class name null, so nothing is opened for it. The
     * return value is always null.
     */
    private static Unit openHalfFlowDetail(@NonNull Activity2 todo, Bundle bundle,
                                         @NonNull Context ctx, Boolean result) {
        String className = null, fragmentKey = null;
        switch (todo.getBaseObjectType()) {
            case 20:
                className = FileDetailsFragment.class.getName();
                fragmentKey = FileDetailsFragment.TAG;
                break;
            case 30:
                className = PositionDetailFragment.class.getName();
                fragmentKey = PositionDetailFragment.TAG;
                break;
            case 50:
                className = SignFlowDetailsFragment.class.getName();
                fragmentKey = "SignFlowDetailsFragment";
                break;
            case 70:
                className = files.FileDetailsFragment.class.getName();
                fragmentKey = files.FileDetailsFragment.TAG;
                break;
            default:
                className = null;
                fragmentKey = "AbsFlowDetailsFragment";
                break;
        }
        // Runs after the switch, so a flow with an empty id whose bundle holds key "x" opens
        // position details whatever its base object type, including types the switch leaves null.
        if (TextUtils.isEmpty(todo.getId())
                && bundle.containsKey("x")) {
            className = PositionDetailFragment.class.getName();
            fragmentKey = PositionDetailFragment.TAG;
        }
        if (className != null) {
            // Always uses HalfFlowDetailActivity, not a registry lookup, and passes the fragment
            // key as its tag.
            UIDeviceHelper.startStackActivityWithTag(ctx,
                    HalfFlowDetailActivity.class, className, bundle, fragmentKey);
        }
        return null;
    }

    /**
     * navigate to flow detail page
     * 
     * @param context
     *            Context
     * @param todo
     *            the flow item
     */
    public static void navigateToFlow(@NonNull final Context context, @Nullable final Activity2 todo, Bundle bundle) {
        // Goes through invokeOpenFlowDefault, which always passes validNetwork true, so file and
        // page flows of types 20 and 70 open in the page view. A null bundle is replaced inside
        // openFlow.
        SessionManager.getInstance().observeOnline(
                result -> invokeOpenFlowDefault(context, todo, bundle, result)
        );
    }

    /**
     * navigate to flow activity detail page
     * 
     * @param context
     *            Context
     * @param flow
     *            the flow item
     * @param showKeyboard
     *            whether the keyboard should be shown or not.
     */
    public static void navigateToFlowWithKeyboard(@NonNull final Context context, @Nullable final Activity2 flow,
            final boolean showKeyboard) {
        // The bundle carries only the keyboard flag; openFlow adds the flow value object and focus
        // flag later.
        final Bundle bundle = new Bundle();
        bundle.putBoolean("arg_flow_detail_show_keyboard", showKeyboard);
        // invokeOpenFlowWithKeyboard also passes validNetwork true, so this behaves like
        // navigateToFlow plus the keyboard flag.
        SessionManager.getInstance().observeOnline(
                result -> invokeOpenFlowWithKeyboard(context, flow, bundle, result)
        );
    }

    /**
     * navigate to flow detail page from binder feed.
     *
     * @param context
     *            Context
     * @param feed
     *            the binder feed
     * @param showKeyboard
     *            whether the keyboard should be shown or not.
     */
    public static void navigateToFlowFromFeed(@NonNull final Context context, @Nullable final Feed2 feed,
                                              final boolean showKeyboard) {
        final Bundle bundle = new Bundle();
        // The flow to open is the one the feed refers to; the feed itself is only attached for
        // feed type 102.
        final Activity2 todo = feed.getFlow();
        // Only feed type 102 attaches a BinderFeedVO copy of the feed; other feed types send just
        // the keyboard flag with the flow.
        if(feed.getFeedType() == 102) {
            BinderFeedVO feedVO = new BinderFeedVO();
            feedVO.copyFrom(feed);
            bundle.putParcelable("BinderFeedVO", ParcelUtils.wrap(feedVO));

        }
        bundle.putBoolean("arg_flow_detail_show_keyboard", showKeyboard);
        // invokeOpenFlow also passes validNetwork true, so the feed path opens the same screens as
        // navigateToFlow.
        SessionManager.getInstance().observeOnline(
                result -> invokeOpenFlow(context, todo, bundle, result)
        );
    }

    /**
     * 
     * navigate to flow activity detail page
     * 
     * @param context
     *            Context
     * @param flow
     *            the flow item
     * @param validNetwork
     *            whether file and page flows are opened in the page view.
     */
    public static void navigateToFlowWithKeyboardOption(@NonNull final Context context,
            @Nullable final Activity2 flow, final boolean showKeyboard,
            final boolean validNetwork) {
        final Bundle bundle = new Bundle();
        bundle.putBoolean("arg_flow_detail_show_keyboard", showKeyboard);
        // The only entry point that forwards the caller's validNetwork; with false, types 20 and
        // 70 take the fragment branch in openFlow instead of the page view.
        SessionManager.getInstance().observeOnline(
            result -> invokeOpenFlowWithMode(context, flow, bundle, validNetwork, result)
        );
    }

    /**
     * @param flow
     *            the flow object
     * @param validNetwork
     *            whether file and page flows are opened in the page view.
     */
    private static void openFlow(@NonNull Context context, @Nullable Activity2 flow, Bundle bundle, boolean validNetwork) {
        // Central flow router called from the observeOnline callbacks. It either opens a page or
        // file flow in the page view or picks a detail fragment by base object type and starts it
        // in the code-8 stack activity.
        Log.i("Navigator", "navigateToFlow");
        if (flow == null) {
            Log.w("Navigator", "navigateToFlow: no binder flow object!");
            return;
        }

        // The else branch writes into the bundle, so a Bundle must exist even when callers pass
        // null.
        if(bundle == null) {
            bundle = new Bundle();
        }
        int baseObjectType = flow.getBaseObjectType();
        // Page view path only for base types 20 and 70 with validNetwork true; every other
        // combination, including 20 and 70 with false, falls to the fragment branch.
        if (validNetwork
                && (baseObjectType == 20 || baseObjectType == 70)) {
            Board binder = new Board();
            // The flow's getType value is used as the binder object id here and again for the
            // parent folder and base entity below.
            binder.setObjectId(flow.getType());
            File2 file = null;
            // A page contributes its file and a File2 is used as it is; any other base object
            // leaves file null and so no parent folder is set.
            EntityBase entityBase = flow.getBaseObject();
            if (entityBase instanceof BinderPage) {
                file = ((BinderPage) entityBase).getFile();
            } else if (entityBase instanceof File2) {
                file = (File2) entityBase;
            }
            Folder parentFolder = null;
            if (file != null) {
                parentFolder = file.getParent();
                // This changes the object id on the file's own parent Folder instance, which other
                // code holding that folder will also see.
                if (parentFolder != null) {
                    parentFolder.setObjectId(flow.getType());
                }
            }
            // A type 20 or 70 flow without a base object is left to the entity type check in
            // navigateToCommentAtPageView2.
            if (entityBase != null) {
                // This writes into the flow's own base object, so the new object id is visible to
                // anything else holding that model instance.
                entityBase.setObjectId(flow.getType());
            }
            // The caller's bundle, or the one created above, is passed through to the page view
            // intent.
            navigateToCommentAtPageView2(context, binder, parentFolder, entityBase,bundle);
        } else {
            Board binder = new Board();
            binder.setObjectId(flow.getType());
            // For a social channel nothing is opened and nothing is logged.
            if (BinderUtil.isSocialChannel(binder)) {
                // Disable all actions in social channel
                return;
            }
            String className = null;
            // Types without a case here, among them 60, leave className null; 60 is handled
            // separately below, while the others open nothing.
            switch (baseObjectType) {
            case 10:
                className = TextMessageDetailsFragment.class.getName();
                break;
            case 20:
                className = FileDetailsFragment.class.getName();
                break;
            case 30:
                className = PositionDetailFragment.class.getName();
                break;
            case 40:
                className = TodoDetailsFragment.class.getName();
                break;
            case 50:
                className = SignFlowDetailsFragment.class.getName();
                break;
            case 70:
                className = files.FileDetailsFragment.class.getName();
                break;
            case 80:
                EntityBase entityBase = flow.getBaseObject();
                // Type 80 with a non-Transaction or null base object still opens
                // TransactionDetailFragment, without a transaction value object.
                if (entityBase instanceof Transaction) {
                    Transaction trans = (Transaction) entityBase;
                    // A transaction type other than 0 opens ActionDetailsFragment and attaches its
                    // BinderTransactionVO; type 0 opens TransactionDetailFragment with no
                    // transaction object added.
                    if (trans.getType() != 0) {
                        BinderTransactionVO bt = new BinderTransactionVO();
                        bt.copyFrom(trans);
                        bundle.putParcelable("BinderTransactionVO", ParcelUtils.wrap(bt));
                        className = ActionDetailsFragment.class.getName();
                    } else {
                        className = TransactionDetailFragment.class.getName();
                    }
                } else {
                    className = TransactionDetailFragment.class.getName();
                }
                break;

            }

            // Same override as in the half-flow path: an empty flow id plus key "x" selects
            // position details, even for type 60 or a type with no case.
            if (TextUtils.isEmpty(flow.getId()) && bundle.containsKey("x")) {
                className = PositionDetailFragment.class.getName();
            }

            // When the caller supplied a bundle, these puts land in that same Bundle object.
            BinderFlowVO flowVO = new BinderFlowVO();
            flowVO.copyFrom(flow);
            bundle.putParcelable("BinderFlowVO", ParcelUtils.wrap(flowVO));
            bundle.putBoolean("extra_need_clear_focus_for_edittext", true);

            // 60: meet flow
            if (baseObjectType == 60) {
                EntityBase eb = flow.getBaseObject();
                // The listener is read from KeyedCache with a null object id and key
                // "MeetViewListener", so it is one app-wide entry rather than one per binder.
                EventCallback callback = (EventCallback) KeyedCache.getInstance().get(null, "MeetViewListener");
                // The listener is used only when it exists and the base object is a UserBinder;
                // otherwise the request goes to the application listener with the full bundle.
                if (callback != null && eb instanceof UserBinder) {
                    Log.i("Navigator", "Show meet detail: notify callback");
                    callback.onEvent(null, new MeetInfo((UserBinder) eb));
                } else {
                    // With no app listener set, a meet flow is dropped without a log.
                    if (ApplicationDelegate.getInstance().getAppListener() != null) {
                        ApplicationDelegate.getInstance().getAppListener().onNavigate(context, bundle);
                    }
                }

            } else {
                if (className != null) {
                    // The fragment host is whatever class is registered for code 8 at this moment.
                    Intent intent = new Intent(context, getActivityClass(8));
                    if (!TextUtils.isEmpty(className)) {
                        intent.putExtra("primary_fragment_clazz", className);
                    }
                    // The args bundle is always attached here, unlike startFullscreenFragment,
                    // which skips a null one.
                    intent.putExtra("primary_fragment_args", bundle);

                    // Starting an activity from an Application context requires
                    // FLAG_ACTIVITY_NEW_TASK on Android; Activity contexts keep the new screen in
                    // their own task.
                    if (context instanceof Application) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    // Page, file and position flows pass the binder's 2FA check first, keyed by
                    // the flow's getType value; the other types start directly.
                    if(baseObjectType == 20
                            || baseObjectType == 70 || baseObjectType == 30) {
                        startActivityWith2FA(context, flow.getType(), intent);
                    } else {                   
                        context.startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * navigate to the comments of a page or file in the page view
     * 
     * @param context
     *            Context
     * @param entity
     *            the entity which should be a page or file now.
     */
    public static void navigateToCommentAtPageViewNoBundle(@NonNull final Context context, @Nullable final Board binder,
            @Nullable final Folder curFolder,
            @Nullable final EntityBase entity) {
        // Same as navigateToCommentAtPageView2 with a null extra bundle.
        navigateToCommentAtPageView2(context, binder,curFolder,entity,null);
    }

    /**
     * navigate to the comments of a page or file in the page view
     *
     * @param context
     *            Context
     * @param entity
     *            the entity which should be a page or file now.
     */
    public static void navigateToCommentAtPageView2(@NonNull final Context context, @Nullable final Board binder, @Nullable final Folder currentFolder,
                                                @Nullable final EntityBase entity,Bundle bundle) {
        Log.i("Navigator", "navigateToCommentAtPageView()");
        // A null entity fails both instanceof tests, so null returns here after the warning.
        if (!(entity instanceof BinderPage || entity instanceof File2)) {
            Log.w("Navigator", "entity need instanceof BinderPage or BinderFile");
            return;
        }
        if (context != null) {
            // PagerActivity builds the comment-mode intent; the page view methods below differ
            // mainly in which PagerActivity factory they call.
            Intent intent = PagerActivity.getCommentIntent(context, binder, currentFolder,entity, bundle);
            // The binder's object id picks which cached ChatController, if any, gates the start.
            startActivityWith2FA(context, binder.getObjectId(), intent);
        }
    }

    public static void navigateToAutoRecordingAtPageView(@NonNull final Context context,
            @Nullable final Board binder, @Nullable final EntityBase entity) {
        Log.i("Navigator", "navigateToAutoRecordingAtPageView()");
        if (!(entity instanceof BinderPage || entity instanceof File2)) {
            Log.w("Navigator", "entity need instanceof BinderPage or BinderFile");
            return;
        }
        if (context != null) {
            // Recording mode uses the same type check and 2FA gate as the comment view.
            Intent intent = PagerActivity.getRecordingIntent(context, binder, entity);
            startActivityWith2FA(context, binder.getObjectId(), intent);
        }
    }

    public static void navigateToBinderClipAtPageView(@NonNull final Context context,
            @Nullable final UserBinder userBinder, @Nullable final Folder folder) {
        Log.i("Navigator", "navigateToBinderClipAtPageView()");
        if (context != null) {
            // Unlike the other page view methods, the binder clip view has no entity type check
            // and no 2FA gate; it starts at once.
            context.startActivity(PagerActivity.getBinderClipIntent(context, userBinder, folder));
        }
    }

    /**
     * navigate to the annotation of a page or file in the page view
     *
     * @param context
     *            Context
     * @param entity
     *            the entity which should be a page or file now.
     */
    public static void navigateToAnnotationAtPageView(@NonNull final Context context,
            @Nullable final Board binder, @Nullable final EntityBase entity, boolean drawShape) {
        Log.i("Navigator", "navigateToAnnotationAtPageView()");
        if (!(entity instanceof BinderPage || entity instanceof File2)) {
            Log.w("Navigator", "entity need instanceof BinderPage or BinderFile");
            return;
        }
        if (context != null) {
            // getAutoAnnotationIntent receives drawShape; the rest matches the comment view's
            // checks and gating.
            Intent intent = PagerActivity.getAutoAnnotationIntent(context, binder, entity, drawShape);
            startActivityWith2FA(context, binder.getObjectId(), intent);
        }
    }

    /**
     * navigate to the annotation of a page or file in the page view
     *
     * @param context
     *            Context
     * @param entity
     *            the entity which should be a page or file now.
     */
    public static void navigateToAnnotationAtPageView2(@NonNull final Context context,
            @Nullable final Board binder, @Nullable final EntityBase entity, boolean drawShape) {
        Log.i("Navigator", "navigateToAnnotationAtPageView()");
        if (!(entity instanceof BinderPage || entity instanceof File2)) {
            Log.w("Navigator", "entity need instanceof BinderPage or BinderFile");
            return;
        }
        if (context != null) {
            // Despite the same parameters, this variant uses the whiteboard intent, and drawShape
            // is not passed to it.
            Intent intent = PagerActivity.getWhiteBoardIntent(context, binder, entity);
            startActivityWith2FA(context, binder.getObjectId(), intent);
        }
    }

    /**
     * navigate to edit a page or file in the page view
     *
     * @param context
     *            Context
     * @param entity
     *            the entity which should be a page or file now.
     */
    public static void navigateToEditAtPageView2(@NonNull final Context context,
                                                        @Nullable final Board binder, @Nullable final EntityBase entity, boolean drawShape) {
        Log.i("Navigator", "navigateToEditAtPageView()");
        if (!(entity instanceof BinderPage || entity instanceof File2)) {
            Log.w("Navigator", "entity need instanceof BinderPage or BinderFile");
            return;
        }
        if (context != null) {
            // Edit mode uses the web document intent with drawShape.
            Intent intent = PagerActivity.getWebDocIntent(context, binder, entity, drawShape);
            startActivityWith2FA(context, binder.getObjectId(), intent);
        }
    }

    /**
     * navigate to sign a signature file
     * 
     * @param context
     *            Context
     * @param binder
     *            the binder
     * @param entity
     *            the signature file
     */
    public static void navigateToSignAtFile2(@NonNull final Context context,
            @Nullable final Board binder, @Nullable final SignatureFile entity, boolean drawShape, long annotationID) {
        Log.i("Navigator", "navigateToSignAtFile() called with: "
                + "context = {}, binderObject = {}, signatureFile = {}, callFromAnnotationSDK = {}",
            context, binder, entity, drawShape);
        if (context != null) {
            // Opens the signature file in SIGN mode with comments off, no extra bundle and the
            // given annotation id.
            Intent intent = PagerActivity.buildPageIntent(context, binder, entity, PagerActivity.SignMode.SIGN, drawShape, false, null, annotationID);
            startActivityWith2FA(context, binder.getObjectId(), intent);
        }
    }

    public static void navigateToSignAtFileView(@NonNull final Context context, @Nullable final Board binder, @Nullable final SignatureFile entity, boolean drawShape) {
        // View mode with comments off and no extra bundle.
        navigateToSignAtFileWithComment(context, binder, entity, drawShape, false, null);
    }

    public static void navigateToSignAtFileWithComment(@NonNull final Context context, @Nullable final Board binder, @Nullable final SignatureFile entity, boolean drawShape, boolean openComment, Bundle bundle) {
        Log.i("Navigator", "navigateToSignAtFile() called with: "
                + "context = {}, binderObject = {}, signatureFile = {}, callFromAnnotationSDK = {}, autoEnableComment = {}",
            context, binder, entity, drawShape, openComment);
        if (context != null) {
            // VIEW mode through getPageIntent; openComment and the bundle are passed through for
            // the pager to use.
            Intent intent = PagerActivity.getPageIntent(context, binder, entity, PagerActivity.SignMode.VIEW, drawShape, openComment, bundle);
            startActivityWith2FA(context, binder.getObjectId(), intent);
        }
    }

    /**
     * view a signature file
     *
     * @param context
     *            Context
     * @param binder
     *            the binder
     * @param entity
     *            the signature file
     */
    public static void navigateToSignView(@NonNull final Context context, @Nullable final Board binder, @Nullable final SignatureFile entity, boolean drawShape, long annotationID) {
        if (context != null) {
            // Same call as navigateToSignAtFile2 except for VIEW mode instead of SIGN.
            Intent intent = PagerActivity.buildPageIntent(context, binder, entity, PagerActivity.SignMode.VIEW, drawShape, false, null, annotationID);
            startActivityWith2FA(context, binder.getObjectId(), intent);
        }
    }

    public static void navigateToSignDetail(@NonNull Context context, String binderId, SignatureFile file) {
        Log.d("Navigator", "navigateToSignDetail: ");
        // The sign detail screen opens from the observeOnline callback, not in this call.
        SessionManager.getInstance().observeOnline(
                result -> openSignDetail(binderId, file, context, result)
        );
    }

    public static void navigateToSignDetail(@NonNull Context context, String binderId, SignatureFile file,
                                            int isFrom, long feedSequence) {
        Log.d("Navigator", "navigateToSignDetail: isFrom={}, feedSequence={}", isFrom, feedSequence);
        // Adds the source tag and feed sequence to the sign detail bundle; otherwise matches the
        // two-argument variant.
        SessionManager.getInstance().observeOnline(
                result -> openSignDetailFrom(binderId, isFrom, feedSequence, file, context, result)
        );
    }

    /**
     * navigate to an attachment of a transaction in the page view
     * 
     * @param context
     *            Context
     * @param binder
     *            the binder
     * @param attachment
     *            A Page or file object
     */
    public static void navigateToAttachmentsPageView2(@NonNull final Context context,
            @Nullable final Board binder, @Nullable final Transaction todo, @Nullable final EntityBase attachment,
            FlowContext taskFlowContext, boolean drawShape, boolean backInBinder, boolean addItems, boolean showBackDialog,boolean showCancelBtnInActionView) {
        Log.i("Navigator", "navigateToAttachmentsPageView()");
        // Attachment methods accept only a page or file; anything else, or null, is logged and
        // ignored.
        if (!(attachment instanceof BinderPage || attachment instanceof File2)) {
            Log.w("Navigator", "navigateToAttachmentsPageView: the openedAttachment is invalid!");
            return;
        }
        if (context != null) {
            // The true passed before showCancelBtnInActionView takes the slot that
            // navigateToAttachmentsPageViewWithOptions fills with shouldAutoPlay.
            Intent intent = PagerActivity.getTransactionIntent(context, binder, todo, attachment, taskFlowContext, drawShape, backInBinder, addItems, showBackDialog,true,showCancelBtnInActionView);
            startActivityWith2FA(context, binder.getObjectId(), intent);
        }
    }

    public static void navigateToAttachmentsPageViewWithOptions(@NonNull final Context context,
                                                      @Nullable final Board binder, @Nullable final Transaction todo, @Nullable final EntityBase attachment,
                                                      FlowContext taskFlowContext, boolean drawShape, boolean backInBinder, boolean addItems, boolean showBackDialog,boolean shouldAutoPlay,
                                                                boolean showCancelBtnInActionView, boolean fromTaskView) {
        Log.i("Navigator", "navigateToAttachmentsPageView()");
        if (!(attachment instanceof BinderPage || attachment instanceof File2)) {
            Log.w("Navigator", "navigateToAttachmentsPageView: the openedAttachment is invalid!");
            return;
        }
        if (context != null) {
            // Every flag is the caller's own, including shouldAutoPlay and fromTaskView.
            Intent intent = PagerActivity.buildTransactionIntent(context, binder, todo, attachment, taskFlowContext, drawShape, backInBinder, addItems, showBackDialog,shouldAutoPlay,showCancelBtnInActionView, fromTaskView);
            startActivityWith2FA(context, binder.getObjectId(), intent);
        }
    }

    public static void navigateToAttachmentsPageViewWithFlags(@NonNull final Context context,
                                                                    @Nullable final Board binder, @Nullable final Transaction todo, @Nullable final EntityBase attachment,
                                                                    FlowContext taskFlowContext, boolean drawShape, boolean backInBinder, boolean addItems, boolean showBackDialog,boolean showCancelBtnInActionView,
                                                                    boolean fromTaskView) {
        Log.i("Navigator", "navigateToAttachmentsPageView()");
        if (!(attachment instanceof BinderPage || attachment instanceof File2)) {
            Log.w("Navigator", "navigateToAttachmentsPageView: the openedAttachment is invalid!");
            return;
        }
        if (context != null) {
            // Same as navigateToAttachmentsPageViewWithOptions with shouldAutoPlay fixed to true.
            Intent intent = PagerActivity.buildTransactionIntent(context, binder, todo, attachment, taskFlowContext, drawShape, backInBinder, addItems, showBackDialog,true,showCancelBtnInActionView, fromTaskView);
            startActivityWith2FA(context, binder.getObjectId(), intent);
        }
    }

    public static void navigateToAttachmentsPageViewInBinder(@NonNull final Context context,
            @Nullable final Board binder, @Nullable final Transaction todo, @Nullable final EntityBase attachment) {
        Log.i("Navigator", "navigateToAttachmentsPageView()");
        if (!(attachment instanceof BinderPage || attachment instanceof File2)) {
            Log.w("Navigator", "navigateToAttachmentsPageView: the openedAttachment is invalid!");
            return;
        }
        if (context != null) {
            // No flow context, the four display flags false and the last two true;
            // navigateToTransaction and openTransactionAttachment use this.
            Intent intent = PagerActivity.getTransactionIntent(context, binder, todo, attachment, null, false, false, false, false,true,true);
            startActivityWith2FA(context, binder.getObjectId(), intent);
        }
    }

    public static void navigateToSignatureAttachmentsPageView(@NonNull final Context context,
            @Nullable final Board binder, @Nullable final SignatureFile signatureFile, @Nullable final EntityBase attachment) {
        Log.i("Navigator", "navigateToAttachmentsPageView()");
        if (!(attachment instanceof BinderPage || attachment instanceof File2)) {
            Log.w("Navigator", "navigateToAttachmentsPageView: the openedAttachment is invalid!");
            return;
        }
        if (context != null) {
            // Signature attachments use fixed flags: four false, then two true.
            Intent intent = PagerActivity.getSignatureIntent(context, binder, signatureFile, attachment, false, false, false, false, true, true);
            startActivityWith2FA(context, binder.getObjectId(), intent);
        }
    }

    public static void navigateToAttachmentsPageViewDefault(@NonNull final Context context, @Nullable final Board binder, @Nullable final Task2 transaction, @Nullable final EntityBase attachment){
        // Defaults for a to-do attachment: drawShape, backInBinder, addItems and showBackDialog
        // false; shouldAutoPlay and the cancel button true.
        navigateToAttachmentsPageViewWithCategory(context, binder, transaction, attachment, false, false, false, false, true, true);


    }

    public static void navigateToAttachmentsPageViewWithCategory(@NonNull final Context context,
                                                        @Nullable final Board binder,@Nullable final Task2 transaction, @Nullable final EntityBase attachment,
                                                        boolean drawShape, boolean backInBinder, boolean addItems,
                                                        boolean showBackDialog,boolean shouldAutoPlay,boolean showCancelBtnInActionView) {
        Log.i("Navigator", "navigateToAttachmentsPageView()");
        if (!(attachment instanceof BinderPage || attachment instanceof File2)) {
            Log.w("Navigator", "navigateToAttachmentsPageView: the openedAttachment is invalid!");
            return;
        }
        if (context != null) {
            // The to-do intent gets every flag from the caller; the check and the 2FA gate match
            // the other attachment paths.
            Intent intent = PagerActivity.getTodoIntent(context, binder, transaction, attachment, drawShape, backInBinder, addItems, showBackDialog, shouldAutoPlay,showCancelBtnInActionView);
            startActivityWith2FA(context, binder.getObjectId(), intent);
        }
    }

    /**
     * navigate to pages/noted files view
     *
     * @param context
     *            Context
     * @param binder
     *            the binder
     * @param entity
     *            A Page or file object
     */
    public static void navigateToPageView2(@NonNull Context context,
                                           @Nullable final Board binder, @Nullable final EntityBase entity) {
        // No sort, refresh on and no extra bundle, so the intent carries sortType -1 and the
        // refresh flag.
        navigateToPageViewWithSort(context, binder, entity, null, null, true,null);
    }

    public static void navigateToPageViewWithSort(@NonNull Context context,
                                                  @Nullable final Board binder, @Nullable final EntityBase entity, FileListAdapter.SortField sortField, FileListAdapter.SortOrder sortOrder, boolean needReload,Bundle bundle) {

        Log.i("Navigator", "navigateToPageView()");
        if (!(entity instanceof BinderPage || entity instanceof File2)) {
            Log.w("Navigator", "openedPage need instanceof BinderPage or BinderFile");
            return;
        }
        if (context != null) {
            Intent intent = PagerActivity.getStartIntent(context, binder, entity);
            // Example: a sort field with a null order sends its value plus sortOrdering 0; a null
            // field sends sortType -1 and no sortOrdering key.
            if(sortField != null) {
                intent.putExtra("sortType", sortField.getValue());
                if(sortOrder != null ) {
                    intent.putExtra("sortOrdering", sortOrder.getValue());
                } else {
                    intent.putExtra("sortOrdering", 0);
                }
            } else {
                intent.putExtra("sortType", -1);
            }
            // The refresh extra is added only when true; false leaves the key absent instead of
            // storing false.
            if(needReload) {
                intent.putExtra("@pageview_refresh@", true);
            }
            if (bundle != null) {
                // The caller's bundle is merged last, so it can replace sortType, sortOrdering or
                // the refresh flag.
                intent.putExtras(bundle);
            }
            startActivityWith2FA(context, binder.getObjectId(), intent);
        }
    }

    public static void navigateToPageViewWithRefresh(@NonNull Context context,
                                                  @Nullable final Board binder, @Nullable final EntityBase entity,
                                                  boolean needReload) {
        Log.i("Navigator", "navigateToPageView()");
        if (!(entity instanceof BinderPage || entity instanceof File2)) {
            Log.w("Navigator", "openedPage need instanceof BinderPage or BinderFile");
            return;
        }
        if (context != null) {
             Intent intent = PagerActivity.getStartIntent(context, binder, entity);
            if (needReload) {
                intent.putExtra("@pageview_refresh@", true);
            }
            startActivityWith2FA(context, binder.getObjectId(), intent);
        }
    }

    public static void navigateToPageViewInFolder(@NonNull Context context,
                                                     @Nullable final Board binder, @Nullable final EntityBase entity,
                                                     boolean needReload, long textMessageId,BinderFolderVO binderFolderVO) {
        Log.i("Navigator", "navigateToPageView()");
        if (!(entity instanceof BinderPage || entity instanceof File2)) {
            Log.w("Navigator", "openedPage need instanceof BinderPage or BinderFile");
            return;
        }
        if (context != null) {
            // The text message id is passed to buildIntent with no title suffix, false, the folder
            // value object and no bundle.
            Intent intent = PagerActivity.buildIntent(context, binder, entity, textMessageId, null, false, binderFolderVO, null);
            if (needReload) {
                intent.putExtra("@pageview_refresh@", true);
            }
            startActivityWith2FA(context, binder.getObjectId(), intent);
        }
    }

    public static void navigateToPageViewMode(@NonNull Context context,
                                              @Nullable final Board binder, @Nullable final EntityBase entity,
             boolean isBindered, boolean backInBinderView, boolean backToHome) {
        Log.i("Navigator", "navigateToPageView()");
        if (!(entity instanceof BinderPage || entity instanceof File2)) {
            Log.w("Navigator", "openedPage need instanceof BinderPage or BinderFile");
            return;
        }
        if (context != null) {
             // Always passes true for the last getViewIntent argument; navigateToPageViewExtended
             // lets the caller choose it as isOwner.
             Intent intent = PagerActivity.getViewIntent(context, binder, entity, isBindered, backInBinderView,backToHome,true);
            startActivityWith2FA(context, binder.getObjectId(), intent);
        }
    }
    public static void navigateToPageViewExtended(@NonNull Context context,
                                                  @Nullable final Board binder, @Nullable final EntityBase entity,
                                                  boolean isBindered, boolean backInBinderView, boolean backToHome,boolean isOwner) {
        Log.i("Navigator", "navigateToPageView()");
        if (!(entity instanceof BinderPage || entity instanceof File2)) {
            Log.w("Navigator", "openedPage need instanceof BinderPage or BinderFile");
            return;
        }
        if (context != null) {
            Intent intent = PagerActivity.getViewIntent(context, binder, entity, isBindered, backInBinderView, backToHome,isOwner);
            startActivityWith2FA(context, binder.getObjectId(), intent);
        }
    }

    public static void navigateToPageViewWithBundle(@NonNull Context context,
                                                  @Nullable final Board binder, @Nullable final EntityBase entity,
                                                  boolean needReload, String titleSuffix,
                                                    BinderFolderVO binderFolderVO,Bundle bundle) {
        Log.i("Navigator", "navigateToPageView()");
        if (!(entity instanceof BinderPage || entity instanceof File2)) {
            Log.w("Navigator", "openedPage need instanceof BinderPage or BinderFile");
            return;
        }
        if (context != null) {
            // Passes -1 where navigateToPageViewInFolder passes a text message id, and true where
            // that method passes false.
            Intent intent = PagerActivity.buildIntent(context, binder, entity, -1, titleSuffix, true, binderFolderVO, bundle);
            if (needReload) {
                intent.putExtra("@pageview_refresh@", true);
            }
            startActivityWith2FA(context, binder.getObjectId(), intent);
        }
    }

    public static void navigateToRing(@NonNull Context context, EntityBase meetEntity, String meetId,
                                      RingCallManager.RingType ringType, boolean autoAccept) {
        navigateToRing(context, meetEntity, meetId, null, ringType, autoAccept, false);
    }

    public static void navigateToRing(@NonNull Context context, EntityBase meetEntity, String meetId, String accountId,
                                      RingCallManager.RingType ringType, boolean autoAccept, boolean fromNormalMIA) {
        boolean isUserBinder = meetEntity instanceof UserBinder;
        // A meet is read only from a UserBinder or MeetEntity; any other entity, or one whose meet
        // is null, is logged and dropped. Example: a File2 yields null and returns here.
        if ((isUserBinder ? ((UserBinder) meetEntity).getMeet()
                : meetEntity instanceof MeetEntity ? ((MeetEntity) meetEntity).getMeet() : null) == null) {
            Log.w("Navigator", "navigateToRing: invalid meet object!");
            return;
        }
        Log.i("Navigator", "navigateToRing: accountId={}, type={}, autoAccept={}, isFromNormalMIA={}", accountId,
                ringType, autoAccept, fromNormalMIA);
        if (context != null) {
            // The ring screen is the class registered for code 5.
            Intent intent = new Intent(context, getActivityClass(5));
            // setFlags replaces any flags rather than adding to them, leaving only
            // FLAG_ACTIVITY_NEW_TASK, so any context can start the ring screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (isUserBinder) {
                UserBinderVO userBinderVO = new UserBinderVO();
                userBinderVO.copyFrom((UserBinder) meetEntity);
                // Exactly one meet extra is added: UserBinderVO for a user binder, otherwise
                // MeetBinderObjectVO.
                intent.putExtra("UserBinderVO", ParcelUtils.wrap(userBinderVO));
            } else if (meetEntity instanceof MeetEntity) {
                intent.putExtra("MeetBinderObjectVO",
                        ParcelUtils.wrap(MeetBinderObjectVO.copyFrom((MeetEntity) meetEntity)));
            }
            // An empty or null account id adds no key, so the ring screen cannot tell it from one
            // that was never given.
            if (!TextUtils.isEmpty(accountId)) {
                intent.putExtra("account_id", accountId);
            }
            // ring_type is stored as the enum value itself; Java enums are Serializable, so it
            // fits as an extra.
            intent.putExtra("ring_type", ringType);
            intent.putExtra("auto_accept", autoAccept);
            intent.putExtra("fromNormalMIA", fromNormalMIA);
            context.startActivity(intent);
        }
    }

    public static void startFullscreenFragment(Context context, Class<? extends Fragment> fragmentClass, Bundle args) {
        // Hosts the fragment full screen in the code-8 activity; the fragment is named by class
        // name and gets its args under "primary_fragment_args".
        Intent intent = new Intent(context, getActivityClass(8));
        intent.putExtra("force_fullscreen", true);
        String className = fragmentClass.getName();
        if (!TextUtils.isEmpty(className)) {
            intent.putExtra("primary_fragment_clazz", className);
        }
        // A null args leaves the key absent, unlike openFlow, which always sets it.
        if (args != null) {
            intent.putExtra("primary_fragment_args", args);
        }
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Brings the running live meet back to the front.
     */
    public static void bringLiveMeetToFront() {
        // Uses the application context, which has no task of its own, so FLAG_ACTIVITY_NEW_TASK is
        // required.
        Intent intent = new Intent(ApplicationDelegate.getAppContext(), LiveMeetActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP finishes activities stacked above an existing LiveMeetActivity
        // in its task so the meet screen is shown again.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ApplicationDelegate.getAppContext().startActivity(intent);
    }

    public static Class<? extends Activity> getProjectActivityClass(Class<? extends Activity> defaultClass) {
        // In client-project mode every caller gets ClientProjectActivity whatever default it
        // passed.
        return FeatureConfig.isClientProject() ? ClientProjectActivity.class : defaultClass;
    }

    public static void exitApp(Context context) {
        ExitActivity.start(context);
    }

    public static Class getActivityClass(int requestCode) {
        // Example: code 8 returns MXStackActivity after the static block; an unregistered code
        // such as 6 throws IllegalArgumentException with "Class not found for #6".
        Class cls = activityClasses.get(requestCode);
        if (cls == null) {
            throw new IllegalArgumentException(String.format("Class not found for #%d", requestCode));
        }
        return cls;
    }

    /**
     * Register a new class
     * 
     * @param requestCode
     * @param cls
     */
    public static void registerActivityClass(int requestCode, Class cls) {
        // Adds or replaces the class for a code; methods that name a class directly, such as
        // navigateToMeetScheduler and the sign detail openers, are not affected.
        activityClasses.put(requestCode, cls);
    }

    /**
     * Starts the intent only after a binder's 2FA check passes, when one is configured. The gate
     * is the boolean callback of a ChatController cached under the binder's object id.
     */
    private static void startActivityWith2FA(Context context, String objectId, Intent intent) {
        Log.i("Navigator", "check2FA() called with: context = {}, binderId = {}, intent = {}", context, objectId, intent);

        // The controller is looked up per object id; without one, or when its callback is null,
        // the intent starts at once.
        ChatController controller = (ChatController) KeyedCache.getInstance().get(objectId, "ChatController");
        if (controller == null || controller.getBooleanCallback() == null) {
            Log.i("Navigator", "check2FA: No 2FA required");
            context.startActivity(intent);
            return;
        }

        View decoView = null;
        // The content view is found only for an Activity context; for other contexts the check
        // gets a null view.
        if (context != null && context instanceof Activity) {
            decoView = ((Activity) context).findViewById(android.R.id.content);
        }
        controller.getBooleanCallback().check(decoView, new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {

                Log.i("Navigator", "check2FA: onCompleted() called with: result = {}", aBoolean);
                // A false result leaves the screen unopened; the only trace is the log line above.
                if (aBoolean) {
                    context.startActivity(intent);
                }
            }

            @Override
            public void onError(int code, String message) {
                // On error nothing is started; the code and message are only logged.
                Log.e("Navigator", "check2FA: onError() called with: errorCode = {}, errorMsg = {}", code, message);
            }
        });
    }


    /**
     * Adapts openFlow to the Unit-returning callback given to observeOnline and returns null for
     * it; this is the only adapter that forwards the caller's validNetwork.
     */
    private static Unit invokeOpenFlowWithMode(@NonNull Context context, @NonNull Activity2 flow,
                                                       Bundle bundle, boolean validNetwork, Boolean result) {
        openFlow(context, flow, bundle, validNetwork);
        return null;
    }

    private static Unit invokeOpenFlowWithKeyboard(@NonNull Context context, @NonNull Activity2 flow,
                                                       Bundle bundle, Boolean result) {
        // validNetwork is fixed to true, so page and file flows open in the page view.
        openFlow(context, flow, bundle, true);
        return null;
    }

    private static Unit invokeOpenFlow(@NonNull Context context, @NonNull Activity2 flow,
                                                       Bundle bundle, Boolean result) {
        // Same as invokeOpenFlowWithKeyboard; the feed variant reaches openFlow with validNetwork
        // true.
        openFlow(context, flow, bundle, true);
        return null;
    }

    private static Unit invokeOpenFlowDefault(@NonNull Context context, @NonNull Activity2 flow,
                                                       Bundle bundle, Boolean result) {
        // The navigateToFlow adapter, again with validNetwork true.
        openFlow(context, flow, bundle, true);
        return null;
    }

    private static Unit openSignDetail(String binderId, SignatureFile file, @NonNull Context ctx, Boolean result) {
        final Bundle bundle = new Bundle();
        // The detail fragment receives the binder id as a string and a BinderFileVO copy of the
        // signature file.
        bundle.putString("binderId", binderId);
        BinderFileVO fileVO = new BinderFileVO();
        fileVO.copyFrom(file);
        bundle.putParcelable("BinderFileVO", ParcelUtils.wrap(fileVO));
        // Opens in MXStackActivity by class, tagged "SignFlowDetailsFragment", without a registry
        // lookup.
        UIDeviceHelper.startStackActivityWithTag(ctx, MXStackActivity.class,
                SignFlowDetailsFragment.class.getName(), bundle, "SignFlowDetailsFragment");
        return null;
    }

    private static Unit openSignDetailFrom(String binderId,int isFrom,long feedSequence, SignatureFile file, @NonNull Context ctx, Boolean result) {
        final Bundle bundle = new Bundle();
        bundle.putString("binderId", binderId);
        // isFrom is stored under "arg_start_from_tag" and the sequence under "feed_sequence", next
        // to the same binder id and file entries as openSignDetail.
        bundle.putInt("arg_start_from_tag", isFrom);
        bundle.putLong("feed_sequence", feedSequence);
        BinderFileVO fileVO = new BinderFileVO();
        fileVO.copyFrom(file);
        bundle.putParcelable("BinderFileVO", ParcelUtils.wrap(fileVO));
        UIDeviceHelper.startStackActivityWithTag(ctx, MXStackActivity.class,
                SignFlowDetailsFragment.class.getName(), bundle, "SignFlowDetailsFragment");
        return null;
    }
    /**
     * The Activity class registered for a request code (see getActivityClass), under the names the
     * screens use for the host they open a fragment in.
     */
    public static Class getStackActivityClass(int requestCode) {
        return getActivityClass(requestCode);
    }

    public static Class getContainerId(int requestCode) {
        // Returns the registered activity class, not a container id; an unregistered code throws
        // IllegalArgumentException as in getActivityClass.
        return getActivityClass(requestCode);
    }

    public static Class getDestination(int requestCode) {
        // Same lookup as getActivityClass.
        return getActivityClass(requestCode);
    }

    public static Class getTransitionOptions(int requestCode) {
        // Same lookup as getActivityClass; no transition options are built.
        return getActivityClass(requestCode);
    }

    public static Class of(int requestCode) {
        // Shortest alias of getActivityClass.
        return getActivityClass(requestCode);
    }

    /**
     * The activity to open for the given one: ClientProjectActivity in client-project mode.
     */
    public static Class<? extends Activity> resolveActivityClass(Class<? extends Activity> defaultClass) {
        // Forwards to getProjectActivityClass.
        return getProjectActivityClass(defaultClass);
    }

    /**
     * Opens the fragment full screen in the code-8 stack activity.
     */
    public static void navigateToFullscreenFragment(Context context, Class<? extends Fragment> fragmentClass, Bundle args) {
        // Forwards to startFullscreenFragment, so the fragment opens with "force_fullscreen" set.
        startFullscreenFragment(context, fragmentClass, args);
    }

    public static void openFragment(Context context, Class<? extends Fragment> fragmentClass, Bundle args) {
        // Another name for startFullscreenFragment.
        startFullscreenFragment(context, fragmentClass, args);
    }

    public static void startFragment(Context context, Class<? extends Fragment> fragmentClass, Bundle args) {
        // Another name for startFullscreenFragment.
        startFullscreenFragment(context, fragmentClass, args);
    }

    /**
     * Opens the launcher's main window (the dashboard in dashboard mode, else the tabbed main
     * screen) as the root of a new task, with the given data and source tag.
     */
    public static void openMainScreen(@NonNull Context context, @Nullable Uri data, @Nullable String fromTag) {
        Log.i("Navigator", "openMainScreen: from={}", fromTag);
        Intent intent;
        // Dashboard mode is read from the board manager each call, so the screen can change
        // between calls.
        if (MepCoreManager.getInstance().getBoardManager().isDashboardMode()) {
            intent = DashboardActivity.createIntentWithTag(context, fromTag);
        } else {
            intent = MainActivity.createIntentWithTag(context, fromTag);
        }
        if (data != null) {
            // The uri is set only when given, so a null keeps whatever data the factory method
            // set.
            intent.setData(data);
        }
        // NEW_TASK with CLEAR_TASK finishes every activity in the target task before the main
        // screen starts, so back does not return to them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens onboarding (sign in / sign up) with the given link; with clearTask it becomes the root
     * of a new task.
     */
    public static void openBoardingScreen(@NonNull Context context, @Nullable Uri data, @Nullable String fromTag,
                                          boolean clearTask) {
        Log.i("Navigator", "openBoardingScreen: from={}, data={}", fromTag, data);
        Intent intent = OnBoardingActivity.createDataIntent(context, data, fromTag);
        // clearTask wins: it wipes the task even for an Activity context. Without it, only an
        // Application context gets NEW_TASK.
        if (clearTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Shares what the bundle holds (Intent.EXTRA_TEXT, EXTRA_SUBJECT...) through the system chooser.
     */
    public static void openShare(@NonNull Context context, @Nullable Bundle data) {
        Intent send = new Intent(Intent.ACTION_SEND);
        // The type is always text/plain, whatever extras the bundle holds.
        send.setType("text/plain");
        if (data != null) {
            send.putExtras(data);
        }
        // A null title lets the system choose the chooser's title.
        Intent chooser = Intent.createChooser(send, null);
        // The flag is added to the chooser, the intent actually started; a non-Activity context
        // needs it to launch.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /**
     * Audio call: see navigateToAudioCall.
     */
    public static void startAudioCall(@NonNull Context context, @Nullable CallHost call, Bundle bundle) {
        // Forwards to navigateToAudioCall.
        navigateToAudioCall(context, call, bundle);
    }

    public static void startCall(@NonNull Context context, @Nullable CallHost call, Bundle bundle) {
        // Another name for navigateToAudioCall.
        navigateToAudioCall(context, call, bundle);
    }

    public static void openCall(@NonNull Context context, @Nullable CallHost call, Bundle bundle) {
        // Overload taking a CallHost; it reaches navigateToAudioCall.
        navigateToAudioCall(context, call, bundle);
    }

    public static void openCall(@NonNull Context context, @Nullable Call call, Bundle bundle) {
        // Overload taking a Call; it reaches navigateToLiveMeetWithCall instead. A bare null for
        // the call matches both overloads and does not compile, so it must be cast.
        navigateToLiveMeetWithCall(context, call, bundle);
    }

    /**
     * The live meet screen: see navigateToLiveMeet.
     */
    public static void openMeet(@NonNull Context context, @Nullable Bundle args) {
        // Forwards to navigateToLiveMeet, which uses createIntent mode 2.
        navigateToLiveMeet(context, args);
    }

    /**
     * The start-meet screen (CallNowFragment) with the topic and invitees of the bundle.
     */
    public static void startMeet(@NonNull Context context, Bundle bundle) {
        // The bundle goes to CallNowFragment unchanged.
        navigateToMeetEditFragment(context, bundle);
    }

    public static void startMeetWithInvitees(@NonNull Context context, Bundle bundle) {
        // Same target as startMeet; the bundle alone carries the invitees.
        navigateToMeetEditFragment(context, bundle);
    }

    /**
     * Edits a recurring meet; scope is the recurring save type.
     */
    public static void navigateToRecurringMeetEdit(@NonNull Context context, UserBinder meetBinder, int scope) {
        // scope is stored as "RecurringMeetSaveType".
        navigateToMeetFlowEdit(context, meetBinder, scope);
    }

    public static void navigateToRingWithAccount(@NonNull Context context, EntityBase meetEntity, String meetId,
                                                 String accountId, RingCallManager.RingType ringType,
                                                 boolean autoAccept, boolean fromNormalMIA) {
        // Full-argument form of navigateToRing under another name.
        navigateToRing(context, meetEntity, meetId, accountId, ringType, autoAccept, fromNormalMIA);
    }

    /**
     * Flow detail: see navigateToFlowWithKeyboard.
     */
    public static void showFlow(@NonNull Context context, @Nullable Activity2 flow, boolean showKeyboard) {
        // Forwards to navigateToFlowWithKeyboard; the screen opens only after observeOnline calls
        // back.
        navigateToFlowWithKeyboard(context, flow, showKeyboard);
    }

    public static void showFlowDetail(@NonNull Context context, @Nullable Activity2 flow, boolean showKeyboard) {
        // Same as showFlow.
        navigateToFlowWithKeyboard(context, flow, showKeyboard);
    }

    public static void openBinderFlow(@NonNull Context context, @Nullable Activity2 flow, boolean showKeyboard) {
        // Same as showFlow.
        navigateToFlowWithKeyboard(context, flow, showKeyboard);
    }

    /**
     * A page or file in the page view: see navigateToPageView2.
     */
    public static void openPage(@NonNull Context context, @Nullable Board binder, @Nullable EntityBase page) {
        // Page view with default sort and refresh on.
        navigateToPageView2(context, binder, page);
    }

    public static void openFile(@NonNull Context context, @Nullable Board binder, @Nullable EntityBase file) {
        // Same path as openPage; a File2 or BinderPage is accepted under either name.
        navigateToPageView2(context, binder, file);
    }

    public static void openFile(@NonNull Context context, @Nullable Board binder, @Nullable EntityBase file,
                                FileListAdapter.SortField sortField, FileListAdapter.SortOrder sortOrder,
                                boolean needReload, Bundle bundle) {
        // Forwards every sort and bundle argument to navigateToPageViewWithSort.
        navigateToPageViewWithSort(context, binder, file, sortField, sortOrder, needReload, bundle);
    }

    public static void openFile(@NonNull Context context, @Nullable Board binder, @Nullable EntityBase file,
                                boolean needReload, String titleSuffix, BinderFolderVO folderVO, Bundle bundle) {
        // Forwards to navigateToPageViewWithBundle, which passes -1 as the message id.
        navigateToPageViewWithBundle(context, binder, file, needReload, titleSuffix, folderVO, bundle);
    }

    public static void openFileWithOptions(@NonNull Context context, @Nullable Board binder, @Nullable EntityBase file,
                                           boolean isBindered, boolean backInBinderView, boolean backToHome) {
        // getViewIntent with isOwner true.
        navigateToPageViewMode(context, binder, file, isBindered, backInBinderView, backToHome);
    }

    public static void navigateToAnnotationAtPageViewWithFlag(@NonNull Context context, @Nullable Board binder,
                                                              @Nullable EntityBase entity, boolean drawShape) {
        // Forwards to the auto-annotation variant, not the whiteboard one.
        navigateToAnnotationAtPageView(context, binder, entity, drawShape);
    }

    public static void navigateToAutoRecordingAtPageView2(@NonNull Context context, @Nullable Board binder,
                                                          @Nullable EntityBase entity) {
        // Forwards to navigateToAutoRecordingAtPageView.
        navigateToAutoRecordingAtPageView(context, binder, entity);
    }

    public static void navigateToBinderClipAtPageView2(@NonNull Context context, @Nullable UserBinder userBinder,
                                                       @Nullable Folder folder) {
        // Binder clip view with no 2FA gate.
        navigateToBinderClipAtPageView(context, userBinder, folder);
    }

    public static void startBinderClip(@NonNull Context context, @Nullable UserBinder userBinder, @Nullable Folder folder) {
        // Same as navigateToBinderClipAtPageView2.
        navigateToBinderClipAtPageView(context, userBinder, folder);
    }

    /**
     * Views a signature file: see navigateToSignAtFileView.
     */
    public static void openSignatureFile(@NonNull Context context, @Nullable Board binder,
                                         @Nullable SignatureFile file, boolean drawShape) {
        // View mode with comments off.
        navigateToSignAtFileView(context, binder, file, drawShape);
    }

    public static void openSignatureFile(@NonNull Context context, @Nullable Board binder, @Nullable SignatureFile file,
                                         boolean drawShape, boolean openComment, Bundle bundle) {
        // Passes the comment flag and bundle through to getPageIntent.
        navigateToSignAtFileWithComment(context, binder, file, drawShape, openComment, bundle);
    }

    public static void openSignFile(@NonNull Context context, @Nullable Board binder,
                                    @Nullable SignatureFile file, boolean drawShape) {
        // Same as openSignatureFile with four arguments.
        navigateToSignAtFileView(context, binder, file, drawShape);
    }

    public static void openSignature(@NonNull Context context, @Nullable Board binder,
                                     @Nullable SignatureFile file, boolean drawShape) {
        // View mode; the overload taking a binder id opens SIGN mode instead.
        navigateToSignAtFileView(context, binder, file, drawShape);
    }

    /**
     * Opens the signature file of the binder for signing.
     */
    public static void openSignature(@NonNull Context context, String binderId, @Nullable SignatureFile file) {
        // A new Board carrying only the object id is built; that id also keys the 2FA check.
        Board binder = new Board();
        binder.setObjectId(binderId);
        // drawShape false and annotation id 0 are passed to SIGN mode.
        navigateToSignAtFile2(context, binder, file, false, 0);
    }

    /**
     * Views the signature file reached from the feed with the given sequence.
     */
    public static void navigateToFile(@NonNull Context context, @Nullable Board binder, @Nullable SignatureFile file,
                                      boolean drawShape, long feedSequence) {
        Bundle bundle = new Bundle();
        // The feed sequence travels in the bundle that getPageIntent receives, with comments off.
        bundle.putLong("feed_sequence", feedSequence);
        navigateToSignAtFileWithComment(context, binder, file, drawShape, false, bundle);
    }

    /**
     * Sign flow details, started from the given place (arg_start_from_tag) and feed.
     */
    public static void navigateToSignDetailFrom(@NonNull Context context, String binderId, SignatureFile file,
                                                int isFrom, long feedSequence) {
        // Forwards to the five-argument navigateToSignDetail.
        navigateToSignDetail(context, binderId, file, isFrom, feedSequence);
    }

    /**
     * The attachment of a to-do, signature file or transaction in the page view.
     */
    public static void navigateToTodo(@NonNull Context context, @Nullable Board binder, @Nullable Task2 todo,
                                      @Nullable EntityBase attachment) {
        // Uses the to-do defaults of navigateToAttachmentsPageViewDefault.
        navigateToAttachmentsPageViewDefault(context, binder, todo, attachment);
    }

    public static void openTodoAttachment(@NonNull Context context, @Nullable Board binder, @Nullable Task2 todo,
                                          @Nullable EntityBase attachment) {
        // Same as navigateToTodo.
        navigateToAttachmentsPageViewDefault(context, binder, todo, attachment);
    }

    public static void navigateToSignature(@NonNull Context context, @Nullable Board binder,
                                           @Nullable SignatureFile signatureFile, @Nullable EntityBase attachment) {
        // Signature attachments with the fixed flags of navigateToSignatureAttachmentsPageView.
        navigateToSignatureAttachmentsPageView(context, binder, signatureFile, attachment);
    }

    public static void openSignatureAttachment(@NonNull Context context, @Nullable Board binder,
                                               @Nullable SignatureFile signatureFile, @Nullable EntityBase attachment) {
        // Same as navigateToSignature.
        navigateToSignatureAttachmentsPageView(context, binder, signatureFile, attachment);
    }

    public static void navigateToTransaction(@NonNull Context context, @Nullable Board binder,
                                             @Nullable Transaction transaction, @Nullable EntityBase attachment) {
        // Transaction attachment opened with the fixed in-binder flags.
        navigateToAttachmentsPageViewInBinder(context, binder, transaction, attachment);
    }

    public static void openTransactionAttachment(@NonNull Context context, @Nullable Board binder,
                                                 @Nullable Transaction transaction, @Nullable EntityBase attachment) {
        // Same as navigateToTransaction.
        navigateToAttachmentsPageViewInBinder(context, binder, transaction, attachment);
    }
}
