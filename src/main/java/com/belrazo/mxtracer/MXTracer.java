/*
 * Routes log text from Java and native code either to registered listeners or to Android's Log.
 * Server messages, including formatted stack traces, go only to the server listener and are
 * dropped when none is set. Local messages go to the native listener, or to logcat by level when
 * no listener is set. The listeners and the level sit in volatile static fields, so a setter
 * called on one thread is seen by loggers on other threads.
 */
package com.belrazo.mxtracer;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class MXTracer {
    private static volatile OnServerLogListener mServerLogListener = null;
    private static volatile OnNativeLogListener mNativeLogListener = null;
    /**
     * Defaults to Info. No method here filters output by this level; it is only stored and read
     * back through the getters.
     */
    private static volatile MXLogLevel mMXLogLevel = MXLogLevel.Info;

    public static void init(){

    }

    private MXTracer() { }

    private static String getErrorStackTraceString(Throwable throwable)
    {
        // A null throwable yields an empty string, which outputErrorStackToServerLog still
        // forwards as a server log entry.
        if (throwable == null) {
            return ""; //$NON-NLS-1$
        }
        StringWriter errors = new StringWriter();
        throwable.printStackTrace(new PrintWriter(errors));
        return errors.toString();
    }

    public static void outputErrorStackToServerLog(String tag, Throwable throwable)
    {
        String errorString = getErrorStackTraceString(throwable);
        MXTracer.outputServerLog(tag, errorString);
    }

    public static void setServerLogListener(OnServerLogListener listener)
    {
        mServerLogListener = listener;
    }

    public static void setNativeLogListener(OnNativeLogListener listener)
    {
        mNativeLogListener = listener;
    }

    public static void setLogLevel(MXLogLevel mxLogLevel)
    {
        mMXLogLevel = mxLogLevel;
    }

    public static MXLogLevel getLogLevel() { return mMXLogLevel; }

    public static void outputServerLog(String tag, String logStr)
    {
        // The volatile field is read once, so a concurrent setServerLogListener(null) cannot clear
        // it between the null check and the call.
        OnServerLogListener listener = mServerLogListener;
        if (listener != null)
        {
            // Server entries are always sent with level 0, whatever kind of message they carry.
            listener.onOutputServerLog(tag, 0, logStr);
        }
    }

    public static void outputNativeLog(String tag, int level, String logStr)
    {
        OnNativeLogListener listener = mNativeLogListener;
        if(listener != null) {
            // The int level is converted with MXLogLevel.valueOf before it reaches the listener,
            // as in the fallback branch below.
            listener.onOutputLocalLog(tag, MXLogLevel.valueOf(level), logStr);
        }
        else{
            MXLogLevel logLevel = MXLogLevel.valueOf(level);
            // Only Error, Warn and Info reach logcat; any other level is not printed.
            switch (logLevel) {
                case Error:
                    Log.e(tag, logStr);
                    break;
                case Warn:
                    Log.w(tag, logStr);
                    break;
                case Info:
                    Log.i(tag, logStr);
                    break;
            }
        }
    }

    public static void outputNativeLog(String tag, MXLogLevel level, String logStr)
    {
        OnNativeLogListener listener = mNativeLogListener;
        if(listener != null) {
            listener.onOutputLocalLog(tag, level, logStr);
        }
        else{
            switch (level) {
                case Error:
                    Log.e(tag, logStr);
                    break;
                case Warn:
                    Log.w(tag, logStr);
                    break;
                case Info:
                    Log.i(tag, logStr);
                    break;
            }
        }
    }

    public static int getLogLevelAsInt()
    {
        // Gives the stored level as its integer code.
        return mMXLogLevel.getValue();
    }
}
