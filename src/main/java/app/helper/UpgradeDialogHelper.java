/*
 * Shows an update prompt, either blocking or dismissible, whenever ApplicationDelegate reports a
 * forced upgrade, and sends the user to the upgrade URL or the store. A single shared instance is
 * driven by checkForceUpgrade or by any AppEvent on EventBus after register(), and both paths end
 * in showUpgradeDialog. It keeps at most one dialog at a time, tied to its owner activity, and
 * dismisses it when that activity is destroyed.
 */
package app.helper;

import app.core2.ApplicationDelegate;
import app.events2.AppEvent;
import app.events2.EventBus;
import app.livechat.MEPClientDelegate;
import app.meet.client.MEPClient;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.config.ChatSettingsStore;
import app.config.FeatureFlags;

import dialog.AlertDialogBuilder;

import org.greenrobot.eventbus.Subscribe;

public class UpgradeDialogHelper implements Application.ActivityLifecycleCallbacks {

    /**
     * The nested holder is initialized only on the first getInstance() call, and JVM class
     * initialization creates the instance once even across threads.
     */
    private static class Holder {
        public static final UpgradeDialogHelper instance = new UpgradeDialogHelper();
    }

    public static UpgradeDialogHelper getInstance() {
        return Holder.instance;
    }

    /**
     * Holds the last dialog shown and is cleared when its owner activity is destroyed. A dialog
     * closed by a button keeps this reference but stops showing, which lets the next call show a
     * new one.
     */
    private androidx.appcompat.app.AlertDialog dialog;

    /**
     * 检测升级
     */
    public void checkForceUpgrade(Activity activity) {
        if (ApplicationDelegate.getInstance().isForceUpgrading()) {
            handleForceUpgrade(activity);
        }
    }

    private void handleForceUpgrade(Activity activity) {
        MEPClientDelegate clientDelegate = (MEPClientDelegate) MEPClient.getClientDelegate();
        clientDelegate.getUpgradeRequestListener();
        //显示 need to update 信息
        showUpgradeDialog(activity);

    }

    /**
     * 升级
     */
    private void onUpdateClicked(DialogInterface dialog, int which) {
        // The URL is read at click time, and the empty package name leaves the intent open to any
        // app that can handle it.
        openStore(ChatSettingsStore.getInstance().getUpgradeUrl(), "");
    }

    /**
     * 忽略
     */
    private static void onDismissClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onWifiUpdateClicked(DialogInterface dialog, int which) {
        openStore(ChatSettingsStore.getInstance().getUpgradeUrl(), "");
    }

    public void register() {
        EventBus.register(this);
        // Removed first, so a second register() does not add the callbacks twice.
        ApplicationDelegate.getInstance().getApplication().unregisterActivityLifecycleCallbacks(this);
        ApplicationDelegate.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
    }

    public void unregister() {
        // The lifecycle callbacks registered in register() are not removed here, so the dialog is
        // still dismissed when its activity is destroyed after this call.
        EventBus.unregister(this);
    }

    private void openStore(String storeUrl, String packageName) {
        try {
            Uri uri;
            String url;
            if (TextUtils.isEmpty(storeUrl)) {
                // With no URL configured, falls back to a market: link for this app's own package.
                url = "market://details?id=" + ApplicationDelegate.getContext().getPackageName();
            } else {
                url = storeUrl;
            }
            uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!TextUtils.isEmpty(packageName)) {
                intent.setPackage(packageName);
            }
            // Needed because the activity is started from the application context rather than from
            // an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ApplicationDelegate.getContext().startActivity(intent);
        } catch (Exception e) {
            // Failures such as no app able to open the URI are only printed, so the click then
            // does nothing visible.
            e.printStackTrace();
        }
    }

    private void showUpgradeDialog(Activity context) {
        if (context == null) {
            Log.e("UpgradeDialogHelper", "showUpgradeDialog: invalid context!");
            return;
        }

        Log.d("UpgradeDialogHelper", "showUpgradeDialog: activity={}, dialog={}, showing={}",
                context, dialog, (dialog != null && dialog.isShowing()));
        // Skips when a dialog is already showing, so repeated events do not stack dialogs. No
        // dialog appears at all while the upgrade URL is empty.
        if (dialog == null || !dialog.isShowing()) {
            if (!TextUtils.isEmpty(ChatSettingsStore.getInstance().getUpgradeUrl())) {
                AlertDialogBuilder builder = new AlertDialogBuilder(context);

                // The dismissible variant is used only off Wi-Fi and with the
                // enable_dismiss_for_force_upgrade flag on. Otherwise the dialog has a single
                // update button and is set not cancelable.
                if (!AndroidUtils.isWifiConnected()
                        && FeatureFlags.getInstance().getBoolean(R.bool.enable_dismiss_for_force_upgrade)) {
                    builder.setTitle(R.string.Required_update_available)
                            .setMessage(R.string.An_update_is_available_for_this_application_You_ll_need_to_update_once_you_are_connected_to_Wifi)
                            .setNegativeButton(R.string.Dismiss,
                                    UpgradeDialogHelper::onDismissClicked)
                            .setPositiveButton(R.string.update_app,
                                    this::onWifiUpdateClicked);
                    dialog = builder.show();
                    // Recording the owner lets onActivityDestroyed find and dismiss this dialog
                    // later.
                    dialog.setOwnerActivity(context);
                } else {
                    builder.setTitle(R.string.An_update_is_required)
                            .setMessage(R.string.Youll_need_to_update_this_application_before_continuing)
                            .setNegativeButton(R.string.update_app,
                                    this::onUpdateClicked)
                            .setCancelable(false);
                    dialog = builder.show();
                    dialog.setOwnerActivity(context);
                }

            }
        }
    }

    /**
     * Only onActivityDestroyed acts; the other lifecycle callbacks are empty.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (dialog != null && dialog.getOwnerActivity() == activity) {
            Log.d("UpgradeDialogHelper", "onActivityDestroyed: dismiss force upgrading dialog");
            dialog.dismiss();
            dialog = null;
        }
    }

    @Subscribe
    public void onSubscribeEvent(AppEvent event) {
        // Any AppEvent triggers the check, shown on the activity from
        // ApplicationDelegate.getActivity(). If that is null, showUpgradeDialog logs and returns.
        if (ApplicationDelegate.getInstance().isForceUpgrading())
            handleForceUpgrade(ApplicationDelegate.getActivity());
    }

}
