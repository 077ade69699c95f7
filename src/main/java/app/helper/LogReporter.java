/*
 * Builds a log report for the app and hands it to LogSender.emailLogs. The subject carries a
 * timestamp, and the body lists app name, version, build number, device model and OS release, one
 * per line. sendLogs is sendLogsTo with a null address.
 */
package app.helper;

import app.core2.ApplicationDelegate;
import app.image.LogSender;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.R;

import java.text.SimpleDateFormat;

public class LogReporter {

    public static void sendLogs(final Activity context) {
        sendLogsTo(context, null);
    }

    public static void sendLogsTo(final Activity context, String mailAddress) {
        String versionName = "";
        String buildNumber = "";
        PackageManager pm = context.getPackageManager();
        // Both lookups share one try, so if the package is not found the build-number call is
        // skipped too and both fall back to the fixed values below.
        try {
            PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
            buildNumber = AndroidUtils.getBuildNumber(context);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Covers both a failed lookup and a versionName that is empty or null.
        if (TextUtils.isEmpty(versionName)) {
            versionName = "6.1.0";
        }
        if (TextUtils.isEmpty(buildNumber)) {
            buildNumber = String.valueOf(260212);
        }
        // Sending the logs.
        LogSender.emailLogs(context, // context
                // subject
                "Contoso Production Logs"
                        + " At: "
                        + (new SimpleDateFormat("MM-dd-yyyy HH:mm:ss.SSS"))
                        .format(System.currentTimeMillis()),
                // body
                String.format("Product Name: [%s]\n", ApplicationDelegate.getString(R.string.belrazo_app_name))
                        + String.format("Product Version: [%s]\n", versionName)
                        + String.format("Product Build Number: [%s]\n", buildNumber)
                        + String.format("Device: [%s]\n", Build.MODEL)
                        + String.format("OS Version: [%s]\n", Build.VERSION.RELEASE), mailAddress);
    }
}
