/*
 * Unwraps a Call to its CallLog, returning null for a null call.
 */
package app.call3;

import app.model.CallLog;

public class CallLogHelper {
    public static CallLog toCallLog(Call call) {
        if(call == null) {
            return null;
        }
        return call.getCallLog();
    }
}
