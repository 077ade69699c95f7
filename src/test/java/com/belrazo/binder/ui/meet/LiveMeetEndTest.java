package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.image.DateTextFormatter;
import com.belrazo.binder.ui.meet.video.main.MXVideoThumbItemView;
import com.belrazo.mepsdk.R;
import standin.Host;
import standin.core.Core;

/**
 * In the meeting: the host's audio is joined on entry, she mutes and unmutes, turns video on and
 * off, sees a colleague come and go in People and others on the stage, and ends it for all. Its own
 * class (JVM): a meeting LiveMeetTest leaves running would keep Start from starting another.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LiveMeetEndTest {

    @Test
    public void hostEndsTheMeetingForAll() {
        Host host = LiveMeetTest.startMeetNow("m04-test");
        // Meet Now joined the host's audio on entry; she unmutes and mutes (or the other way round): the
        // button and the server's roster of the host follow.
        TextView audio = host.top().findViewById(R.id.btn_meet_audio);
        String board = LiveMeetManager.getInstance().getMeetObject().getBoardId();
        String roster = LiveMeetManager.getInstance().getMyRoster().getRosterId();
        assertTrue(Core.get().boolValue(board, roster, "is_in_voip_session"));
        List<Boolean> muted = new ArrayList<>();
        for (int tap = 0; tap < 3; tap++) {
            host.tap("btn_meet_audio");
            muted.add(Core.get().boolValue(board, roster, "is_voip_muted"));
            assertTrue(Core.get().boolValue(board, roster, "is_in_voip_session"));
            assertEquals(host.top().getString(muted.get(tap) ? R.string.Unmute : R.string.Mute), audio.getText().toString());
        }
        assertTrue(muted.toString(), !muted.get(0).equals(muted.get(1)) && !muted.get(1).equals(muted.get(2)));
        // Video joins (the server's roster has the host in the video session) and stays through a look
        // at the participants; Stop video leaves it.
        assertTrue(host.top().findViewById(R.id.btn_meet_video).isEnabled());
        host.tap(host.top().getString(R.string.Meet_video));
        assertTrue(Core.get().boolValue(board, roster, "is_in_video_session"));
        host.tap("btn_meet_people");
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Meet_people)));
        // Leo joins and leaves: the open People list follows (Leo once, the host stays).
        Core.get().addOrgMember("leo.marsh@example.com", "Leo Marsh");
        String ava = Core.get().addOrgMember("ava.stone@example.com", "Ava Stone");
        String req = "{\"type\":\"%s\",\"request_id\":\"p\",\"data\":{\"meet_key\":\""
                + Core.get().stringValue(board, "", "meet_session_key") + "\"}}";
        Core.get().sendAs("leo.marsh@example.com", String.format(req, "JOIN_MEET"));
        host.settle();
        assertEquals(host.texts().toString(), 1, Collections.frequency(host.texts(), "Leo Marsh"));
        assertTrue(host.texts().toString(), host.texts().toString().contains("(Me)"));
        Core.get().sendAs("leo.marsh@example.com", String.format(req, "LEAVE_MEET"));
        host.settle();
        assertFalse(host.texts().toString(), host.texts().contains("Leo Marsh"));
        assertTrue(host.texts().toString(), host.texts().toString().contains("(Me)"));
        host.back();
        // More, Invite: Back returns to the meeting; again, the host ticks Ava, Done; the server has her
        // invited to the meeting.
        host.tap("btn_meet_more");
        host.tap(host.top().getString(R.string.Invite));
        host.back();
        assertEquals("LiveMeetActivity", host.top().getClass().getSimpleName());
        host.tap("btn_meet_more");
        host.tap(host.top().getString(R.string.Invite));
        host.tap("Ava Stone");
        host.tap(host.top().getString(R.string.Done));
        assertEquals(1, Core.get().arrayValue(ava, "", "meets").length);
        // Leo and Ava join with no video: the stage's video strip shows Leo's tile, his avatar named.
        Core.get().sendAs("leo.marsh@example.com", String.format(req, "JOIN_MEET"));
        Core.get().sendAs("ava.stone@example.com", String.format(req, "JOIN_MEET"));
        host.settle();
        assertEquals(List.of("Leo Marsh"), stageTiles(host.top().getWindow().getDecorView(), new ArrayList<>()));
        Core.get().sendAs("leo.marsh@example.com", String.format(req, "LEAVE_MEET"));
        Core.get().sendAs("ava.stone@example.com", String.format(req, "LEAVE_MEET"));
        // Chat: a message the host sends shows in the meeting's chat under its time; Leo's (he joins
        // again) under his name and its time.
        host.tap("btn_meet_chat");
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Chat)));
        host.type("et_comments", "Hello all");
        host.tap("btn_send");
        assertTrue(host.texts().toString(), host.texts().contains("Hello all"));
        String[] comments = Core.get().arrayValue(board, "", "comments");
        String sent = DateTextFormatter.formatDateTimeLocal(Core.get().longValue(board, comments[comments.length - 1], "created_time"));
        assertTrue(host.texts().toString(), host.texts().contains(sent));
        Core.get().sendAs("leo.marsh@example.com", String.format(req, "JOIN_MEET"));
        Core.get().sendAs("leo.marsh@example.com", "{\"type\":\"CREATE_COMMENT\",\"request_id\":\"c\",\"object_id\":\""
                + board + "\",\"data\":{\"text\":\"Hi Dana\"}}");
        host.settle();
        comments = Core.get().arrayValue(board, "", "comments");
        sent = DateTextFormatter.formatDateTimeLocal(Core.get().longValue(board, comments[comments.length - 1], "created_time"));
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.x_dash_x, "Leo Marsh", sent)));
        Core.get().sendAs("leo.marsh@example.com", String.format(req, "LEAVE_MEET"));
        host.back();
        host.tap(host.top().getString(R.string.Meet_stop_video));
        assertFalse(Core.get().boolValue(board, roster, "is_in_video_session"));
        host.tap(host.top().getString(com.belrazo.mepwl.R.string.Leave));
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getListView().performItemClick(null, 0, 0);
        host.settle();
        assertEquals("MainActivity", host.top().getClass().getSimpleName());
        assertNull(LiveMeetManager.getInstance().getMeetId());
        // The ended meeting's card leaves Home (no Join to a meeting that is over)
        assertFalse(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Join)));
    }

    /** The host's menu on a participant's row in People: Mute, Make Presenter, Remove and Make host do what they say. */
    @Test
    public void hostActsOnParticipantsFromTheirRows() {
        Host host = LiveMeetTest.startMeetNow("m04-menu-test");
        String board = LiveMeetManager.getInstance().getMeetObject().getBoardId();
        String me = LiveMeetManager.getInstance().getMyRoster().getRosterId();
        String req = "{\"type\":\"JOIN_MEET\",\"request_id\":\"p\",\"data\":{\"meet_key\":\""
                + Core.get().stringValue(board, "", "meet_session_key") + "\"}}";
        String leoId = Core.get().addOrgMember("leo.marsh@example.com", "Leo Marsh");
        Core.get().addOrgMember("ava.stone@example.com", "Ava Stone");
        Core.get().sendAs("leo.marsh@example.com", req);
        Core.get().sendAs("ava.stone@example.com", req);
        String leo = Arrays.stream(Core.get().arrayValue(board, "", "rosters"))
                .filter(r -> leoId.equals(Core.get().stringValue(board, r, "user_id"))).findFirst().orElse(null);
        Core.get().audio(board, leo, true, false); // Leo's device joins the audio, unmuted
        host.tap("btn_meet_people");
        // Mute: the server's roster has Leo muted, and his row shows the muted microphone.
        host.hold("Leo Marsh");
        host.tap(host.top().getString(R.string.Mute));
        assertTrue(Core.get().boolValue(board, leo, "is_voip_muted"));
        assertEquals(R.drawable.mic_mute, audioIcon(host, "Leo Marsh"));
        // Make Presenter makes Leo the presenter; Dana stays host.
        host.hold("Leo Marsh");
        host.tap(host.top().getString(R.string.Make_Presenter));
        assertEquals(leo, Core.get().stringValue(board, "", "presenter_roster"));
        assertEquals(me, Core.get().stringValue(board, "", "host_roster"));
        // Remove Ava, then Make host makes Leo the host: the list keeps Dana and Leo, without Ava.
        host.hold("Ava Stone");
        host.tap(host.top().getString(R.string.Remove));
        host.hold("Leo Marsh");
        host.tap(host.top().getString(R.string.make_host));
        assertEquals(leo, Core.get().stringValue(board, "", "host_roster"));
        List<String> texts = host.texts();
        assertTrue(texts.toString(), !texts.contains("Ava Stone") && texts.contains("Leo Marsh") && texts.toString().contains("(Me)"));
    }

    /** The drawable of the audio icon on the People row titled with that name. */
    private static int audioIcon(Host host, String name) {
        RecyclerView list = host.top().findViewById(R.id.participant_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tv_title);
            if (title != null && name.contentEquals(title.getText())) {
                ImageView icon = list.getChildAt(i).findViewById(R.id.iv_indicator);
                return Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId();
            }
        }
        return 0;
    }

    /** The names of the video tiles whose avatars (which draw the name) show on the screen. */
    private static List<String> stageTiles(View v, List<String> names) {
        View avatar = v instanceof MXVideoThumbItemView ? v.findViewById(R.id.avatar_view) : null;
        if (avatar != null && avatar.isShown() && avatar.getGlobalVisibleRect(new Rect())) {
            names.add(((MXVideoThumbItemView) v).getRoster().getUserName());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            stageTiles(((ViewGroup) v).getChildAt(i), names);
        }
        return names;
    }
}
