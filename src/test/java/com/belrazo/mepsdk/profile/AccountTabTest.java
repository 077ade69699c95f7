package com.belrazo.mepsdk.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import app.chat.TestAccount;
import com.belrazo.mepsdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;

/** The Account tab and the own profile it opens, from the signed-in main window. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountTabTest {

    private Properties account;

    @Before
    public void readAccount() throws IOException {
        account = TestAccount.account();
    }

    @Test
    public void accountTabShowsTheUserTheOrgAndItsMenu() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "r01-test"));
        host.tap(host.top().getString(R.string.Account));
        assertTrue(host.texts().toString(), host.texts().contains(account.getProperty("name")));
        assertTrue(host.texts().contains(account.getProperty("org")));
        assertTrue(host.texts().contains(host.top().getString(R.string.Log_Out)));
        // The Calendar page beside it lies outside the window: its days are not on the screen.
        TextView weekDay = host.top().findViewById(R.id.tv_week_day);
        assertFalse(host.texts().toString(), host.texts().contains(weekDay.getText().toString()));
        // The Account tab's rows are as high as what they show: the menu, down to Log Out, shows on the first screen.
        View logout = host.top().findViewById(R.id.profile_logout);
        Rect shown = new Rect();
        assertTrue(shown.toString(), logout.getGlobalVisibleRect(shown) && shown.height() == logout.getHeight());
        // Her own avatar draws something (her picture, else a placeholder) at its centre.
        View avatar = host.top().findViewById(R.id.profile_avatar);
        Bitmap drawn = Bitmap.createBitmap(avatar.getWidth(), avatar.getHeight(), Bitmap.Config.ARGB_8888);
        avatar.draw(new Canvas(drawn));
        int centre = drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2);
        assertTrue(Integer.toHexString(centre), Color.alpha(centre) > 0);
    }

    @Test
    public void ownProfileShowsTheUsersEmail() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "r02-test"));
        host.tap(host.top().getString(R.string.Account));
        host.tap("profile_abstract_group");
        assertEquals("ProfileDetailsActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains(account.getProperty("email")));
        // The user id under it says what it is.
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.User_ID)));
    }
}
