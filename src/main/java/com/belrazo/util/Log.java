/*
 * Each of v, d, i, w and e passes its level constant to log, which drops the line by level, fills
 * the placeholders, picks out a trailing Throwable and hands the result to one of the two write
 * overloads. The level and the logger are volatile fields read on every call, so a change made on
 * any thread applies to the calls that follow it.
 */
package com.belrazo.util;

import sdk.SdkLogger;

/**
 * The SDK's log: messages carry {@code {}} placeholders that are filled from the arguments in order;
 * a Throwable given after the arguments that fill them is logged with its stack trace. Lines below the
 * level set with {@link #setLogLevel(int)} are dropped; the rest go to the logger set with
 * {@link #setLogger(SdkLogger)}, or to android.util.Log when none is set.
 */
public final class Log {

    /**
     * The levels are 100 apart and log compares them only numerically, so any number works as a
     * threshold: setLogLevel(450) drops WARN and keeps ERROR, and a value above 500 drops every
     * line.
     */
    public static final int VERBOSE = 100;
    public static final int DEBUG = 200;
    public static final int INFO = 300;
    public static final int WARN = 400;
    public static final int ERROR = 500;

    /**
     * Starts at VERBOSE, so every line passes until setLogLevel is called.
     */
    private static volatile int logLevel = VERBOSE;
    private static volatile SdkLogger logger;

    private Log() {
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static void setLogger(SdkLogger sdkLogger) {
        logger = sdkLogger;
    }

    public static void v(String tag, String msg, Object... args) {
        log(VERBOSE, tag, msg, args);
    }

    public static void d(String tag, String msg, Object... args) {
        log(DEBUG, tag, msg, args);
    }

    public static void i(String tag, String msg, Object... args) {
        log(INFO, tag, msg, args);
    }

    public static void w(String tag, String msg, Object... args) {
        log(WARN, tag, msg, args);
    }

    public static void e(String tag, String msg, Object... args) {
        log(ERROR, tag, msg, args);
    }

    private static void log(int level, String tag, String msg, Object[] args) {
        // With the level at WARN (400), a d call (200) returns here, while w (400) and e (500) go
        // on.
        if (level < logLevel) {
            return;
        }
        Throwable tr = null;
        String text = msg == null ? "null" : msg;
        if (args != null && args.length > 0) {
            int used = 0;
            StringBuilder sb = new StringBuilder(text.length() + 16 * args.length);
            int from = 0;
            int at;
            // Filling stops when either the arguments or the placeholders run out, and extra
            // placeholders stay in the text: "a {} b {}" with the single argument 1 gives "a 1 b
            // {}".
            while (used < args.length && (at = text.indexOf("{}", from)) >= 0) {
                // String.valueOf turns a null argument into "null".
                sb.append(text, from, at).append(String.valueOf(args[used++]));
                from = at + 2;
            }
            sb.append(text, from, text.length());
            text = sb.toString();
            // A Throwable counts only when it is last and no placeholder consumed it: "x {}" with
            // (5, ex) logs "x 5" with ex's stack trace, while "x {} {}" with (5, ex) puts ex's
            // toString into the text and logs no trace.
            if (used < args.length && args[args.length - 1] instanceof Throwable) {
                tr = (Throwable) args[args.length - 1];
            }
        }
        if (tag == null) {
            tag = "";
        }
        // The volatile field is read once into a local, so a setLogger(null) on another thread
        // between the check and the call cannot leave a null logger here.
        SdkLogger out = logger;
        if (out != null) {
            write(out, level, tag, text, tr);
        } else {
            write(level, tag, text, tr);
        }
    }

    private static void write(SdkLogger out, int level, String tag, String text, Throwable tr) {
        switch (level) {
            case VERBOSE:
                if (tr == null) out.v(tag, text); else out.v(tag, text, tr);
                break;
            case DEBUG:
                if (tr == null) out.d(tag, text); else out.d(tag, text, tr);
                break;
            case INFO:
                if (tr == null) out.i(tag, text); else out.i(tag, text, tr);
                break;
            case WARN:
                if (tr == null) out.w(tag, text); else out.w(tag, text, tr);
                break;
            // ERROR lands here, along with any other level value.
            default:
                if (tr == null) out.e(tag, text); else out.e(tag, text, tr);
                break;
        }
    }

    private static void write(int level, String tag, String text, Throwable tr) {
        switch (level) {
            case VERBOSE:
                android.util.Log.v(tag, text, tr);
                break;
            case DEBUG:
                android.util.Log.d(tag, text, tr);
                break;
            case INFO:
                android.util.Log.i(tag, text, tr);
                break;
            case WARN:
                android.util.Log.w(tag, text, tr);
                break;
            default:
                android.util.Log.e(tag, text, tr);
                break;
        }
    }
}
