/*
 * Static helpers that the UI calls to open links, files and media, to start and finish the
 * fragment-hosting stack activities, and to show toasts, snackbars and the soft keyboard. Stack
 * screens are opened through MXStackActivity subclasses: the launch methods put the fragment class
 * name and its argument bundle into the intent, and many of the start, launch and show methods are
 * thin aliases that end in launchStackActivity, launchStackActivityForResult or
 * launchFromFragment. A meeting recording goes from openMeetBoard to playMeetRecording and then to
 * the VTT player, to openFile or to a failure toast, and openFile sends .mov paths through a
 * warning alert first. The only shared state is lastToast, which showSingleToast sets and reset
 * clears. FLAG_ACTIVITY_NEW_TASK is added where the code checks for an Application context, or
 * unconditionally where the intent may start from any context.
 */
package com.belrazo.binder.ui.util;

import app.core.InteractorFactory;

import app.core2.ApplicationDelegate;

import meet.brief.MeetFloatingIndicator;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;

import app.core2.BbcodePreviewFragment;

import app.model.UserBinder;
import app.model.Resource;

import app.binder.ResultCallback2;

import app.events2.Notice;

import app.image.AppManager;
import app.image.MemberRequestsView;
import app.image.SharedPrefsUtil;
import app.image.SnackbarUtils;
import app.image.UrlUtil;

import app.util2.MediaIntentLauncher;

import parcel.ParcelUtils;

import org.greenrobot.eventbus.EventBus;

import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.meet.ring.MeetRingActivity;
import com.belrazo.binder.ui.player.PlayerActivity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.account.MultiMeetRingActivity;
import com.belrazo.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

public class UIDeviceHelper {
    private static final String TAG = "UIDevice";
    /**
     * Holds the toast last shown by showSingleToast so the next call can cancel it before showing
     * its own. reset cancels and clears it, and the other toast methods never touch it.
     */
    private static Toast lastToast;

    /**
     * Delegates straight to openUri, so the URL goes to whatever app resolves ACTION_VIEW for it.
     * When none does, only a warning is logged.
     */
    public static void openUrl(Context context, String url, boolean isJoin) {
        openUri(context, Uri.parse(url));
    }

    public static void openZoomUrl(Context context, String url, boolean isJoin) {
        // The probe intent carries only the bare custom scheme, so resolving it tells whether any
        // installed app handles that scheme, whatever the actual meeting URL is.
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("zoomus://"));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            Log.d(TAG, "launchZoomUrl: app installed, isJoin={}", isJoin);
            // Only an installed handler plus a join request sends the URL straight to the named
            // package and activity. Every other case falls through to the generic view intent
            // below; for example, isJoin false with the app installed still opens the URL through
            // openUri.
            if (isJoin) {
                startViewIntent(context, Uri.parse(url), "us.zoom.videomeetings", "com.zipow.videobox.JoinByURLActivity");
                return;
            }
        }
        openUri(context, Uri.parse(url));
    }

    public static void openUri(Context context, Uri uri) {
        startViewIntent(context, uri, null, null);
    }

    public static void startViewIntent(Context context, Uri uri, String packageName, String className) {
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK;
        // an Activity context keeps the new screen in the caller's task.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The explicit component is set only when both names are non-empty. Passing null for
        // either keeps an implicit intent that any matching app can answer.
        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(className)) {
            intent.setComponent(new ComponentName(packageName, className));
        }
        // Resolving first means a missing target is logged instead of throwing
        // ActivityNotFoundException from startActivity. With an explicit component, resolution
        // fails when that package or activity is absent.
        if (canResolveIntent(context, intent)) {
            context.startActivity(intent);
        } else {
            Log.w(TAG, "Intent {} not found", intent);
        }
    }

    /**
     * Unlike startViewIntent, this always adds FLAG_ACTIVITY_NEW_TASK and does not resolve first;
     * a missing handler is caught and printed instead. A null context, a null URL, or a URL that
     * UrlUtil.toUri returns null for ends the call with nothing opened.
     */
    public static void openWebUrl(Context context, URL url) {
        if (context == null || url == null) {
            return;
        }
        Uri uri = UrlUtil.toUri(url);
        if (uri == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false for a null context or intent, so callers can pass either without checking.
     */
    public static boolean canResolveIntent(Context context, Intent intent) {
        return intent != null && context != null && intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static void playVideo(Context context, Uri uri) {
        // The explicit PlayerActivity component is combined with the player action, the app's own
        // package and the default category. setFlags replaces any earlier flags with
        // FLAG_ACTIVITY_NEW_TASK alone, which lets a non-Activity context start it.
        // startPlayerActivity builds the identical intent.
        Intent intent = new Intent(ApplicationDelegate.getContext(), PlayerActivity.class);
        intent.setPackage(context.getPackageName());
        intent.setData(uri);
        intent.putExtra("extension", (String)null);
        intent.setAction("com.belrazo.binder.player.action.VIEW");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory("android.intent.category.DEFAULT");
        context.startActivity(intent);
    }

    public static void playMeetRecording(Context context, UserBinder userBinder) {
        Log.d(TAG, "playMeetRecording: ");
        // A binder with a VTT track goes to the VTT player. Otherwise the recording resource's
        // file path is opened through openFile, and a missing resource ends in a failure toast.
        if (userBinder.hasVtt()) {
            playVideoWithVtt(context, userBinder);
            return;
        }
        Resource recording = userBinder.getRecordingResource();
        if (recording != null) {
            openFile(context, recording.getFilePath());
        } else {
            Log.w(TAG, "playMeetRecording: invalid meeting record!");
            showToast(context, context.getString(R.string.Failed));
        }
    }

    /**
     * Reports to resultCallback2 first and then always tries to show something. An empty id
     * reports error 404 and opens fallbackPath. A found binder plays its recording, and a null
     * binder or a query error opens fallbackPath. fallbackPath must be non-null whenever one of
     * these fallbacks can run, because openFile lowercases it.
     */
    public static void openMeetBoard(Context context, String meetBoardId, String fallbackPath, ResultCallback2<Void> resultCallback2) {
        if (TextUtils.isEmpty(meetBoardId)) {
            if (resultCallback2 != null) {
                resultCallback2.onError(404, "invalid meet board");
            }
            openFile(context, fallbackPath);
            return;
        }
        InteractorFactory.getInstance().getNotificationInteractor().queryUserBinder(null, meetBoardId, null, false, new ResultCallback2<UserBinder>() {
            @Override
            public void onResult(UserBinder userBinder) {
                ResultCallback2 callback = resultCallback2;
                if (callback != null) {
                    // The caller only learns that the query finished; the binder itself is not
                    // passed on, and playback starts after this callback returns.
                    callback.onResult(null);
                }
                if (userBinder != null) {
                    playMeetRecording(context, userBinder);
                } else {
                    openFile(context, fallbackPath);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                ResultCallback2 callback = resultCallback2;
                if (callback != null) {
                    // The error code and message are forwarded unchanged, and the fallback file is
                    // still opened afterwards.
                    callback.onError(errorCode, message);
                }
                openFile(context, fallbackPath);
            }
        });
    }

    public static void playMedia(Context context, Uri uri) {
        startPlayerActivity(context, uri);
    }

    public static void openFile(Context context, String path) {
        // The check is case-insensitive. For example, "clip.MOV" lowercases to "clip.mov" and
        // shows the warning alert, whose action opens the file through retryOpenFile, while
        // "clip.mp4" opens directly. path must be non-null.
        if (path.toLowerCase().endsWith(".mov")) {
            MXAlertDialog.showAlert(context, context.getString(R.string.Mov_file_play_warning), () -> retryOpenFile(context, path));
        } else {
            openFileWithApp(context, path);
        }
    }

    private static void playVideoWithVtt(Context context, UserBinder userBinder) {
        Log.d(TAG, "playVideoWithVTT: ");
        // The implicit action is limited to the app's own package, so only a component of this app
        // that declares that action can receive it. The binder travels as a parceled UserBinderVO
        // under the "UserBinderVO" extra.
        Intent intent = new Intent("com.belrazo.binder.player.vtt.action.VIEW");
        intent.putExtra("UserBinderVO", ParcelUtils.wrap(UserBinderVO.fromUserBinder(userBinder)));
        intent.setPackage(context.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory("android.intent.category.DEFAULT");
        context.startActivity(intent);
    }

    /**
     * Does nothing unless the activity is an MXStackActivity.
     */
    public static void popFragment(Activity activity) {
        if (isStackActivity(activity)) {
            ((MXStackActivity)activity).popFragment();
        }
    }

    public static void addFragment(Activity activity, Fragment fragment, Bundle bundle, boolean withAnimation) {
        addFragmentToStack(activity, fragment, bundle, withAnimation, null);
    }

    public static void addFragmentToStack(Activity activity, Fragment fragment, Bundle bundle, boolean withAnimation, String tag) {
        if (activity == null || fragment == null) {
            return;
        }
        // Arguments are attached before the type check, so the fragment gets the bundle even when
        // the activity is not a stack activity and the push is skipped.
        fragment.setArguments(bundle);
        if (isStackActivity(activity)) {
            ((MXStackActivity) activity).pushFragment(fragment, tag);
        }
    }

    public static void addFragmentByClass(Activity activity, final Class<? extends Fragment> cls, Bundle bundle, boolean withAnimation, String tag) {
        // The fragment is created with no arguments, and addFragmentToStack then replaces them
        // with bundle. cls must be non-null because its name is read here.
        addFragmentToStack(activity, Fragment.instantiate(activity, cls.getName(), null), bundle, withAnimation, tag);
    }

    public static void shareText(Context context, String subject, String text) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        // The share target opens as its own document.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser shows the share picker on each call. FLAG_ACTIVITY_NEW_TASK on the chooser
        // lets the call work from a non-Activity context.
        Intent createChooser = Intent.createChooser(intent, context.getString(R.string.Share));
        createChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(createChooser);
    }

    /**
     * fragmentClass must be non-null; only its class name is passed on, and the stack activity
     * receives it as a string extra.
     */
    public static void startFragmentActivity(Context context, Class<? extends MXStackActivity> cls, Class<? extends Fragment> fragmentClass, Bundle bundle) {
        startStackActivity(context, cls, fragmentClass.getName(), bundle);
    }

    /**
     * Opens the fragment in the given stack activity (see startStackActivityWithTag).
     */
    public static void showFragment(Context context, Class<? extends MXStackActivity> cls, String fragmentClassName, Bundle bundle, String tag) {
        startStackActivityWithTag(context, cls, fragmentClassName, bundle, tag);
    }

    public static void showFragmentForResult(Activity activity, int requestCode, Class<? extends MXStackActivity> cls, String fragmentClassName, Bundle bundle, String tag) {
        startStackActivityForResultWithTag(activity, requestCode, cls, fragmentClassName, bundle, tag);
    }

    /** Back to the running meeting's own screen (from its floating window). */
    public static void rejoinMeet() {
        // Makes the same call as exitFloating, without the log line.
        MeetFloatingIndicator.getInstance().switchToFullScreen();
    }

    /**
     * Drops what the UI still shows for the signed-out user: the last toast and the progress HUD.
     */
    public static void reset() {
        // The field is copied and nulled before cancel. A toast shown by showSingleToast after
        // reset therefore starts with nothing to cancel.
        Toast toast = lastToast;
        lastToast = null;
        if (toast != null) {
            toast.cancel();
        }
        ProgressHudManager.dismiss();
    }

    public static void startStackActivity(Context context, Class<? extends MXStackActivity> cls, String fragmentClassName, Bundle bundle) {
        startStackActivityWithFlag(context, cls, fragmentClassName, bundle, false);
    }

    public static void startStackActivityWithTag(Context context, Class<? extends MXStackActivity> cls, String fragmentClassName, Bundle bundle, String tag) {
        launchStackActivity(context, cls, fragmentClassName, bundle, tag, false, 0);
    }

    /**
     * Central builder for plain stack-activity launches. The fragment class name and its arguments
     * travel as the "primary_fragment_clazz" and "primary_fragment_args" extras, the same keys the
     * for-result, fragment and launcher variants use. An empty class name or a null bundle leaves
     * that extra out. A flags value of 0 adds nothing, and any other value is OR-ed on after
     * FLAG_ACTIVITY_NEW_TASK when the context is an Application.
     */
    public static void launchStackActivity(Context context, Class<? extends MXStackActivity> cls, String fragmentClassName, Bundle bundle, String tag, boolean noAnimation, int flags) {
        Intent intent = new Intent(context, cls);
        if (!TextUtils.isEmpty(fragmentClassName)) {
            intent.putExtra("primary_fragment_clazz", fragmentClassName);
        }
        if (bundle != null) {
            intent.putExtra("primary_fragment_args", bundle);
        }
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (flags != 0) {
            intent.addFlags(flags);
        }
        context.startActivity(intent);
    }

    public static void startStackActivityWithFlag(Context context, Class<? extends MXStackActivity> cls, String fragmentClassName, Bundle bundle, boolean noAnimation) {
        launchStackActivity(context, cls, fragmentClassName, bundle, null, noAnimation, 0);
    }

    public static void startStackActivityForResult(Activity activity, int requestCode, Class<? extends MXStackActivity> cls, String fragmentClassName, Bundle bundle) {
        launchStackActivityForResult(activity, requestCode, cls, fragmentClassName, bundle, null, false);
    }

    public static void startStackActivityForResultWithTag(Activity activity, int requestCode, Class<? extends MXStackActivity> cls, String fragmentClassName, Bundle bundle, String tag) {
        launchStackActivityForResult(activity, requestCode, cls, fragmentClassName, bundle, tag, false);
    }

    /**
     * A null activity returns silently. The result comes back to the activity's onActivityResult
     * with requestCode. noAnimation adds FLAG_ACTIVITY_NO_ANIMATION, and no FLAG_ACTIVITY_NEW_TASK
     * is added because the caller is an Activity.
     */
    public static void launchStackActivityForResult(Activity activity, int requestCode, Class<? extends MXStackActivity> cls, String fragmentClassName, Bundle bundle, String tag, boolean noAnimation) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, cls);
        if (!TextUtils.isEmpty(fragmentClassName)) {
            intent.putExtra("primary_fragment_clazz", fragmentClassName);
        }
        if (bundle != null) {
            intent.putExtra("primary_fragment_args", bundle);
        }
        if (noAnimation) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startStackActivityForResultFlag(Activity activity, int requestCode, Class<? extends MXStackActivity> cls, String fragmentClassName, Bundle bundle, boolean noAnimation) {
        launchStackActivityForResult(activity, requestCode, cls, fragmentClassName, bundle, null, noAnimation);
    }

    public static void startStackActivityFromFragment(Context context, Fragment fragment, int requestCode, Class<? extends MXStackActivity> cls, String fragmentClassName, Bundle bundle) {
        launchFromFragment(context, fragment, requestCode, cls, fragmentClassName, bundle, null);
    }

    /**
     * context only builds the intent. The result is delivered to the fragment's onActivityResult
     * with requestCode, so fragment must be non-null and attached to a host.
     */
    public static void launchFromFragment(Context context, Fragment fragment, int requestCode, Class<? extends MXStackActivity> cls, String fragmentClassName, Bundle bundle, String tag) {
        Intent intent = new Intent(context, cls);
        if (!TextUtils.isEmpty(fragmentClassName)) {
            intent.putExtra("primary_fragment_clazz", fragmentClassName);
        }
        if (bundle != null) {
            intent.putExtra("primary_fragment_args", bundle);
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * The result goes to the callback that activityResultLauncher was registered with, not to
     * onActivityResult, so no request code is needed.
     */
    public static void launchWithLauncher(Context context, ActivityResultLauncher<Intent> activityResultLauncher, Class<? extends MXStackActivity> cls, String fragmentClassName, Bundle bundle) {
        Intent intent = new Intent(context, cls);
        if (!TextUtils.isEmpty(fragmentClassName)) {
            intent.putExtra("primary_fragment_clazz", fragmentClassName);
        }
        if (bundle != null) {
            intent.putExtra("primary_fragment_args", bundle);
        }
        activityResultLauncher.launch(intent);
    }

    public static void showCustomToast(Context context, String message) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_customize_toast, null);
        TextView textView = view.findViewById(R.id.tv_message);
        // The width is the screen width minus 48dp. For example, a 1080px screen at density 3.0
        // gives 1080 - 144 = 936px for the message.
        textView.getLayoutParams().width = (int)getScreenSize(context).width - dpToPx(context, 48.0f);
        textView.setText(message);
        showToastView(context, view);
    }

    public static void showCallFailedDialog(Context context) {
        // The alert's action is a no-op, so the alert only informs the user.
        MXAlertDialog.showAlert(context, ApplicationDelegate.getString2(R.string.Unable_to_make_the_call_Please_try_again_later), () -> doNothing());
    }

    private static void doNothing() {}

    /**
     * Only stack activities are finished; any other activity is left open. On tablets,
     * overridePendingTransition(0, 0) right after finish() suppresses the exit animation.
     */
    public static void finishActivity(Activity activity) {
        if (isStackActivity(activity)) {
            activity.finish();
            if (AndroidUtils.isTablet(activity)) {
                activity.overridePendingTransition(0, 0);
            }
        }
    }

    public static void showToastView(Context context, View view) {
        // The toast is created as a short toast and then given the custom view, which replaces its
        // standard text layout.
        Toast toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
    }

    public static void finishWithResult(Activity activity, int resultCode, Intent data) {
        if (isStackActivity(activity)) {
            // setResult has to come before finish() for the result to reach the caller.
            activity.setResult(resultCode, data);
            activity.finish();
            if (AndroidUtils.isTablet(activity)) {
                activity.overridePendingTransition(0, 0);
            }
        }
    }

    public static void showLongToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

    /**
     * Same as finishWithResult, but the default exit transition is kept on tablets too.
     */
    public static void finishWithResultNoTransition(Activity activity, int resultCode, Intent data) {
        if (isStackActivity(activity)) {
            activity.setResult(resultCode, data);
            activity.finish();
        }
    }

    public static void showLongToast(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void postRefreshEvent() {
        // Posts a Notice stamped with the current time to the default EventBus, where subscribers
        // registered for Notice on that bus receive it.
        Notice notice = Notice.createWithRange(System.currentTimeMillis(), 505, 0, 0);
        EventBus bus = EventBus.getDefault();
        bus.post(notice);
    }

    public static void showShortToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Adding 0.5 before the int cast rounds to nearest for positive values. For example, 3dp at
     * density 1.5 is 4.5, plus 0.5 gives 5, where plain truncation would give 4. 48dp at 2.0 gives
     * 96.5, which casts to 96.
     */
    public static int dpToPx(Context context, float value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void showShortToast(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    private static void startPlayerActivity(Context context, Uri uri) {
        Intent intent = new Intent(ApplicationDelegate.getContext(), PlayerActivity.class);
        intent.setPackage(context.getPackageName());
        intent.setData(uri);
        intent.putExtra("extension", (String)null);
        intent.setAction("com.belrazo.binder.player.action.VIEW");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory("android.intent.category.DEFAULT");
        context.startActivity(intent);
    }

    /**
     * force true shows the toast even when Foreground reports the app as not in front; otherwise
     * the message is dropped silently.
     */
    public static void showToastIfForeground(Context context, CharSequence text, boolean force) {
        if (force || Foreground.get().isForeground()) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    private static void openFileWithApp(Context context, String path) {
        // MediaIntentLauncher reports whether it could launch, and a false result becomes the
        // generic failure toast.
        if (!MediaIntentLauncher.playVideoFromPath(context, path, true)) {
            showToast(context, context.getString(R.string.Failed));
        }
    }

    public static boolean isDownloadManagerEnabled(Context context) {
        // Any of the three listed enabled-setting values returns false without checking storage.
        // Otherwise the result depends only on external storage being mounted.
        int applicationEnabledSetting = context.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
        if (applicationEnabledSetting == 4 || applicationEnabledSetting == 2 || applicationEnabledSetting == 3) {
            return false;
        }
        return Environment.getExternalStorageState().equals("mounted");
    }

    private static boolean isStackActivity(Activity activity) {
        return activity instanceof MXStackActivity;
    }

    /**
     * Cancels the previous single toast so repeated calls replace one another instead of queuing.
     * Only toasts from this method are tracked.
     */
    public static void showSingleToast(Context context, int resId) {
        Toast toast = lastToast;
        if (toast != null) {
            toast.cancel();
        }
        Toast makeText = Toast.makeText(context, resId, Toast.LENGTH_LONG);
        lastToast = makeText;
        makeText.show();
    }

    public static void exitFloating() {
        Log.i(TAG, "exitFloating");
        MeetFloatingIndicator.getInstance().switchToFullScreen();
    }

    public static void showSnackbar(String message) {
        // The recursion ends only when the top activity is null or is not a ring screen. Each pass
        // that finds a ring screen removes it from AppManager before retrying.
        Activity topActivity = AppManager.getInstance().getTopActivity();
        if (topActivity != null) {
            // Ring screens are dropped so the snackbar lands on the activity beneath them.
            if (topActivity instanceof MultiMeetRingActivity || topActivity instanceof MeetRingActivity) {
                AppManager.getInstance().removeActivity(topActivity);
                showSnackbar(message);
                return;
            }
            // The top activity is read again here, and the snackbar attaches to its window's root
            // view.
            SnackbarUtils.makeWithText(AppManager.getInstance().getTopActivity().getWindow().getDecorView().getRootView(), message, 0).show();
        }
    }

    /**
     * A null context yields 1.0, so density-based math still gets a scale factor.
     */
    public static float getScreenDensity(Context context) {
        if (context == null) {
            return 1.0f;
        }
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * A null context or field is ignored. The request goes through InputMethodManager directly,
     * and unlike showKeyboardDelayed it is sent at once.
     */
    public static void showKeyboard(Context context, EditText editText) {
        if (context == null || editText == null) {
            return;
        }
        ((InputMethodManager)context.getSystemService("input_method")).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The id is created once and cached in shared preferences. When the stored value is empty, a
     * random UUID is saved, and later calls return it until the preference is cleared.
     */
    public static String getDeviceId(Context context) {
        String deviceId = (String)SharedPrefsUtil.get(context, "device_id", "");
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            SharedPrefsUtil.put(context, "device_id", deviceId);
        }
        return deviceId;
    }

    public static void showKeyboardDelayed(EditText editText, final Context context, long delayMillis) {
        if (context == null || editText == null) {
            return;
        }
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one. After delayMillis, showSoftInput2 runs on that thread.
        new Handler().postDelayed(() -> showSoftInput2(context, editText), delayMillis);
    }

    private static void showSoftInput2(Context context, EditText editText) {
        ((InputMethodManager)context.getSystemService("input_method")).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static MemberRequestsView getScreenSize(Context context) {
        // Both width/height and x/y get the display's pixel size. For example, a 1080x2340 display
        // fills both pairs with 1080 and 2340, so callers may read either pair.
        MemberRequestsView screenSize = new MemberRequestsView();
        screenSize.width = context.getResources().getDisplayMetrics().widthPixels;
        screenSize.height = context.getResources().getDisplayMetrics().heightPixels;
        screenSize.x = context.getResources().getDisplayMetrics().widthPixels;
        screenSize.y = context.getResources().getDisplayMetrics().heightPixels;
        return screenSize;
    }

    public static void showToast(Context context, String message) {
        showShortToast(context, message);
    }

    public static int getStatusBarHeight(Activity activity) {
        Resources resources = activity.getResources();
        // The system dimension is looked up by name at runtime. An identifier of 0 means it was
        // not found, and the method then returns 0.
        int identifier = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (identifier > 0) {
            return resources.getDimensionPixelSize(identifier);
        }
        return 0;
    }

    public static void showCenteredToast(Context context, String message) {
        Toast makeText = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        // Gravity.CENTER with zero offsets places the toast in the middle of the screen instead of
        // its default position.
        makeText.setGravity(Gravity.CENTER, 0, 0);
        makeText.show();
    }

    public static String getAppVersionName(Context context) {
        // Stays an empty string when the package lookup throws NameNotFoundException; the
        // exception is only printed.
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static void openImageLink(Context context, ImageView imageView) {
        // The link tag wins over the image-url tag. A non-empty link opens through openWebUrl, and
        // only without one does the image URL open in the preview fragment under "img_url". A
        // malformed link leaves url null, which openWebUrl ignores.
        String link = (String)imageView.getTag(R.id.tag_img_link);
        if (!TextUtils.isEmpty(link)) {
            URL url = null;
            try {
                url = new URL(link);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            openWebUrl(context, url);
        } else {
            String imgUrl = (String)imageView.getTag(R.id.tag_img_url);
            if (!TextUtils.isEmpty(imgUrl)) {
                Bundle bundle2 = new Bundle();
                bundle2.putString("img_url", imgUrl);
                startFragmentActivity(context, MXStackActivity.class, BbcodePreviewFragment.class, bundle2);
            }
        }
    }

    private static void hideSoftInput(Context context, View view) {
        ((InputMethodManager)context.getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Reached from the .mov warning alert in openFile. It skips the extension check so the file
     * opens directly.
     */
    private static void retryOpenFile(Context context, String path) {
        openFileWithApp(context, path);
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        // Without a focused view there is no window token to hide from, so nothing happens.
        // HIDE_NOT_ALWAYS leaves up a keyboard that was shown with SHOW_FORCED.
        if (activity.getCurrentFocus() != null) {
            ((InputMethodManager)activity.getSystemService("input_method")).hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static void hideKeyboardFromView(final Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        // A view without a window token is not attached to a window. The fallback hides the
        // keyboard through the current activity's root view 50ms later, and does nothing when
        // there is no current activity.
        if (view.getWindowToken() == null) {
            if (ApplicationDelegate.getCurrentActivity() == null) {
                return;
            }
            final View viewRootView = ApplicationDelegate.getCurrentActivity().getWindow().getDecorView().getRootView();
            viewRootView.postDelayed(() -> hideSoftInput(context, viewRootView), 50L);
            return;
        }
        ((InputMethodManager)context.getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * This and the aliases that follow only forward to startStackActivity or
     * startStackActivityWithTag, so they share launchStackActivity's extras and flag rules.
     */
    public static void startFragment(Context context, Class<? extends MXStackActivity> cls, String fragmentClassName, Bundle bundle) {
        startStackActivity(context, cls, fragmentClassName, bundle);
    }

    public static void startFragment(Context context, Class<? extends MXStackActivity> cls, String fragmentClassName, Bundle bundle, String tag) {
        startStackActivityWithTag(context, cls, fragmentClassName, bundle, tag);
    }

    public static void launchFragment(Context context, Class<? extends MXStackActivity> cls, String fragmentClassName, Bundle bundle) {
        startStackActivity(context, cls, fragmentClassName, bundle);
    }

    public static void launchActivity(Context context, Class<? extends MXStackActivity> cls, String fragmentClassName, Bundle bundle) {
        startStackActivity(context, cls, fragmentClassName, bundle);
    }

    public static void startFragmentInActivity(Context context, Class<? extends MXStackActivity> cls, String fragmentClassName, Bundle bundle) {
        startStackActivity(context, cls, fragmentClassName, bundle);
    }

    public static void launchFragmentWithTag(Context context, Class<? extends MXStackActivity> cls, String fragmentClassName, Bundle bundle, String tag) {
        startStackActivityWithTag(context, cls, fragmentClassName, bundle, tag);
    }

    /** Opens the fragment in a stack activity whose result goes to {@code fragment} ({@code tag}: the fragment's tag there). */
    public static void startFragmentForResult(Context context, Fragment fragment, int requestCode, Class<? extends MXStackActivity> cls,
                                              String fragmentClassName, Bundle bundle) {
        startStackActivityFromFragment(context, fragment, requestCode, cls, fragmentClassName, bundle);
    }

    public static void startFragmentForResult(Context context, Fragment fragment, int requestCode, Class<? extends MXStackActivity> cls,
                                              String fragmentClassName, Bundle bundle, String tag) {
        // Forwards to the same fragment-result launch as the overload above, so the result arrives
        // at fragment with requestCode.
        startStackActivityFromFragment(context, fragment, requestCode, cls, fragmentClassName, bundle);
    }

    public static void launchFragmentForResult(Context context, Fragment fragment, int requestCode, Class<? extends MXStackActivity> cls,
                                               String fragmentClassName, Bundle bundle, String tag) {
        startStackActivityFromFragment(context, fragment, requestCode, cls, fragmentClassName, bundle);
    }

    /**
     * Same as finishWithResult, including the tablet transition override and the stack-activity
     * check.
     */
    public static void setResultAndFinish(Activity activity, int resultCode, Intent data) {
        finishWithResult(activity, resultCode, data);
    }

    public static void closeActivity(Activity activity) {
        finishActivity(activity);
    }

    public static void hideSoftKeyboard(Activity activity) {
        hideKeyboard(activity);
    }

    public static void showSoftKeyboard(Context context, EditText editText) {
        showKeyboard(context, editText);
    }

    /**
     * This and the next two methods share dpToPx's rounding and density lookup.
     */
    public static int dpToPixels(Context context, float value) {
        return dpToPx(context, value);
    }

    public static int dip2px(Context context, float value) {
        return dpToPx(context, value);
    }

    public static int dipToPixels(Context context, float value) {
        return dpToPx(context, value);
    }

    /**
     * Audio goes through the same PlayerActivity intent that playMedia builds for video.
     */
    public static void playAudio(Context context, Uri uri) {
        playMedia(context, uri);
    }

    public static void showCallFailedAlert(Context context) {
        showCallFailedDialog(context);
    }

    public static void showErrorToast(Context context) {
        // Falls back to the generic error string through showToast, a short toast.
        showToast(context, context.getString(R.string.Something_went_wrong));
    }

    /** A Zoom / Teams meeting link: in the app when installed, else in the browser. */
    public static void launchZoom(Context context, String url, boolean isJoin) {
        openZoomUrl(context, url, isJoin);
    }

    /**
     * Unlike launchZoom, there is no installed-app probe; the URL goes straight to openUri.
     */
    public static void launchTeams(Context context, String url, boolean isJoin) {
        openUrl(context, url, isJoin);
    }
}
