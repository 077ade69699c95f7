/*
 * Robolectric tests that a CommonDialog built through its AlertDialogBuilder reports its life to
 * the host activity, which acts as its DialogListener. HostActivity records each callback as a
 * string of the event name and the dialog's tag. The show helper builds, shows and flushes the
 * dialog, then hands back the AlertDialog so a test can click a button. Each test compares the
 * whole event list, so it checks both which callbacks fire and in what order.
 */
package com.belrazo.binder.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonDialogTest {

    public static class HostActivity extends FragmentActivity implements CommonDialog.DialogListener {
        final List<String> events = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // AppCompat's AlertDialog needs an AppCompat-derived theme, and inflating it under any
            // other theme throws. The theme is set before super.onCreate so the window is created
            // with it.
            setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onDialogShow(CommonDialog dialog) {
            events.add("show " + dialog.getTag());
        }

        @Override
        public void onDialogHide(CommonDialog dialog) {
            events.add("hide " + dialog.getTag());
        }

        @Override
        public void onDialogDismissed(CommonDialog dialog) {
            // Reading "id" from the arguments shows that the Bundle given to setArguments reaches
            // the dialog. With extras "id"="B7" and tag "jump", this records "dismissed jump B7".
            events.add("dismissed " + dialog.getTag() + " " + dialog.getArguments().getString("id"));
        }

        @Override
        public void onDialogResult(CommonDialog dialog) {
            events.add("result " + dialog.getTag());
        }
    }

    private static AlertDialog show(HostActivity host, String tag, boolean negativeListener) {
        Bundle extras = new Bundle();
        extras.putString("id", "B7");
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(host)
                .setTitle("Jump?")
                .setPositiveButton("Jump", host)
                .setArguments(extras);
        // With a listener, a negative click produces "hide <tag>". Without one, it produces no
        // event at all, as the second test asserts.
        if (negativeListener) {
            builder.setNegativeButton("No", host);
        } else {
            builder.setNegativeButton("No");
        }
        CommonDialog dialog = builder.build();
        dialog.show(host.getSupportFragmentManager(), tag);
        // Running the pending transaction and then idling the looper creates the dialog and
        // delivers "show". Otherwise getDialog() could still return null.
        host.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return (AlertDialog) dialog.getDialog();
    }

    @Test
    public void positiveButtonReportsDismissedAndResultWithTheArguments() {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        AlertDialog alert = show(host, "jump", true);

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dismissal callbacks are posted to the main looper, so they must run before the
        // assertion.
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("show jump", "dismissed jump B7", "result jump"), host.events);
    }

    @Test
    public void negativeButtonReportsHideOnlyWhenGivenAListener() {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        show(host, "a", true).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        show(host, "b", false).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(host.events.contains("hide a"));
        assertEquals(List.of("show a", "hide a", "show b"), host.events);
    }
}
