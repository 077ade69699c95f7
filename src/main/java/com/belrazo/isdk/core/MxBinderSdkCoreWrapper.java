/*
 * Bridges Java callers to a native SDK core through JNI and holds the native handle that every
 * native call needs. init creates the handle and cleanup releases it, so property getters,
 * sendRequest and proxy reconnection only reach native code between those two calls; otherwise
 * they return a failure value. Requests go out synchronously, and later replies come back through
 * onResponse, which routes them by request id to listeners kept in a shared map. Key-chain and
 * recurrence queries are forwarded to injected providers, and GetFileDescriptor opens a content
 * URI on an IO thread and reports the result back as a new request.
 */
package com.belrazo.isdk.core;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.util.IOUtilsCompat;
import com.belrazo.util.Log;
import com.belrazo.util.ThreadHelper;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

import api.json.JsonRequest;
import api.json.JsonResponse;
import app.util.NativeLogger;
import meet.lookup.MeetLookup;
import meet.lookup.MeetSegmentSource;
import api.Remote.ApiClient;

public class MxBinderSdkCoreWrapper implements MxCoreSdk {
  private static final String TAG = MxBinderSdkCoreWrapper.class.getSimpleName();
  /**
   * Zero means no native instance exists, either before a successful init or after cleanup; each
   * native-backed method checks it first.
   */
  private long nativePointer = 0;
  /**
   * Holds one listener per request id; registering the same id again replaces the earlier
   * listener.
   */
  private HashMap<String, CoreSdkListener> responseListeners = new HashMap<>();
  private MeetSegmentSource recurrenceProvider;
  private MeetLookup keyChainStore;
  /**
   * Set by init and read by GetFileDescriptor to reach the content resolver; while it is null, no
   * descriptor is opened and the reply carries error.
   */
  private Context context;

  @Override
  public boolean init(Context context, BinderSdkConfig config) {
    NativeLogger.logInfo(TAG, "config=" + config + ", context=" + context);
    this.context = context;
    // A zero handle from native code counts as failure, so the return value tells whether native
    // initialization succeeded.
    nativePointer = nativeInit(config);
    return nativePointer != 0;
  }

  @Override
  public void cleanup() {
    NativeLogger.logInfo(TAG, "cleanup mNativePointer=" + nativePointer);
    if (nativePointer != 0) {
      nativeUninit(nativePointer);
      // Resetting to zero makes a second cleanup call skip nativeUninit, and makes later calls
      // fail fast instead of using a released handle.
      nativePointer = 0;
    }
    // Clearing the map drops every pending listener, so replies delivered through onResponse after
    // cleanup reach no one.
    responseListeners.clear();
  }

  @Override
  public boolean setReachabilityNetworkStatus(int status) {
    if (nativePointer == 0) {
      NativeLogger.logError(TAG, "setReachabilityNetworkStatus invalid native pointer");
      return false;
    }
    // The native layer signals failure with -1; any other value counts as success.
    return (nativeSetReachabilityNetworkStatus(nativePointer, status) != -1);
  }

  @Override
  public void registerOnResponseListener(String requestId, CoreSdkListener listener) {
    // Null and empty ids are only logged, never stored.
    if (!TextUtils.isEmpty(requestId)) {
      Log.d(TAG, "registerOnResponseListener add requestId={}", requestId);
      responseListeners.put(requestId, listener);
    } else {
      NativeLogger.logWarn(TAG, "registerOnResponseListener invalid requestId=" + requestId);
    }
  }

  @Override
  public void unregisterOnResponseListener(String requestId) {
    if (!TextUtils.isEmpty(requestId)) {
      Log.d(TAG, "unregisterOnResponseListener remove requestId={}", requestId);
      responseListeners.remove(requestId);
    } else {
      NativeLogger.logWarn(TAG, "unregisterOnResponseListener invalid requestId=" + requestId);
    }
  }

  @Override
  public CoreSdkResult sendRequest(JsonRequest request, boolean psAPI) {
    Log.d(TAG, "sendRequest: request={}", request);
    // Both failure paths return RET_INVALID with an empty body rather than throwing, so callers
    // must check the code.
    if (request == null || TextUtils.isEmpty(request.getRequestId())) {
      NativeLogger.logError(TAG, "sendRequest invalid Request or requestId");
      return new CoreSdkResult(ResultCode.RET_INVALID.getCode(), "");
    }
    if (nativePointer == 0) {
      NativeLogger.logError(TAG, "sendRequest invalid native pointer");
      return new CoreSdkResult(ResultCode.RET_INVALID.getCode(), "");
    }

    String requestStr = request.toString();
    String jsonRsp = null;

    // psAPI selects the binary entry point, which receives the request text as bytes in the
    // platform default charset.
    if (psAPI) {
      byte[] msgBuffer = requestStr.getBytes();
      jsonRsp = nativeSendBinaryRequest(nativePointer, msgBuffer, request.getRequestId());
    } else {
      jsonRsp = nativeSendRequest(nativePointer, requestStr, request.getRequestId());
    }
    // parse out response code and body
    int startIndex = jsonRsp.indexOf("]");

    // The native reply has the form [code]body. For "[10000]{...}" the first ']' is at index 6, so
    // the code is "10000" and the body starts at index 7, even if the body holds more brackets.
    String codeString = jsonRsp.substring(1, startIndex);
    String bodyString = jsonRsp.substring(startIndex + 1);
    // The code is parsed as a long and narrowed to int; CoreSdkResult then maps any value outside
    // the known set, such as 12345, to RET_INVALID.
    long result = Long.parseLong(codeString);

    return new CoreSdkResult((int) result, bodyString);
  }

  @Override
  public long reconnectWithProxy(boolean enable, boolean addCert, boolean server, boolean reconnect, boolean closeConnection, int type, String proxyUrl,
        int port, boolean compare, String username, String passwd) {
     // Without a handle, the -1 of RET_INVALID is returned as a long, the same type as the native
     // result.
     if (nativePointer == 0) {
         NativeLogger.logError(TAG, "sendRequest invalid native pointer");
         return ResultCode.RET_INVALID.getCode();
     }
     // Arguments pass by position, so enable, addCert, reconnect, closeConnection and compare land
     // in the native proxy, caclient, pause, noCookie and checkhostname parameters.
     return nativeReconnectWithProxy(nativePointer, enable, addCert, server, reconnect, closeConnection, type, proxyUrl, port, compare, username, passwd);
}

  @Override
  public int getPropertyIntValue(String itemName, String module, String attrName) {
    // A null item or attribute name, like a missing handle, yields -1, which callers cannot tell
    // apart from a stored value of -1.
    if (attrName == null || itemName == null) {
      NativeLogger.logError(TAG, "getPropertyIntValue invalid objectId or propertyName!");
      return -1;
    }
    if (nativePointer == 0) {
      NativeLogger.logError(TAG, "getPropertyIntValue invalid native pointer");
      return -1;
    }

    // A null module is sent to native code as an empty string, so only the two names are required.
    if (module == null) {
      module = "";
    }

    return nativeGetPropertyIntValue(nativePointer, itemName, module, attrName);
  }

  @Override
  public long getPropertyLongValue(String itemName, String module, String attrName) {
    if (attrName == null || itemName == null) {
      NativeLogger.logError(TAG, "getPropertyLongValue invalid objectId or propertyName!");
      return -1;
    }
    if (nativePointer == 0) {
      NativeLogger.logError(TAG, "getPropertyLongValue invalid native pointer");
      return -1;
    }

    if (module == null) {
      module = "";
    }

    return nativeGetPropertyUInt64Value(nativePointer, itemName, module, attrName);
  }

  @Override
  public boolean getPropertyBoolValue(String itemName, String module, String attrName) {
    // Here the failure value is false, which looks the same as a property that really is false.
    if (attrName == null || itemName == null) {
      NativeLogger.logError(TAG, "getPropertyBoolValue invalid objectId or propertyName!");
      return false;
    }
    if (nativePointer == 0) {
      NativeLogger.logError(TAG, "getPropertyBoolValue invalid native pointer");
      return false;
    }

    if (module == null) {
      module = "";
    }

    return nativeGetPropertyBoolValue(nativePointer, itemName, module, attrName);
  }

  @Override
  public ArrayList<String> getPropertyStringArrayValue(String itemName, String module,
      String attrName) {
    if (attrName == null || itemName == null) {
      NativeLogger.logError(TAG, "getPropertyStringArrayValue invalid objectId or propertyName!");
      return null;
    }
    if (nativePointer == 0) {
      NativeLogger.logError(TAG, "getPropertyStringArrayValue invalid native pointer");
      return null;
    }

    if (module == null) {
      module = "";
    }

    String[] value = nativeGetPropertyStringArrayValue(nativePointer, itemName, module, attrName);
    // Arrays.asList only wraps the native array, so copying it into a new ArrayList gives callers
    // a list they can resize.
    return new ArrayList<String>(Arrays.asList(value));
  }

  @Override
  public String getPropertyStringValue(String itemName, String module, String attrName) {
    if (attrName == null || itemName == null) {
      NativeLogger.logError(TAG, "getPropertyStringValue invalid objectId or propertyName!");
      return null;
    }
    if (nativePointer == 0) {
      NativeLogger.logError(TAG, "getPropertyStringValue invalid native pointer");
      return null;
    }
    if (module == null) {
      module = "";
    }

    return nativeGetPropertyStringValue(nativePointer, itemName, module, attrName);
  }

  @Override
  public void setKeyChainStore(MeetLookup keyChainStore) {
    this.keyChainStore = keyChainStore;
  }

  @Override
  public void setRecurrenceProvider(MeetSegmentSource recurrenceProvider) {
    this.recurrenceProvider = recurrenceProvider;
  }

  // dispatches a response to the listener registered for its requestId
  public void onResponse(String response, String requestId) {
    NativeLogger.logInfo(TAG, "onResponse response=" + response + " requestId=" + requestId);
    // Replies for ids with no registered listener, including those arriving after unregistration
    // or cleanup, are dropped without a log of the miss.
    CoreSdkListener listener = responseListeners.get(requestId);
    if (listener != null) {
      listener.onResponse(response, requestId);
    }
  }

  public String GetDBPassFromKeyChain(String key) {
    NativeLogger.logInfo(TAG, "GetDBPassFromKeyChain start");
    if (keyChainStore != null) {
      // Delegates to the injected key-chain store; with no store set, the lookup returns an empty
      // string.
      return keyChainStore.normalize(key);
    }
    return "";
  }

  public boolean SetDBPassToKeyChain(String key, String value) {
    NativeLogger.logInfo(TAG, "SetDBPassToKeyChain start");
    if (keyChainStore != null) {
      // With no store set, the write reports false.
      return keyChainStore.isEqual(key, value);
    }
    return false;
  }

  public boolean RemoveDBPassFromKeyChain(String key) {
    NativeLogger.logInfo(TAG, "RemoveDBPassFromKeyChain start");
    if (keyChainStore != null) {
      // Removal also reports false when no store is set.
      return keyChainStore.isValid(key);
    }
    return false;
  }

  public long[] onGetRecurrenceEvents(String timezone, long startTime, String rrule,
      String excludedTimes, long periodBegin, long periodEnd, boolean allDay) {
    NativeLogger.logInfo(TAG, "onGetRecurrenceEvents timezone=" + timezone + " start=" + startTime
        + " rrule=" + rrule + " exDates=" + excludedTimes + " periodStart=" + periodBegin
        + " periodEnd=" + periodEnd + " includeDTSTart=" + allDay);
    if (recurrenceProvider != null) {
      // The provider takes startTime after the rule and the exclusion list, unlike this method's
      // own parameter order; a missing provider yields null rather than an empty array.
      return recurrenceProvider.computeSegments(timezone, rrule, excludedTimes, startTime,
          periodBegin, periodEnd, allDay);
    } else {
      return null;
    }
  }

  public String GetFileDescriptor(final String boardId, final String path,
      final String requestId) {
    // The lookup runs on an IO thread, and its outcome arrives later as a separate
    // SET_FILE_DESCRIPTOR request rather than as this method's return value.
    ThreadHelper.executeByIo(
        new com.belrazo.util.ThreadHelper.Task<String>() {
          @Override
          public String doInBackground() throws Throwable {
            Log.d(TAG, "GetFileDescriptor(), path={}, boardId={}, reqId={}", path, boardId,
                    requestId);
            Uri uri = Uri.parse(path);
            String fd = "";
            if (context != null) {
              ParcelFileDescriptor pfd = null;
              try {
                pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                if (pfd != null) {
                  // detachFd hands the raw descriptor number to the caller, so closing the wrapper
                  // in finally leaves that descriptor open for native code to use.
                  fd = String.valueOf(pfd.detachFd());
                }
              } catch (FileNotFoundException e) {
                Log.e(TAG, e.getMessage());
              } finally {
                IOUtilsCompat.closeQuietly(pfd);
              }
              // If the plain open produced nothing or threw, the same URI is tried once more
              // through openAssetFileDescriptor.
              if (TextUtils.isEmpty(fd)) {
                Log.i(TAG, "GetFileDescriptor(), try to open with asset");
                AssetFileDescriptor afd = null;
                try {
                  afd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
                  if (afd != null && afd.getParcelFileDescriptor() != null) {
                    fd = String.valueOf(afd.getParcelFileDescriptor().detachFd());
                  }
                } catch (FileNotFoundException e) {
                  Log.e(TAG, e.getMessage());
                } finally {
                  IOUtilsCompat.closeQuietly(afd);
                }
              }
            }
            Log.d(TAG, "GetFileDescriptor(), return={}", fd);
            return fd;
          }

          @Override
          public void onSuccess(String result) {
            // An empty result, from a null context or from both opens failing, is reported as the
            // string error.
            String fd = TextUtils.isEmpty(result) ? "error" : result;
            sendSetFileDescriptor(path, fd, boardId, requestId);
          }

          @Override
          public void onFail(Throwable e) {
            // A thrown failure is reported the same way, so the native side gets a reply on every
            // path except cancellation.
            sendSetFileDescriptor(path, "error", boardId, requestId);
            Log.e(TAG, "GetFileDescriptor(), onFail = {} ", e.getMessage());
          }

          @Override
          public void onCancel() {
            Log.d(TAG, "GetFileDescriptor(), onCancel");
          }
        });

    // Returns at once with an empty string; the real descriptor arrives only through
    // sendSetFileDescriptor.
    return "";
  }

  private void sendSetFileDescriptor(String path, String result, String boardId,
      String requestId) {
    Log.d(TAG, "setFileDescriptor(), uri={}, fd={}, boardId={}, reqId={}", path, result, boardId,
            requestId);
    JsonRequest request = new JsonRequest("SET_FILE_DESCRIPTOR");
    // A fresh random id keeps this reply's own request apart from the request it answers, whose id
    // travels in the request_id field.
    request.setRequestId(UUID.randomUUID().toString());
    request.setObjectId(boardId);
    request.putData("path", path);
    request.putData("fd", result);
    request.putData("request_id", requestId);
    ApiClient.ResponseCallback callback =
        new ApiClient.ResponseCallback() {
          @Override
          public void onResponse(JsonResponse rsp, String requestId) {
            Log.d(TAG, "setFileDescriptor(), response={}", rsp);
          }
        };
    sendRequestWithCallback(request, false, callback);
  }

  /**
   * Registers a listener before sending so that asynchronous replies for the id are caught, then
   * handles the synchronous result the same way as those replies. A finished reply goes to the
   * callback once and unregisters the id; a pending one reaches the callback only when the request
   * asks for progress.
   */
  private JsonResponse sendRequestWithCallback(JsonRequest request, boolean psAPI,
      final ApiClient.ResponseCallback callback) {
    Log.d(TAG, "sendRequest: request={}", request);
    registerOnResponseListener(request.getRequestId(), new CoreSdkListener() {
      @Override
      public void onResponse(String response, String requestId) {
        Log.d(TAG, "sendRequest: response={}", response);
        JsonResponse rsp = new JsonResponse(response);
        if (rsp.isFinished()) {
          if (callback != null) {
            callback.onResponse(rsp, requestId);
          }
          unregisterOnResponseListener(requestId);
        } else if (rsp.isPending()) {
          if (null != callback && request.isReportProgress()) {
            callback.onResponse(rsp, request.getRequestId());
          }
        }
      }
    });

    // synchronous native call; the result may already be final or still pending
    CoreSdkResult result = sendRequest(request, psAPI);
    // The result is rebuilt as a JsonResponse from the mapped code, so an unknown native code
    // arrives as -1.
    JsonResponse rsp = new JsonResponse(result.getCode().getCode(), result.getBody());
    if (rsp.isFinished()) {
      if (null != callback) {
        callback.onResponse(rsp, request.getRequestId());
      }
      // Unregistering after a synchronous finish keeps the listener above from lingering in the
      // map.
      unregisterOnResponseListener(request.getRequestId());
    } else if (rsp.isPending()) {
      if (null != callback && request.isReportProgress()) {
        callback.onResponse(rsp, request.getRequestId());
      }
    }
    return rsp;
  }

  // JNI method start
  private native long nativeInit(BinderSdkConfig config);

  private native void nativeUninit(long pointer);

  private native String nativeSendRequest(long nativePointer, String requestData, String requestId);

  private native long nativeSetReachabilityNetworkStatus(long nativePointer, int status);
  /**
   * Receives the request as raw bytes instead of a string; sendRequest chooses it when psAPI is
   * true.
   */
  private native String nativeSendBinaryRequest(long pComponentHandle, byte[] binReq,
      String requestId);

  private native long nativeReconnectWithProxy(long pComponentHandle, boolean proxy, boolean caclient, boolean server, boolean pause, boolean noCookie, int proxytype, String proxyurl, int proxyport, boolean checkhostname, String proxyuser, String proxypwd);

  // native property getters
  private native int nativeGetPropertyIntValue(long nativePointer, String module, String itemName,
      String attrName);

  private native long nativeGetPropertyUInt64Value(long nativePointer, String objectId,
      String module, String propertyName);

  private native boolean nativeGetPropertyBoolValue(long nativePointer, String objectId,
      String module, String propertyName);

  private native String nativeGetPropertyStringValue(long nativePointer, String objectId,
      String module, String propertyName);

  private native String[] nativeGetPropertyStringArrayValue(long nativePointer, String objectId,
      String module, String propertyName);
}
