/*
 * Requests Android runtime permissions for an activity or fragment host and reports the outcome
 * through callbacks. Callers either name a request code that the static table maps to an
 * API-level-dependent permission set, or pass permissions directly; already-held sets answer at
 * once, otherwise the callback is stored under the request code and the subclass dispatches the
 * platform request. When the host forwards the result to handlePermissionResult, the stored
 * callback is removed and told of grant or denial, and permanently denied permissions get a
 * rationale dialog naming the app and the permission group.
 */
package permission;

import app.core2.ApplicationDelegate;
import app.mvp.BaseActivity;
import mvp.BaseDialogFragment;
import app.mvp.BaseFragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.SparseArray;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public abstract class PermissionHelper<T> {

    private static final String TAG = "e";

    /**
     * Maps request codes to the permissions they ask for; on some API levels a code maps to an
     * empty array, which requestByCode treats as already granted.
     */
    private static final SparseArray<String[]> permissionsByRequest;
    // Permission group used for the rationale label on Android Q and later
    private static final Map<String, String> permissionGroups;

    static {
        permissionsByRequest = new SparseArray<>();
        permissionGroups = new ArrayMap<>();

        permissionsByRequest.put(20130, new String[]{Manifest.permission.READ_CONTACTS});
        permissionsByRequest.put(20180, new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
        permissionsByRequest.put(20190, new String[]{Manifest.permission.RECORD_AUDIO});
        permissionsByRequest.put(20200, new String[]{Manifest.permission.READ_PHONE_STATE});
        permissionsByRequest.put(20210, new String[]{Manifest.permission.CAMERA});
        permissionsByRequest.put(20230, new String[]{Manifest.permission.CALL_PHONE});
        permissionsByRequest.put(20280, new String[]{Manifest.permission.GET_ACCOUNTS});

        permissionsByRequest.put(20140, new String[]{
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA
        });
        permissionsByRequest.put(20170, new String[]{Manifest.permission.CAMERA});
        permissionsByRequest.put(20171, new String[]{Manifest.permission.CAMERA});
        permissionsByRequest.put(20290, new String[]{Manifest.permission.CAMERA});

        // These sets are gathered in lists because their members depend on the running API level;
        // for example on API 33 and later the list for 20220 holds ACCESS_MEDIA_LOCATION and
        // READ_MEDIA_AUDIO, while below Q it holds WRITE_EXTERNAL_STORAGE and
        // READ_EXTERNAL_STORAGE.
        List<String> geo_location = new ArrayList<>();
        List<String> storage_upload = new ArrayList<>();
        List<String> storage_all = new ArrayList<>();
        List<String> storage_read = new ArrayList<>();
        List<String> staged_a = new ArrayList<>();
        List<String> staged_b = new ArrayList<>();
        List<String> notifications_request = new ArrayList<>();

        // storage_all always starts with RECORD_AUDIO and CAMERA; the only later addition is
        // WRITE_EXTERNAL_STORAGE below Q.
        storage_all.add(Manifest.permission.RECORD_AUDIO);
        storage_all.add(Manifest.permission.CAMERA);

        int apiLevel = Build.VERSION.SDK_INT;
        if (apiLevel < Build.VERSION_CODES.Q) {
            storage_upload.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            storage_all.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            storage_read.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            geo_location.add(Manifest.permission.ACCESS_MEDIA_LOCATION);
            storage_read.add(Manifest.permission.ACCESS_MEDIA_LOCATION);
            staged_a.add(Manifest.permission.ACCESS_MEDIA_LOCATION);
            staged_b.add(Manifest.permission.ACCESS_MEDIA_LOCATION);
        }

        if (apiLevel < Build.VERSION_CODES.TIRAMISU) {
            storage_read.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            geo_location.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            staged_a.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            staged_b.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            storage_read.addAll(Arrays.asList(Manifest.permission.READ_MEDIA_AUDIO));
            geo_location.addAll(Arrays.asList(Manifest.permission.READ_MEDIA_AUDIO));
            // Only API 33 and later gets POST_NOTIFICATIONS, so code 20300 maps to an empty array
            // on earlier levels and is reported as granted without a prompt.
            notifications_request.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        // storage_upload stays empty from Q on, so 20160 then resolves to an empty array as well.
        permissionsByRequest.put(20160, storage_upload.toArray(new String[0]));
        permissionsByRequest.put(20150, geo_location.toArray(new String[0]));
        permissionsByRequest.put(20270, storage_all.toArray(new String[0]));
        permissionsByRequest.put(20220, storage_read.toArray(new String[0]));
        // staged_a and staged_b are filled identically on every branch, so codes 20151 and 20152
        // always request the same set.
        permissionsByRequest.put(20151, staged_a.toArray(new String[0]));
        permissionsByRequest.put(20152, staged_b.toArray(new String[0]));
        permissionsByRequest.put(20300, notifications_request.toArray(new String[0]));


        // Groups are only filled in from M on. Below M the map stays empty, and
        // getRationaleText then falls back to PermissionInfo.group.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionGroups.put(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission_group.LOCATION);
            permissionGroups.put(Manifest.permission.CALL_PHONE, Manifest.permission_group.PHONE);
            permissionGroups.put(Manifest.permission.CAMERA, Manifest.permission_group.CAMERA);
            permissionGroups.put(Manifest.permission.GET_ACCOUNTS, Manifest.permission_group.CONTACTS);
            permissionGroups.put(Manifest.permission.READ_CONTACTS, Manifest.permission_group.CONTACTS);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                permissionGroups.put(Manifest.permission.ACCESS_MEDIA_LOCATION,
                        Manifest.permission_group.STORAGE);
            }
            permissionGroups.put(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission_group.STORAGE);
            permissionGroups.put(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission_group.STORAGE);
            permissionGroups.put(Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission_group.PHONE);
            permissionGroups.put(Manifest.permission.RECORD_AUDIO,
                    Manifest.permission_group.MICROPHONE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissionGroups.put(Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission_group.NEARBY_DEVICES);
            }

            if (apiLevel >= Build.VERSION_CODES.TIRAMISU) {
                permissionGroups.put(Manifest.permission.POST_NOTIFICATIONS,
                        Manifest.permission_group.NOTIFICATIONS);
                permissionGroups.put(Manifest.permission.READ_MEDIA_AUDIO,
                        Manifest.permission_group.STORAGE);
            }
        }
    }

    /**
     * Pending callbacks keyed by request code; a second request with the same code before its
     * result arrives replaces the first callback.
     */
    private final SparseArray<PermissionCallback> callbacks;
    private final T host;

    public PermissionHelper(T host) {
        this.host = host;
        this.callbacks = new SparseArray<>();
    }

    /**
     * Activity helper whose rationale dialog leaves the activity open on dismiss.
     */
    public static PermissionHelper<AppCompatActivity> newHelper(AppCompatActivity host) {
        return newHelperWithFinish(host, false);
    }

    public static PermissionHelper<AppCompatActivity> newHelperWithFinish(AppCompatActivity host, boolean finishOnDismiss) {
        return new ActivityPermissionHelper(host, finishOnDismiss);
    }

    public static PermissionHelper<Fragment> newFragmentHelper(Fragment host) {
        return new ChildFragmentPermissionHelper(host);
    }

    /**
     * Builds the rationale text from the app name and the permission's group label. If the lookup
     * fails or there is no activity, groupLabel stays null and is still passed to the format.
     */
    private String getRationaleText(String permission) {
        String groupLabel = null;
        Context context = getHostActivity();
        if (context != null) {
            PackageManager pm = context.getPackageManager();

            try {
                // getPermissionInfo runs on every path, so a permission unknown to the package
                // manager throws before any group lookup and leaves the label null.
                PermissionInfo permissionInfo = pm.getPermissionInfo(permission, 0);
                // From Q on, the static table's group wins over PermissionInfo.group; for example
                // CAMERA resolves to the CAMERA group there, while permissions absent from the
                // table, and all permissions below Q, use the group the platform reports.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && permissionGroups.containsKey(permission)) {
                    permission = permissionGroups.get(permission);
                } else {
                    permission = permissionInfo.group;
                }
                PermissionGroupInfo permissionGroupInfo = pm.getPermissionGroupInfo(permission, 0);
                // Strips Unicode "other" characters (category C, which covers control and format
                // characters) from the loaded label before it goes into the message.
                groupLabel = permissionGroupInfo.loadLabel(pm).toString().replaceAll("\\p{C}", "");
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, e.getMessage(), e);
            }
        }
        return ApplicationDelegate.getFormattedString(R.string.You_may_have_denied_x_to_access_to_your_y,
                ApplicationDelegate.getAppName(), groupLabel);
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // Below M, permissions are granted at install, so every set counts as held and the context
        // is never checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.w(TAG, "hasPermissions: API version < M, returning true by default");
            return true;
        }

        if (context == null) {
            throw new IllegalArgumentException("Can't check permissions for null context");
        }
        // An empty permission array skips the loop and counts as held.
        for (String permission : permissions) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each of these factories pairs a base host type with the helper that shows the rationale
     * through that host's own dialog method.
     */
    public static PermissionHelper<BaseActivity> forActivityHost(BaseActivity activity) {
        return new DialogPermissionHelper(activity);
    }

    public static PermissionHelper<BaseFragment> forFragmentHost(BaseFragment fragment) {
        return new FragmentPermissionHelper(fragment);
    }

    public static PermissionHelper<BaseDialogFragment> forDialogFragmentHost(BaseDialogFragment host) {
        return new DialogFragmentPermissionHelper(host);
    }

    abstract void dispatchRequest(int requestCode, String[] permissions);

    abstract FragmentActivity getHostActivity();

    abstract boolean shouldShowRationale(String permission);

    abstract void showRationaleDialog(String rationale);

    /**
     * True when the host says no rationale should be shown; handlePermissionResult asks this only
     * for permissions that came back denied.
     */
    private boolean isPermanentlyDenied(String permission) {
        return !shouldShowRationale(permission);
    }

    private void requestWithCallback(String[] permissions, int requestCode, PermissionCallback callback) {
        // Below M, the callback hears of a grant without any platform request; with a null
        // callback the code falls through to store and dispatch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && callback != null) {
            callback.onGranted(requestCode);
            return;
        }

        // Stored before dispatching so that handlePermissionResult, which looks it up by the same
        // code, can find it when the result arrives.
        callbacks.put(requestCode, callback);
        dispatchRequest(requestCode, permissions);
    }

    public void requestByCode(Context context, int requestCode, PermissionCallback callback) {
        // Unknown codes return null from the table and, like empty sets, go straight to onGranted;
        // for example 20300 below API 33 maps to an empty array and never prompts.
        String[] permissions = permissionsByRequest.get(requestCode);
        if (permissions != null && permissions.length > 0) {
            requestIfNeeded(context, permissions, requestCode, callback);
        } else if (callback != null) {
            callback.onGranted(requestCode);
        }
    }

    public void requestIfNeeded(Context context, String[] permissions, int requestCode, PermissionCallback callback) {
        // An already-held set answers synchronously and stores nothing, so no result needs to be
        // forwarded for it.
        if (hasPermissions(context, permissions)) {
            if (callback != null) {
                callback.onGranted(requestCode);
            }
            return;
        }

        requestWithCallback(permissions, requestCode, callback);
    }

    T getHost() {
        return host;
    }

    public void openAppSettings() {
        FragmentActivity hostActivity = getHostActivity();
        if (hostActivity == null) {
            return;
        }

        // Opens this app's details screen in system settings, launched for result under code 2012;
        // nothing opens while a fragment host is detached.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", hostActivity.getPackageName(), null);
        intent.setData(uri);
        hostActivity.startActivityForResult(intent, 2012);
    }

    /**
     * The host must pass its platform permission result here; only codes stored by
     * requestWithCallback are handled, and each stored callback is consumed at most once.
     */
    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        int index = callbacks.indexOfKey(requestCode);
        if (callbacks.indexOfKey(requestCode) < 0) {
            return;
        }
        // An empty result array returns before the callback is removed, so it stays registered
        // under its code.
        if (grantResults != null && grantResults.length == 0) {
            return;
        }

        // Removed before any callback runs, so a callback that issues a new request with the same
        // code registers cleanly.
        PermissionCallback callback = callbacks.valueAt(index);
        callbacks.removeAt(index);

        String permission = null;
        boolean anyDenied = false;
        // Find a denied permission
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                permission = permissions[i];
                break;
            }
        }

        // permission holds the first denied entry, or stays null when every result was granted, in
        // which case the else branch reports success.
        if (!TextUtils.isEmpty(permission)) {

            // Each denied permission for which the host reports no rationale gets its own dialog,
            // so one result can show several. Example: permissions [RECORD_AUDIO, CAMERA] with
            // results [GRANTED, DENIED] and no rationale for CAMERA show one dialog and set
            // anyDenied, so onDeniedWithRationale receives true.
            for (int i = grantResults.length - 1; i >= 0; i--) {
                // try to show rational to every denied request
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED &&
                        isPermanentlyDenied(permissions[i])) {
                    showRationaleDialog(getRationaleText(permissions[i]));
                    anyDenied = true;
                }
            }

            // DeniedCallback is tested first, so a callback implementing both denial interfaces
            // gets only onDenied; a plain PermissionCallback hears nothing on denial.
            if (callback instanceof DeniedCallback) {
                DeniedCallback deniedCallback = (DeniedCallback) callback;
                deniedCallback.onDenied(requestCode);
            } else if (callback instanceof DeniedWithRationaleCallback) {
                DeniedWithRationaleCallback pc = (DeniedWithRationaleCallback) callback;
                Log.d(TAG, "onRequestPermissionsResult: showRationale={}", anyDenied);
                pc.onDeniedWithRationale(requestCode, anyDenied);
            }
        } else if (callback != null) {
            callback.onGranted(requestCode);
        }
    }

    /**
     * Receives onGranted when every requested permission is held or granted; the sub-interfaces
     * below add denial reports.
     */
    public interface PermissionCallback {
        void onGranted(int requestCode);
    }

    public interface DeniedCallback extends PermissionCallback {
        void onDenied(int requestCode);
    }

    /**
     * isPermanently receives anyDenied: true when at least one denied permission had no rationale
     * to show and got a dialog.
     */
    public interface DeniedWithRationaleCallback extends PermissionCallback {
        void onDeniedWithRationale(int requestCode, boolean isPermanently);
    }
}
