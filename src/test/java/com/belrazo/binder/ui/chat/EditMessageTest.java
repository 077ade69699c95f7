package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepwl.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import parcel.ParcelUtils;
import standin.Host;
import standin.core.Core;

/** C03: a sent message is edited from its long-press menu; the chat shows it edited, the server holds the new text. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditMessageTest {

    @Test
    public void editedMessageShowsItsNewTextMarkedEdited() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c03-test"));
        host.tap("fab_home");
        host.tap("fab_new_conversation");
        host.tap("chat_type_new_group");
        host.type("et_topic", "Harbor Deal");
        host.tap("Create");
        host.type("et_input", "Docks open at nine");
        host.tap("btn_send");

        host.hold("Docks open at nine");
        host.tap(host.top().getString(R.string.Edit));
        host.type("et_input", "Docks open at ten");
        host.tap(host.top().getString(R.string.Save));

        String shown = host.top().getString(R.string.Edited);
        assertTrue(host.texts().toString(), host.texts().stream()
                .anyMatch(t -> t.startsWith("Docks open at ten") && t.endsWith(shown)));
        String board = ((UserBinderVO) ParcelUtils.unwrap(host.top().getIntent().getParcelableExtra("UserBinderVO")))
                .toUserBinder().getBoardId();
        String comment = Core.get().arrayValue(board, "", "comments")[0];
        assertEquals("Docks open at ten", Core.get().stringValue(board, comment, "text"));
        assertTrue(Core.get().boolValue(board, comment, "is_modified"));
    }
}
