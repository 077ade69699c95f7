package app.esign;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;

import standin.Host;
import standin.core.Core;

/**
 * The current step of the flow workspace "Harbor permit" is an e-sign of the template's file for Leo, which waits
 * for her, its preparer. From its line in the chat she opens it and prepares it (PrepareSignStepTest.prepare): the file
 * goes to Leo at once.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PrepareCurrentSignStepTest {

    @Test
    public void herPreparedStepGoesToLeo() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "t03-prepare-current"));
        String board = PrepareSignStepTest.send("morgan.hale@example.com", "CREATE_BOARD", null, null,
                "{\"name\":\"Harbor permit\",\"type\":100,\"workflows\":[{\"name\":\"Harbor permit\",\"steps\":[]}]}")
                .getJSONObject("data").getString("board_id");
        String sign = PrepareSignStepTest.addSignStep(board, Core.get().signedInUser());
        assertEquals(0, Core.get().intValue(board, sign, "status"));

        Activity details = PrepareSignStepTest.prepare(host);
        assertEquals(details, host.top());
        assertEquals(20, Core.get().intValue(board, sign, "status"));
        String signee = Core.get().arrayValue(board, sign, "signee")[0];
        assertEquals(Core.get().userId("leo.marsh@example.com"),
                Core.get().stringValue(board, Core.get().stringValue(board, signee, "actor"), "user_id"));
        // The details tell her preparation done and Leo signing.
        List<String> texts = host.texts();
        assertEquals(details.getString(R.string.Completed), texts.get(texts.indexOf(details.getString(R.string.Will_be_prepared_by)) + 1));
        assertEquals(details.getString(R.string.Signing_x), texts.get(texts.indexOf("Leo Marsh") + 1));
    }
}
