package com.belrazo.mepwl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's resources: a layout of the start path inflates, and the ids the code writes as numbers point where the code means. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void splashLayoutInflatesAndPinnedIdsResolve() {
        Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.MXAppTheme);
        View root = LayoutInflater.from(ctx).inflate(R.layout.activity_splash, null);
        assertTrue(root.findViewById(R.id.icon_privacy) instanceof ImageView);
        assertNotNull(root.findViewById(R.id.content));

        Resources res = ctx.getResources();
        // NewUserSignupFragment inflates 2131558727; the login and sign-up dialogs use 2132018750 / 2132017819 / 2132017542
        assertEquals("fragment_new_user_signup", res.getResourceEntryName(2131558727));
        assertEquals("OK", res.getString(2132018750));
        assertEquals("Dismiss", res.getString(2132017819));
        assertEquals("Cancel", res.getString(2132017542));
        // OnBoardingHelper parses 2132020559 as a number; mxvideo's StringRes names 2132020048 app_name
        Integer.parseInt(res.getString(2132020559));
        assertEquals(res.getString(R.string.app_name), res.getString(2132020048));
        // a theme colour looked up by its number (NewUserSignupFragment: primary colour)
        TypedValue tv = new TypedValue();
        assertTrue(ctx.getTheme().resolveAttribute(2130968954, tv, true));
        assertEquals(res.getColor(R.color.mx_theme_primary, ctx.getTheme()), tv.data);
    }
}
