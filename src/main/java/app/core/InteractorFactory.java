/*
 * Process-wide singleton that hands out the interactors and services used by other layers, and
 * refreshes the app's replacement terms in the background. Most getters build a new object per
 * call, two cache one lazily, and one delegates to another singleton. TermReplacementTask picks
 * remote JSON files from the branding and workspace terms and fetches each one conditionally into
 * a local terms folder. It compares their timestamps with the ones saved in preferences, and only
 * when something is newer does it merge the files and replace the terms held by AnalyticsInit. It
 * then saves the timestamps and notifies its callback on the main thread.
 */
package app.core;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.belrazo.binder.ui.common.ConfigPrefs;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import app.binder.BinderFileFolderInteractorImpl;
import app.binder.BinderFileFolderService;
import app.binder.BinderInteractor;
import app.binder.BinderService;
import app.binder.BinderTodoListInteractor;
import app.binder.CallLogInteractorImpl;
import app.binder.CallLogService;
import app.binder.ChannelListInteractor;
import app.binder.ChannelListInteractorImpl;
import app.binder.ChatMessageInteractor;
import app.binder.CollaborationInteractor;
import app.binder.FileImportInteractorImpl;
import app.binder.LoginInteractorImpl;
import app.binder.MeetingInteractor;
import app.binder.MyProfile;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.binder.ServerApi;
import app.binder.TodoProfileInteractor;
import app.binder.TransactionManager;
import app.binder.UserBindersInteractorImpl;

import app.branding.BrandingManager;
import app.collab.MepCoreManager;
import app.core2.ApplicationDelegate;
import app.image.FileUtils2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.io.Streams;

import app.terms.AnalyticsInit;

import app.session.SessionHolder;

public class InteractorFactory {

  /**
   * Built on the first call to getTermsInteractor and reused after that.
   */
  private LoginInteractorImpl terms;
  /**
   * Built on the first call to getSettingsInteractor and reused after that.
   */
  private CallLogInteractorImpl settings;

  /**
   * Holder idiom: the JVM creates INSTANCE once, thread-safely, when InstanceHolder is first
   * loaded.
   */
  public static InteractorFactory getInstance() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Runs the task through AsyncTask. The callback fires on the main thread when it finishes,
   * whether or not any terms changed.
   */
  public void refreshTerms(boolean isOffline, ResultCallback2<Void> callback) {
    new TermReplacementTask(isOffline, callback).execute();
  }

  /**
   * This getter and the similar ones below create a new object on every call, so two calls never
   * return the same instance.
   */
  public ChannelListInteractor getLoginInteractor() {
    return new ChannelListInteractorImpl();
  }

  public BinderFileFolderService getMeetingInteractor() {
    return new BinderFileFolderInteractorImpl();
  }

  public BinderService getContactInteractor() {
    return new BinderInteractor();
  }

  public MeetingInteractor getBinderInteractor() {
    return new BinderTodoListInteractor();
  }

  public ChatMessageInteractor getChatInteractor() {
    return new FileImportInteractorImpl();
  }

  /**
   * The first call builds the interactor with a hook. Whenever that hook is handed a
   * ResultCallback2, it starts a refresh with isOffline false, and errors reported to the hook are
   * only logged. Later calls return the same object.
   */
  public ServerApi getTermsInteractor() {
    if (terms == null) {
      terms = new LoginInteractorImpl(new ResultCallback2<ResultCallback2<Void>>() {
        @Override
        public void onResult(ResultCallback2<Void> callback) {
          new TermReplacementTask(false, callback).execute();
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
          Log.e("InteractorFactory", "errorCode={}, message={}", errorCode, errorMsg);
        }
      });
    }
    return terms;
  }

  /**
   * Alias of getContactInteractor, so it also returns a fresh instance each time.
   */
  public BinderService getBinderService() {
    return getContactInteractor();
  }

  /**
   * Alias of getTermsInteractor, returning the shared, lazily built instance.
   */
  public ServerApi getServerApi() {
    return getTermsInteractor();
  }

  /**
   * Delegates to MyProfileInteractorImpl's own singleton instead of creating an object here.
   */
  public MyProfile getSessionInteractor() {
    return MyProfileInteractorImpl.getInstance();
  }

  public CollaborationInteractor getUserInteractor() {
    return new TodoProfileInteractor();
  }

  public TransactionManager getNotificationInteractor() {
    return new UserBindersInteractorImpl();
  }

  /** A new user-binders interactor (the binder list, meets by key...). */
  public TransactionManager makeUserBindersInteractor() {
    return getNotificationInteractor();
  }

  /**
   * Created once on first use, then shared by all later callers.
   */
  public CallLogService getSettingsInteractor() {
    if (settings == null) {
      settings = new CallLogInteractorImpl();
    }
    return settings;
  }

  /**
   * Private, so getInstance is the only way to reach the factory.
   */
  private InteractorFactory() {
  }

  private static class InstanceHolder {
    private static final InteractorFactory INSTANCE = new InteractorFactory();
  }

  /**
   * One-shot background job started with execute(). doInBackground does the network and file work
   * off the main thread, and onPostExecute reports completion.
   */
  public static class TermReplacementTask extends AsyncTask<Void, Void, Void> {
    private ResultCallback2<Void> callback;
    private final boolean mIsOffline;

    public TermReplacementTask(boolean isOffline, ResultCallback2<Void> callback) {
      this.callback = callback;
      mIsOffline = isOffline;
    }

    /**
     * Parses one JSON file shaped as {option: {word: replacement}} and merges it into container.
     * Later files overwrite earlier replacements: if two files both map word "Client" under option
     * "x", the second file's value stays. A missing file is skipped. A read or parse failure is
     * printed and keeps whatever was merged before the failure.
     */
    private void replaceTermsFromFile(File filePath, Map<String, Map<String, String>> container) {
      if (!filePath.exists()) {
        return;
      }
      final String fileName = filePath.getName();
      Log.d("TermReplacementTask", "replaceFromFile: {} - {}B", fileName, filePath.length());
      try {
        FileReader fileReader = new FileReader(filePath);
        JSONObject options;
        try {
          // Reads the whole file into memory before parsing. The reader is closed even when
          // reading fails.
          options = new JSONObject(Streams.readFully(fileReader));
        } finally {
          fileReader.close();
        }
        Iterator<String> optionsIterator = options.keys();
        while (optionsIterator.hasNext()) {
          String optionKey = optionsIterator.next();
          // Reuses the map already built for this option, so words from several files accumulate
          // instead of replacing the whole option.
          Map<String, String> replaceWordsMap = container.get(optionKey);
          if (replaceWordsMap == null) {
            replaceWordsMap = new LinkedHashMap<>();
          }

          // getJSONObject throws when an option's value is not an object. That ends processing of
          // this file at that point.
          final JSONObject optionValue = options.getJSONObject(optionKey);
          Iterator<String> replaceWordsIterator = optionValue.keys();
          while (replaceWordsIterator.hasNext()) {
            String word = replaceWordsIterator.next();
            String replacement = optionValue.getString(word);
            replaceWordsMap.put(word, replacement);
          }
          container.put(optionKey, replaceWordsMap);
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    private static final String PREF_LAST_TERMS_INFO = "last_term_info";

    /**
     * Reads the file-name-to-timestamp pairs written by saveLastTermInfo, stored as a JSON array
     * of {name, last_modified}. An absent preference yields an empty map. Malformed JSON is
     * logged, and entries read before the error are kept.
     */
    private Map<String/*file name*/, Long/*last modify timestamp*/> loadLastTermInfo() {
      Map<String, Long> container = new ArrayMap<>();
      String savedInfo = ConfigPrefs.getString(PREF_LAST_TERMS_INFO, "[]");
      try {
        JSONArray array = new JSONArray(savedInfo);
        for (int i = 0; i < array.length(); i++) {
          JSONObject object = array.optJSONObject(i);
          container.put(object.optString("name", ""), object.optLong("last_modified", 0));
        }

      } catch (JSONException ex) {
        Log.e("TermReplacementTask", "malformed last term info [" + savedInfo + "]", ex);
      }
      return container;
    }

    /**
     * Serializes the map as a JSON array. For example, {"a.json": 1700} becomes
     * [{"name":"a.json","last_modified":1700}], and a null timestamp is stored as 0. If composing
     * fails, the empty string is stored, which loadLastTermInfo then logs as malformed and reads
     * as no entries.
     */
    private void saveLastTermInfo(Map<String, Long> infoMap) {
      String array = "";
      try {
        JSONArray container = new JSONArray();
        Iterator<String> itKeys = infoMap.keySet().iterator();
        while (itKeys.hasNext()) {
          String filename = itKeys.next();
          Long lastmod = infoMap.get(filename);
          if (lastmod == null) {
            lastmod = 0L;
          }
          JSONObject object = new JSONObject();
          object.put("name", filename);
          object.put("last_modified", lastmod);
          container.put(object);
        }
        array = container.toString();
      } catch (JSONException ex) {
        Log.e("TermReplacementTask", "compose last term info failed", ex);
      }
      ConfigPrefs.putString(PREF_LAST_TERMS_INFO, array);
    }

    @Override
    protected Void doInBackground(Void... voids) {
      Log.d("TermReplacementTask", "doInBackground: begin, mIsOffline={}", mIsOffline);
      // Started before the term getters below are read.
      BrandingManager.getInstance().start();
      final Context ctx = ApplicationDelegate.getInstance().getApplication();
      // Without an application there is no files directory, so the task returns at once.
      // onPostExecute still notifies the callback.
      if (ctx == null) {
        return null;
      }

      final String term2 = BrandingManager.getInstance().getInternalTerm2();
      final String clientTerm2 = BrandingManager.getInstance().getClientTerm2();
      final String workspaceName = MepCoreManager.getInstance().getUserManager().getCurrentUser().getWorkspaceTerm();

      Log.d("TermReplacementTask", "internal={}, client={}, workspace={}", term2, clientTerm2, workspaceName);

      final String host = SessionHolder.getInstance().getHost();
      // Maps each local file name to its download URL. The branches below add at most two entries.
      final Map<String, String> openFiles = new ArrayMap<>(3);

      // A null, empty or literal default label counts as default. The client and internal checks
      // are case-sensitive, while the workspace check below ignores case.
      boolean isDefaultClient = TextUtils.isEmpty(clientTerm2) || clientTerm2.equals("Client");
      boolean isDefaultInternal = TextUtils.isEmpty(term2) || term2.equals("Internal");
      // Chooses which remote files to fetch. With no custom workspace, it takes one file per
      // customized term from the client or internal folder. With only a custom workspace, it takes
      // one conversation file. With both, it takes files named workspace_term. For example,
      // workspace "Team", client "Patient" and default internal yield team_patient.json from
      // client/conversation.
      if (TextUtils.isEmpty(workspaceName) || workspaceName.equalsIgnoreCase("Workspace")) {
        // no workspace configured
        if (!isDefaultClient) {
          String jsonFileName = clientTerm2.toLowerCase(Locale.ROOT) + ".json";
          String remoteUrl = String.format("https://%s/web/assets/terms/android/client/%s", host, jsonFileName);
          openFiles.put(jsonFileName, remoteUrl);
        }

        if (!isDefaultInternal) {
          String jsonFileName = term2.toLowerCase(Locale.ROOT) + ".json";
          String remoteUrl = String.format("https://%s/web/assets/terms/android/internal/%s", host, jsonFileName);
          openFiles.put(jsonFileName, remoteUrl);
        }
      } else if (isDefaultClient && isDefaultInternal) {
        String jsonFileName = workspaceName.toLowerCase(Locale.ROOT) + ".json";
        String remoteUrl = String.format("https://%s/web/assets/terms/android/conversation/%s", host, jsonFileName);
        openFiles.put(jsonFileName, remoteUrl);
      } else {
        if (!isDefaultClient) {
          String jsonFileName = workspaceName.toLowerCase(Locale.ROOT) + "_" + clientTerm2.toLowerCase(Locale.ROOT) + ".json";
          String remoteUrl = String.format("https://%s/web/assets/terms/android/client/conversation/%s", host, jsonFileName);
          openFiles.put(jsonFileName, remoteUrl);
        }

        if (!isDefaultInternal) {
          String jsonFileName = workspaceName.toLowerCase(Locale.ROOT) + "_" + term2.toLowerCase(Locale.ROOT) + ".json";
          String remoteUrl = String.format("https://%s/web/assets/terms/android/internal/conversation/%s", host, jsonFileName);
          openFiles.put(jsonFileName, remoteUrl);
        }
      }

      // Gets each file's local timestamp after its download attempt, whether the attempt succeeded
      // or not.
      Map<String/*fileName*/, Long/*last modify timestamp*/> remoteInfoMap = new ArrayMap<>(openFiles.size());
      // Files are kept in a terms folder under the app's private files directory. mkdirs does
      // nothing when the folder already exists.
      final File termsDirectory = FileUtils2.resolveSafeChild(ctx.getFilesDir(), "terms");
      termsDirectory.mkdirs();
      Iterator<String> itFiles = openFiles.keySet().iterator();
      while (itFiles.hasNext()) {
        String fileName = itFiles.next();
        File jsonFile = FileUtils2.resolveSafeChild(termsDirectory, fileName);
        // This is 0 when the file does not exist yet, so any positive server timestamp counts as
        // newer.
        long lastModify = jsonFile.lastModified();
        HttpURLConnection conn = null;
        try {
          URL url = new URL(openFiles.get(fileName));
          conn = (HttpURLConnection) url.openConnection();
          // Sends If-Modified-Since with the local time. getLastModified then performs the request
          // and reads the Last-Modified header, which gives 0 when the header is absent. Only a
          // server time later than the local file's leads to a download.
          conn.setIfModifiedSince(lastModify);
          if (conn.getLastModified() > lastModify) {
            // A 304 or any other non-200 status leaves the cached file untouched.
            if (conn.getResponseCode() == 200) {
              InputStream is = conn.getInputStream();
              // Overwrites the cached file, copying in 1 KB chunks.
              try (FileOutputStream fos = new FileOutputStream(jsonFile) ) {
                byte[] bytes = new byte[1024];
                int readBytes = 0;
                while ((readBytes = is.read(bytes)) != -1) {
                  fos.write(bytes, 0, readBytes);
                }
              } catch (Exception e) {
                // Deletes the partial copy so a truncated file is never parsed later. The error is
                // then rethrown to the outer handler, which logs it.
                jsonFile.delete();
                throw e;
              } finally {
                if (is != null) {
                  is.close();
                }
              }
            }
          }
        } catch (Exception ex) {
          // A failure on one file is logged, and the loop moves on to the next file.
          Log.e("TermReplacementTask", "process " + openFiles.get(fileName) + " failed", ex);
        } finally {
          if (conn != null) {
            conn.disconnect();
          }
        }
        // A freshly written file carries the current local time, which is later than the saved
        // value and so forces a reload below. A missing file records 0.
        remoteInfoMap.put(fileName, jsonFile.lastModified());
      }

      Map<String/*fileName*/, Long/*last modify timestamp*/> localInfoMap = loadLastTermInfo();
      // The shortcut applies only when the same number of files is tracked; a different count
      // always reloads. For example, saved {a.json: 100} against current {a.json: 100} ends the
      // task without touching the installed terms, while current {a.json: 200} reloads them.
      if (localInfoMap.size() == remoteInfoMap.size()) {
        // skip reloading when no file is newer than the last applied one
        Iterator<String> itFileName = remoteInfoMap.keySet().iterator();
        boolean changed = false;
        while (itFileName.hasNext()) {
          String fname = itFileName.next();
          Long remoteTime = remoteInfoMap.get(fname);
          if (remoteTime == null) {
            remoteTime = 0L;
          }
          Long localTime = localInfoMap.get(fname);
          if (localTime == null) {
            localTime = 0L;
          }
          // Only a remote time later than the saved one counts as a change; an equal or earlier
          // time does not.
          if (localTime < remoteTime) {
            changed = true;
            break;
          }
        }
        if (!changed) {
          Log.d("TermReplacementTask", "doInBackground: end");
          return null;
        }
      }

      // LinkedHashMap keeps options in the order they were first seen, and AnalyticsInit receives
      // them in that order.
      Map<String/*optionKey*/, Map<String/*word*/, String/*replacingWord*/>> container = new LinkedHashMap<>();
      itFiles = remoteInfoMap.keySet().iterator();
      while (itFiles.hasNext()) {
        String fileName = itFiles.next();
        // Files are read in remoteInfoMap's iteration order, and that order decides which
        // replacement wins when two files map the same word.
        replaceTermsFromFile(FileUtils2.resolveSafeChild(termsDirectory, fileName), container);
      }

      // Existing terms are cleared first, so an option found in none of the current files
      // disappears.
      AnalyticsInit.clear();
      Iterator<String> itKeys = container.keySet().iterator();
      while (itKeys.hasNext()) {
        final String key = itKeys.next();
        AnalyticsInit.put(key, container.get(key));
      }

      // Saved only after the new terms are installed. These values become the baseline for the
      // skip check on the next run.
      saveLastTermInfo(remoteInfoMap);
      Log.d("TermReplacementTask", "doInBackground: end");
      return null;
    }

    /**
     * Runs on the main thread. The callback gets null because the task has no result, and this
     * also happens when the task returned early.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
      Log.d("TermReplacementTask", "onPostExecute: ");
      if (callback != null) {
        callback.onResult(null);
      }
    }
  }
}
