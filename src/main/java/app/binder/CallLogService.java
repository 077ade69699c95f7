/*
 * Loads call logs and sets a log's call status, optionally tied to a session key and a board id.
 */
package app.binder;

import app.model.CallLog;

import java.util.List;

public interface CallLogService {
    void loadCallLogs(ResultCallback2<List<CallLog>> callback);

    void updateCallLog(CallLog callLog, int status, ResultCallback2<Void> callback);

    void updateCallLogWithBoard(CallLog callLog, int status, String sessionKey, String boardId, ResultCallback2<Void> callback);
}
