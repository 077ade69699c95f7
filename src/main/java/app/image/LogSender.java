/*
 * Gathers the app's log files into one zip archive and delivers it, either to a caller's callback
 * or as the attachment of an e-mail chooser. Both public entry points run the same background
 * steps in an AsyncTask. They write the private log to "log.txt" in the app's files directory, ask
 * the tracer for its log file names, add the private log, and zip everything into the log
 * directory. The archive's absolute path, or null when it cannot be read, then reaches
 * onPostExecute on the main thread, which shows an error toast on null.
 */
package app.image;

import app.core2.ApplicationDelegate;

import app.util.StringUtils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.belrazo.util.Log;

import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;
import app.update.TracerManager;
import api.Remote.ApiClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LogSender {
    private static final String TAG = "u0";

    public static void prepareLogs(Context context, LogReadyCallback callback) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Write private logs to a file
                File log1 = FileUtils2.resolveSafeChild(context.getFilesDir(), "log.txt");
                try {
                    // A failed write is only printed; the file is still added to the archive list
                    // below.
                    LogWriter.writeLog(log1);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                ArrayList<File> files = collectLogFiles();
                files.add(log1);  // add private logs
                File outputDir = FileUtils2.resolveAllowedFile(ApplicationDelegate.getLogDirectory());
                File zipFile = zipLogs(outputDir, files.toArray(new File[0]));
                // zipLogs returns the target path even when no archive was written, so existence
                // and readability decide success; null tells onPostExecute to show the error
                // toast.
                if (zipFile.exists() && zipFile.canRead()) {
                    return zipFile.getAbsolutePath();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String logPath) {
                Log.i(TAG, "onPostExecute: logPath={}", logPath);
                if (StringUtils.isEmpty(logPath)) {
                    Toast.makeText(context, "Attachment Error", Toast.LENGTH_SHORT).show();
                    return;
                }

                File logFile = FileUtils2.resolveAllowedFile(logPath);
                // Without the file or a callback nothing further happens, and the caller is not
                // told.
                if (logFile.exists()) {
                    if (callback != null) {
                        callback.onLogReady(logPath, logFile.getName());
                    }
                }
            }
        };
        task.execute();
    }

    /**
     * Sends a GET_LOG request with a fresh random request id. The response handler appends each
     * name in the "files" list of a successful reply, resolved through
     * FileUtils2.resolveAllowedFile, and leaves the list unchanged on failure or missing data.
     */
    private static ArrayList<File> collectLogFiles() {
        ArrayList<File> files = new ArrayList<File>();
        ApiClient tracer = TracerManager.getTracer();

        JsonRequest mxJsonRequest = new JsonRequest("GET_LOG");
        mxJsonRequest.putData("aaa", "bbb");
        mxJsonRequest.setRequestId(UUID.randomUUID().toString());
        tracer.send(mxJsonRequest, (mxJsonResponse, extra) -> {
            if (mxJsonResponse.getStatus() != JsonResponse.ResponseStatus.SUCCESS) {
                return;
            }

            JsonWrapper dataObj = mxJsonResponse.getData();
            if (dataObj == null) {
                return;
            }

            List<String> fileNames = dataObj.getStringList("files");
            if (fileNames != null) {
                for (String fileName : fileNames) {
                    files.add(FileUtils2.resolveAllowedFile(fileName));
                }
            }
        });

        return files;
    }

    /**
     * Receives the archive's absolute path and its file name.
     */
    public interface LogReadyCallback {
        void onLogReady(String logPath, String logName);
    }

    /**
     * Subject and body go into the e-mail unchanged; emailInput, when not empty, becomes the
     * single recipient.
     */
    public static void emailLogs(final Context context, String sub_aca, String body_aca, String emailInput) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Write private logs to a file
                File log1 = FileUtils2.resolveSafeChild(context.getFilesDir(), "log.txt");
                try {
                    LogWriter.writeLog(log1);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                ArrayList<File> files = collectLogFiles();
                files.add(log1);  // add private logs
                File outputDir = FileUtils2.resolveAllowedFile(ApplicationDelegate.getLogDirectory());
                File zipFile = zipLogs(outputDir, files.toArray(new File[0]));
                if (zipFile.exists() && zipFile.canRead()) {
                    return zipFile.getAbsolutePath();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String logPath) {
                Log.i(TAG, "onPostExecute: logPath={}", logPath);
                if (StringUtils.isEmpty(logPath)) {
                    Toast.makeText(context, "Attachment Error", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Pass attached file Uri.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("application/zip");

                // Recipient address, if given.
                if (!StringUtils.isNullOrEmpty(emailInput)) {
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailInput});
                }

                emailIntent.putExtra(Intent.EXTRA_SUBJECT, sub_aca);
                emailIntent.putExtra(Intent.EXTRA_TEXT, body_aca);

                File logFile = FileUtils2.resolveAllowedFile(logPath);
                if (logFile.exists()) {
                    // The archive is shared as a Uri from FilePathUtil rather than as a raw path,
                    // and the chooser opens only when the file still exists.
                    Uri logUri = FilePathUtil.getFileUri(ApplicationDelegate.getContext(), logFile);
                    emailIntent.putExtra(Intent.EXTRA_STREAM, logUri);
                    context.startActivity(Intent.createChooser(emailIntent, "Email Logs.."));
                }
            }
        };

        task.execute();
    }

    /**
     * The archive name is fixed, so every call targets the same file in outputDir; with null or no
     * files nothing is zipped and the returned file may not exist.
     */
    public static File zipLogs(File outputDir, File[] files) {
        File zipFile = FileUtils2.resolveSafeChild(outputDir, "MoxoProductionLogs.zip");
        if (files != null && files.length > 0) {
            ZipUtils.zipFiles(files, zipFile);
        }
        return zipFile;
    }
}
