/*
 * Thin wrappers that pass a tag and message to MXTracer's native log at info, error or warning
 * level.
 */
package app.util;

import com.belrazo.mxtracer.MXLogLevel;
import com.belrazo.mxtracer.MXTracer;

public class NativeLogger
{
    public static void logInfo(String tag, String data)
    {
        MXTracer.outputNativeLog(tag, MXLogLevel.Info, data);
    }

    public static void logError(String tag, String data)
    {
        MXTracer.outputNativeLog(tag, MXLogLevel.Error, data);
    }

    public static void logWarn(String tag, String data)
    {
        MXTracer.outputNativeLog(tag, MXLogLevel.Warn, data);
    }
}
