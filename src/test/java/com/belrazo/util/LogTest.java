package com.belrazo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import sdk.SdkLogger;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    private final List<String> lines = new ArrayList<>();
    private Throwable thrown;

    private final SdkLogger logger = new SdkLogger() {
        @Override public void d(String t, String m) { lines.add("D " + m); }
        @Override public void e(String t, String m) { lines.add("E " + m); }
        @Override public void i(String t, String m) { lines.add("I " + m); }
        @Override public void v(String t, String m) { lines.add("V " + m); }
        @Override public void w(String t, String m) { lines.add("W " + m); }
        @Override public void d(String t, String m, Throwable tr) { lines.add("D " + m); thrown = tr; }
        @Override public void e(String t, String m, Throwable tr) { lines.add("E " + m); thrown = tr; }
        @Override public void i(String t, String m, Throwable tr) { lines.add("I " + m); thrown = tr; }
        @Override public void v(String t, String m, Throwable tr) { lines.add("V " + m); thrown = tr; }
        @Override public void w(String t, String m, Throwable tr) { lines.add("W " + m); thrown = tr; }
    };

    @After
    public void reset() {
        Log.setLogger(null);
        Log.setLogLevel(Log.VERBOSE);
    }

    @Test
    public void placeholdersFillInOrderAndATrailingThrowableIsLoggedAsSuch() {
        Log.setLogger(logger);
        Log.setLogLevel(Log.VERBOSE); // the application's start sets its own level
        IllegalStateException failure = new IllegalStateException("boom");

        Log.d("T", "open chat={}, seq={}", "C1", 42L);
        Log.e("T", "failed", failure);
        Log.w("T", "code={} left {}", 3);

        assertEquals("D open chat=C1, seq=42", lines.get(0));
        assertEquals("E failed", lines.get(1));
        assertSame(failure, thrown);
        assertEquals("W code=3 left {}", lines.get(2));
    }

    @Test
    public void linesBelowTheLevelAreDropped() {
        Log.setLogger(logger);
        Log.setLogLevel(Log.WARN);

        Log.d("T", "debug");
        Log.i("T", "info");
        Log.w("T", "warn");
        Log.e("T", "error");

        assertEquals(2, lines.size());
        assertEquals("W warn", lines.get(0));
        assertEquals("E error", lines.get(1));
    }
}
