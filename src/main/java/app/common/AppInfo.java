/*
 * Static helpers for app-wide UI tasks. They finish tracked activities, choose welcome and
 * greeting texts, open the help, policy and store pages, delete a cached file, show standard
 * dialogs and check phone numbers. Most of them read singletons (ActivityProvider, MepCoreManager,
 * MyProfileInteractorImpl, ApplicationDelegate) at call time. The help and policy pages open in
 * BrowserActivity through an AppEntry, while the store opens through a view intent. Several
 * methods only forward to another one.
 */
package app.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import app.activity.ActivityProvider;

import app.actionitem.AppEntry;
import app.binder.MyProfileInteractorImpl;
import app.binder.Tag;
import app.collab.MepCoreManager;
import app.core2.ApplicationDelegate;
import app.mvp.MxActivity;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.browser.BrowserActivity;

import filecache.CacheRequest;
import filecache.FileCacheManager;

import java.util.Calendar;
import java.util.List;
import java.util.Properties;

public class AppInfo {
    private static Properties properties = new Properties();

    public static void finishOtherActivities(Activity current) {
        List<Activity> all = ActivityProvider.getInstance().getActivities();
        if (all == null || all.isEmpty()) {
            return;
        }
        // Finishes only MxActivity instances other than current; activities of any other type stay
        // open.
        for (Activity a : all) {
            if (a == current) {
                continue;
            }
            if (!(a instanceof MxActivity)) {
                continue;
            }
            a.finish();
        }
    }

    public static String getWelcomeMessage() {
        if (!MepCoreManager.getInstance().getUserManager().getUserConfig().isWelcomeMessageEnabled()) {
            return null;
        }
        // Returns null only when the welcome message is disabled. When custom invitations are
        // allowed, the first tag keyed invitation_message wins, whatever its value. Without such a
        // tag, the standard thank-you string is used.
        if (MyProfileInteractorImpl.getInstance().getPermissions().isCustomInvitationAllowed()) {
            List<Tag> tags = MyProfileInteractorImpl.getInstance().getTags();
            if (tags != null) {
                for (Tag tag : tags) {
                    if ("invitation_message".equals(tag.getKey())) {
                        return tag.getValue();
                    }
                }
            }
        }
        return ApplicationDelegate.getString2(R.string.Welcome_Thank_you_for_accepting_my_invitation);
    }

    public static String getGreetingByTime() {
        final Calendar c = Calendar.getInstance();
        // Uses the default time zone: hours 0 to 11 give morning, 12 to 16 afternoon and 17 to 23
        // evening. So 16:59 is afternoon and 17:00 is evening.
        final int hour = c.get(Calendar.HOUR_OF_DAY);
        if (hour >= 0 && hour < 12) {
            return ApplicationDelegate.getString2(R.string.Good_Morning);
        } else if (hour >= 12 && hour < 17) {
            return ApplicationDelegate.getString2(R.string.Good_Afternoon);
        } else {
            return ApplicationDelegate.getString2(R.string.Good_Evening);
        }
    }

    public static boolean isFromSplash(Intent intent) {
        // A null intent or a missing from_tag extra gives false.
        if (intent != null && "splash".equals(intent.getStringExtra("from_tag"))) {
            return true;
        }
        return false;
    }

    public static boolean deleteCachedFile(String url) {
        // Any exception while building or running the delete request is printed and turned into
        // false, the same result as a delete that reports failure.
        try {
            CacheRequest params = FileCacheManager.getInstance().createRequest(url, null);
            return FileCacheManager.getInstance().delete(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void openHelpCenter(Context context) {
        AppEntry enrtry = new AppEntry();
        enrtry.setIdentity("default");
        // openAboutLink builds the same entry; only the URL source differs, a string resource here
        // and the ApplicationDelegate policies URL there.
        enrtry.setType(1);
        String url = context.getString(R.string.help_center_link);
        enrtry.setUrl(url);
        Intent intent = BrowserActivity.createIntent(context, enrtry);
        context.startActivity(intent);
    }

    public static void openAboutLink(Context context) {
        AppEntry enrtry = new AppEntry();
        enrtry.setIdentity("default");
        enrtry.setType(1);
        String url = ApplicationDelegate.getInstance().getPoliciesUrl().toString();
        enrtry.setUrl(url);
        Intent intent = BrowserActivity.createIntent(context, enrtry);
        context.startActivity(intent);
    }

    public static void showSwitchMeetDialog(Context context, final DialogInterface.OnClickListener callback) {
        // The one callback serves both buttons, so it must tell Continue from Cancel by the button
        // argument it receives.
        AndroidUtils.showConfigurableDialog(context, R.string.title_end_current_meet, R.string.msg_switching_will_close_windows, R.string.Continue, callback, R.string.Cancel, callback, false);
    }

    /**
     * Asks to end the current meeting before switching (see showSwitchMeetDialog).
     */
    public static void showLeaveMeetDialog(Context context, final DialogInterface.OnClickListener callback) {
        showSwitchMeetDialog(context, callback);
    }

    public static void showFeatureUnavailableDialog(Context context) {
        // The callback only overrides onDismiss, and it does nothing there.
        MXAlertDialog.showSimpleAlert(context, context.getString(R.string.feature_unavailable), new MXAlertDialog.Callback() {
            @Override
            public void onDismiss() {
            }
        });
    }


    /** The greeting the dashboard shows ("Good Morning" ...). */
    public static String getWelcomeText() {
        return getGreetingByTime();
    }

    /** The terms and privacy policies page. */
    public static void openPolicies(Context context) {
        openAboutLink(context);
    }

    /** The app's page in the app store (the browser when no store app is there). */
    public static void openStore(Context context) {
        String packageName = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=" + packageName));
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // If no installed app handles the market scheme, the same intent is pointed at the store's
        // web page so that a browser can open it.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(android.net.Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        context.startActivity(intent);
    }

    public static void openInstallPrompt(Context context) {
        openStore(context);
    }

    /** The user's language ("en"), as requests name it. */
    public static String getLanguage() {
        return java.util.Locale.getDefault().getLanguage();
    }

    /** The app's id (its package name). */
    public static String getAppId() {
        return ApplicationDelegate.getContext().getPackageName();
    }

    /** A phone number that can be dialled (with its country code, or of the device's country). */
    public static boolean isValidPhoneNumber(String number) {
        // Null, empty or whitespace-only input is rejected before parsing.
        if (number == null || number.trim().isEmpty()) {
            return false;
        }
        com.google.i18n.phonenumbers.PhoneNumberUtil util = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
        try {
            // A number without a country code is read as belonging to the default locale's
            // country, or to the US when the locale names none. Input that cannot be parsed yields
            // false.
            String region = java.util.Locale.getDefault().getCountry();
            return util.isValidNumber(util.parse(number, region.isEmpty() ? "US" : region));
        } catch (com.google.i18n.phonenumbers.NumberParseException e) {
            return false;
        }
    }

    public static boolean isValidPhone(String number) {
        return isValidPhoneNumber(number);
    }
}
