/*
 * Defines the contract for a request-driven SDK core: one-time init and cleanup, synchronous
 * requests whose later replies reach listeners keyed by request id, property getters, and setters
 * for outside providers. Result codes travel as integers and are mapped to a small enum.
 */
package com.belrazo.isdk.core;

import android.content.Context;

import com.belrazo.isdk.BinderSdkConfig;

import java.util.ArrayList;

import api.json.JsonRequest;
import meet.lookup.MeetLookup;
import meet.lookup.MeetSegmentSource;

public interface MxCoreSdk {
  interface CoreSdkListener {
    public void onResponse(String json, String requestId);
  }

  /**
   * Wraps an integer code and a body; the constructor maps the code through ResultCode.fromCode,
   * so the raw integer is not kept.
   */
  class CoreSdkResult {
    public CoreSdkResult(int code, String body) {
      this.code = ResultCode.fromCode(code);
      this.body = body;
    }

    public ResultCode getCode() {
      return code;
    }

    public String getBody() {
      return body;
    }

    private ResultCode code;
    private String body;
  }

  enum ResultCode {
    RET_DONE(10000),
    RET_PENDING(10001),
    RET_ERROR(10002),
    RET_INVALID(-1);

    private ResultCode(int code) {
      this.code = code;
    }

    /**
     * Searches all four constants in turn; an unmatched code such as 0 falls back to RET_INVALID,
     * as -1 itself does.
     */
    static ResultCode fromCode(int code) {
      ResultCode result = RET_INVALID;
      for (ResultCode c : ResultCode.values()) {
        if (c.getCode() == code) {
          return c;
        }
      }
      return result;
    }

    public int getCode() {
      return code;
    }

    private int code;
  }

  boolean init(Context context, BinderSdkConfig config);

  void cleanup();

  boolean setReachabilityNetworkStatus(int status);

  // register the listener for response, must call with same requestId as sendRequest
  void registerOnResponseListener(String requestId, CoreSdkListener listener);

  // unregister the listener after got response
  void unregisterOnResponseListener(String requestId);

  /**
   * Returns the immediate result; when its code is RET_PENDING, the wrapper's callback helper
   * keeps the request's listener registered for later replies.
   */
  CoreSdkResult sendRequest(JsonRequest request, boolean psAPI);

  long reconnectWithProxy(boolean proxy, boolean caclient, boolean server, boolean reconnect, boolean noCookie, int proxytype, String proxyurl,
    int proxyport, boolean checkhostname, String proxyuser, String proxypwd);


  void setKeyChainStore(MeetLookup keyChainStore);

  void setRecurrenceProvider(MeetSegmentSource recurrenceProvider);

  // property getters backed by the native layer
  int getPropertyIntValue(String objectId, String module, String propertyName);

  long getPropertyLongValue(String objectId, String module, String propertyName);

  boolean getPropertyBoolValue(String objectId, String module, String propertyName);

  String getPropertyStringValue(String objectId, String module, String propertyName);

  ArrayList<String> getPropertyStringArrayValue(String objectId, String module,
      String propertyName);
}
