/*
 * Hands out the interactor objects the SDK layer uses, and on login starts a background task that
 * downloads and applies multi-account term strings. Most make methods return a new interactor on
 * each call. The login, call log and category interactors are created once and reused by the
 * factory, while the profile and capability interactors come from their own singletons. The login
 * interactor carries a callback that runs getMultiAccountTermReplacement, which starts a
 * TermReplacementTask. That task refreshes the theme, fetches the internal and client term JSON
 * files into the cache directory, applies each term, and then completes the caller's callback on
 * the main thread.
 */
package com.belrazo.sdk.common.impl;

import android.app.Application;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.belrazo.binder.core.branding.ThemeManager;
import com.belrazo.binder.model.interactor.ACDChannelListInteractor;
import com.belrazo.binder.model.interactor.ACDChannelListInteractorImpl;
import com.belrazo.binder.model.interactor.UserTeamsInteractor;
import com.belrazo.binder.model.interactor.UserTeamsInteractorImpl;
import com.belrazo.binder.model.interactor.FileImportInteractor;
import com.belrazo.binder.model.interactor.FileImportInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.TodoInteractor;
import com.belrazo.binder.model.interactor.TodoInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractor;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.interactor.LoginInteractor;
import com.belrazo.binder.model.interactor.UserCallLogsInteractor;
import com.belrazo.binder.model.interactor.LoginInteractorImpl;
import com.belrazo.binder.model.interactor.UserCallLogsInteractorImpl;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.UserCapInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
import com.belrazo.binder.model.interactor.UserCapInteractorImpl;
import com.belrazo.binder.model.interactor.BinderFlowInteractor;
import com.belrazo.binder.model.interactor.MemberProfileInteractor;
import com.belrazo.binder.model.interactor.UserCategoriesInteractor;
import com.belrazo.binder.model.interactor.BinderFlowInteractorImpl;
import com.belrazo.binder.model.interactor.MemberProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserCategoriesInteractorImpl;
import app.binder.BinderInteractor;
import com.belrazo.binder.model.interactor.UserContactsInteractor;
import app.binder.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.UserContactsInteractorImpl;
import com.belrazo.binder.model.interactor.BinderTodoListInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.UserMeetsInteractor;
import com.belrazo.binder.model.interactor.BinderTodoListInteractorImpl;
import com.belrazo.binder.model.interactor.AppSession;
import com.belrazo.binder.model.interactor.UserMeetsInteractorImpl;
import com.belrazo.binder.model.interactor.MyTodoListInteractor;
import com.belrazo.binder.model.interactor.MyTodoListInteractorImpl;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;

import k.a.b.b.e_2;

import org.json.JSONObject;

/**
 * Factory class to make interactors.
 */
public class InteractorFactory {

    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully constructed factory
     * to other threads.
     */
    private static volatile InteractorFactory instance;

    /**
     * Cached by makeUserCallLogsInteractor, so every caller shares one call log interactor.
     */
    private UserCallLogsInteractorImpl callLogsInteractor;
    /**
     * Cached by makeLoginInteractor, so its term replacement callback is attached only when the
     * interactor is first built.
     */
    private LoginInteractorImpl loginInteractor;
    /**
     * Cached by makeUserCategoriesInteractor after its first call.
     */
    private UserCategoriesInteractor categoriesInteractor;

    /**
     * Takes the lock only while the instance is still null; later calls return the stored factory
     * without locking.
     */
    public static InteractorFactory getInstance() {
        if (instance == null) {
            synchronized (InteractorFactory.class) {
                if (instance == null) {
                    instance = new InteractorFactory();
                }
            }
        }
        return instance;
    }

    public ACDChannelListInteractor makeACDChannelListInteractor() {
        // Each call returns a new, independent interactor, as do the other non-cached make methods
        // below.
        return new ACDChannelListInteractorImpl();
    }

    public BinderFileFolderInteractor makeBinderFileFolderInteractor() {
        return new BinderFileFolderInteractorImpl();
    }

    public BinderFlowInteractor makeBinderFlowInteractor() {
        return new BinderFlowInteractorImpl();
    }

    public BinderInteractor makeBinderInteractor() {
        return new BinderInteractorImpl();
    }

    public BinderTodoListInteractor makeBinderTodoListInteractor() {
        return new BinderTodoListInteractorImpl();
    }

    public FileImportInteractor makeFileImportInteractor() {
        return new FileImportInteractorImpl();
    }

    public LoginInteractor makeLoginInteractor() {
        // Built on the first call only; later calls return the same object with the same term
        // replacement callback.
        if (loginInteractor == null) {
            loginInteractor = new LoginInteractorImpl(new ResultCallback<ResultCallback<Void>>() {
                @Override
                public void onCompleted(ResultCallback<Void> callback) {
                    // The login interactor passes in its own callback, which the term task
                    // completes once its work ends. Passing false for isOffline means the term
                    // files are checked against the server even when cached copies exist.
                    getMultiAccountTermReplacement(false, callback);
                }

                // Errors are ignored, and no term replacement runs on this path.
                @Override
                public void onError(int errorCode, String message) {
                    //Do nothing
                }
            });
        }
        return loginInteractor;
    }

    public MemberProfileInteractor makeMemberProfileInteractor() {
        return new MemberProfileInteractorImpl();
    }

    public MyProfileInteractor makeMyProfileInteractor() {
        // Returns the shared AppSession rather than a new object.
        return AppSession.getInstance();
    }

    public MyTodoListInteractor makeMyTodoListInteractor() {
        return new MyTodoListInteractorImpl();
    }

    public TodoInteractor makeTodoProfileInteractor() {
        return new TodoInteractorImpl();
    }

    public UserBindersInteractor makeUserBindersInteractor() {
        return new UserBindersInteractorImpl();
    }

    public UserCallLogsInteractor makeUserCallLogsInteractor() {
        if (callLogsInteractor == null) {
            callLogsInteractor = new UserCallLogsInteractorImpl();
        }
        return callLogsInteractor;
    }

    public UserCapInteractor makeUserCapInteractor() {
        // Delegates to the implementation's own singleton instead of caching here.
        return UserCapInteractorImpl.getInstance();
    }

    public UserCategoriesInteractor makeUserCategoriesInteractor() {
        // Created once and reused, like the call log interactor.
        if (categoriesInteractor == null)
            categoriesInteractor = new UserCategoriesInteractorImpl();

        return categoriesInteractor;
    }

    public UserContactsInteractor makeUserContactsInteractor() {
        return new UserContactsInteractorImpl();
    }

    public UserMeetsInteractor makeUserMeetsInteractor() {
        return new UserMeetsInteractorImpl();
    }

    public UserTeamsInteractor makeUserTeamsInteractor() {
        return new UserTeamsInteractorImpl();
    }

    public void getMultiAccountTermReplacement(boolean isOffline, ResultCallback<Void> callback) {
        // Starts the task asynchronously and returns at once; a non-null callback runs later from
        // onPostExecute.
        new TermReplacementTask(isOffline, callback).execute();
    }

    /**
     * Runs its file and network work on a background thread through AsyncTask, then reports back
     * on the main thread in onPostExecute.
     */
    static class TermReplacementTask extends AsyncTask<Void, Void, Void> {
        private static final String TAG_TERM_REPLACEMENT = "TermReplacementTask";

        /**
         * When true, a cached term file is reused without a network request; a missing file is
         * still downloaded.
         */
        private final boolean isOffline;

        private ResultCallback<Void> callback;

        public TermReplacementTask(boolean isOffline, ResultCallback<Void> callback) {
            this.callback = callback;
            this.isOffline = isOffline;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG_TERM_REPLACEMENT, "doInBackground: begin, mIsOffline={}", isOffline);

            ThemeManager.getInstance().refresh();

            Application application = AppResources.getInstance().getApplication();
            if (application == null) {
                // Without an Application there is no cache directory, so the task ends here and
                // only onPostExecute runs.
                return null;
            }

            //Fetch multi-account terms json from server.
            String internalTerms = ThemeManager.getInstance().getInternalTerm();
            String clientTerms = ThemeManager.getInstance().getClientTerm();

            Log.d(TAG_TERM_REPLACEMENT, "internal={}, client={}", internalTerms, clientTerms);

            // This call runs before any download when either term is empty or still at its default
            // "Internal" or "Client". The branches below still run for whichever term is not at
            // its default.
            if (TextUtils.isEmpty(internalTerms) ||
                    internalTerms.equals("Internal") ||
                    TextUtils.isEmpty(clientTerms) ||
                    clientTerms.equals("Client")) {
                c.g.a.a.e_2.e();
            }

            // Skips the internal terms when the value is null, even though an empty value passes
            // the check above.
            if (internalTerms != null && !internalTerms.equals("Internal")) {
                // Lowercases with Locale.ROOT so the file name does not vary with the device
                // locale; for example, "Staff" becomes "staff.json".
                String internalTermJson = internalTerms.toLowerCase(Locale.ROOT) + ".json";

                File file = new File(application.getCacheDir(),
                        internalTermJson);
                // Downloads when online, or when offline but no cached copy exists yet.
                if (!isOffline || !file.exists()) {
                    // File.lastModified gives 0 for a missing file, so a first download accepts
                    // any server time above 0.
                    long localModified = file.lastModified();
                    InputStream is = null;
                    FileOutputStream fos = null;
                    try {
                        URL url = new URL(String.format("https://%s/web/assets/terms/android/internal/%s",
                                ChatClientDelegateImpl.getInstance().getBaseDomain().replaceFirst("^https://", ""), internalTermJson));
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                        // Check if the local file has been modified or not.
                        connection.setIfModifiedSince(localModified);

                        // Reading Last-Modified opens the connection with the If-Modified-Since
                        // value set above. It gives 0 when the header is absent, so a server that
                        // sends no such header never triggers a download.
                        long serverModified = connection.getLastModified();
                        if (serverModified > localModified) {
                            int responseCode = connection.getResponseCode();
                            // Any other response, such as 304 for an unchanged file, leaves the
                            // cached file as it is.
                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                is = connection.getInputStream();
                                // Overwrites the cached file in place; a failure mid-copy deletes the
                                // partial file.
                                fos = new FileOutputStream(file);
                                // Copies in 1024-byte chunks until read returns -1 at the end of
                                // the stream.
                                byte[] buffer = new byte[1024];
                                int len = -1;
                                while ((len = is.read(buffer)) != -1) {
                                    fos.write(buffer, 0, len);
                                }
                                // Closed here on success; the finally block also covers the
                                // failure paths.
                                fos.close();
                                is.close();
                            }
                        }
                        connection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // fos is non-null only once the file has been opened for writing, so a
                        // failure before that point leaves the previous cached copy in place.
                        if (fos != null) {
                            file.delete();
                        }
                    } finally {
                        e_2.b(is);
                        e_2.c(fos);
                    }
                }
                // Replace the term strings from the local json file.
                replaceFromFile(file);
            }

            // Follows the same steps as the internal term, but downloads from the client directory
            // into its own cache file, so the two term sets are cached separately.
            if (!clientTerms.equals("Client")) {
                String clientTermJson = clientTerms.toLowerCase(Locale.ROOT) + ".json";
                File file = new File(application.getCacheDir(),
                        clientTermJson);
                if (!isOffline || !file.exists()) {
                    long localModified = file.lastModified();
                    InputStream is = null;
                    FileOutputStream fos = null;
                    try {
                        URL url = new URL(String.format("https://%s/web/assets/terms/android/client/%s",
                                ChatClientDelegateImpl.getInstance().getBaseDomain().replaceFirst("^https://", ""), clientTermJson));
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                        // Check if the local file has been modified or not.
                        connection.setIfModifiedSince(localModified);

                        long serverModified = connection.getLastModified();
                        if (serverModified > localModified) {
                            int responseCode = connection.getResponseCode();
                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                is = connection.getInputStream();
                                fos = new FileOutputStream(file);
                                byte[] buffer = new byte[1024];
                                int len = -1;
                                while ((len = is.read(buffer)) != -1) {
                                    fos.write(buffer, 0, len);
                                }
                                fos.close();
                                is.close();
                            }
                        }
                        connection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (fos != null) {
                            file.delete();
                        }
                    } finally {
                        e_2.b(is);
                        e_2.c(fos);
                    }
                }
                // Applies the cached file even when offline, or when the download failed or was
                // skipped; replaceFromFile does nothing if no file exists.
                replaceFromFile(file);
            }
            Log.d(TAG_TERM_REPLACEMENT, "doInBackground: end");
            return null;
        }

        /**
         * Expects a JSON object whose keys are term types, each mapping term names to strings;
         * every type, name and string triple is passed on.
         */
        private void replaceFromFile(File file) {
            if (file.exists()) {
                Log.d(TAG_TERM_REPLACEMENT, "replaceFromFile: ");
                InputStream is = null;
                try {
                    is = new FileInputStream(file);
                    String json = e_2.j(is, StandardCharsets.UTF_8);
                    // A parse error, or a type whose value is not an object, stops the loops;
                    // triples passed before the failure stay applied.
                    JSONObject obj = new JSONObject(json);
                    Iterator it = obj.keys();
                    while (it.hasNext()) {
                        String type = (String) it.next();
                        JSONObject termsObj = obj.getJSONObject(type);
                        Iterator term_it = termsObj.keys();
                        while (term_it.hasNext()) {
                            String termName = (String) term_it.next();
                            String termStr = termsObj.getString(termName);
                            c.g.a.a.e_2.f(type, termName, termStr);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    e_2.b(is);
                }
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.d(TAG_TERM_REPLACEMENT, "onPostExecute: ");
            // Runs on the main thread after doInBackground, including its early return, and
            // reports completion with null even when a download failed.
            if (callback != null) {
                callback.onCompleted(null);
            }
        }
    }
}
