/*
 * Builds a GroupEntity from an org JSON snapshot, with null as the first constructor argument, and
 * checks that its switches follow the snapshot's tags, caps, settings, integrations and status.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupEntityTest {

    @Test
    public void orgSwitchesFollowTheOrgSnapshot() throws Exception {
        // Tag values are strings: "0" must turn calls off, "true" must turn the to-do list on, and
        // the asserts require "maybe" to still count as enabling approvals.
        JSONObject org = new JSONObject("{\"id\":\"O1\",\"name\":\"Acme\","
                + "\"status\":\"GROUP_EXPIRED_SUBSCRIPTION\","
                + "\"tags\":[{\"name\":\"Enable_Call\",\"string_value\":\"0\"},"
                + "{\"name\":\"Show_Todo\",\"string_value\":\"true\"},"
                + "{\"name\":\"Enable_Approval\",\"string_value\":\"maybe\"}],"
                + "\"group_caps\":{\"enable_acd\":true},"
                + "\"group_settings\":{\"enable_meet_password\":true},"
                + "\"integrations\":[{\"type\":\"GROUP_INTEGRATION_LINE\"}]}");
        GroupEntity group = new GroupEntity(null, "https://acme.example.com", org);

        assertFalse(group.isCallEnabled());
        assertTrue(group.isShowTodo());
        assertTrue(group.isApprovalEnabled());
        // Only group_caps carries enable_acd here, and the test requires live chat to be enabled
        // from it.
        assertTrue(group.isLiveChatEnabled());
        assertTrue(group.isPasswordMeetDefault());
        assertTrue(group.hasSocialIntegration());
        assertEquals("O1", group.getGroupId());
        // The status string must map to 300, and the next assert requires that status to make the
        // group inactive.
        assertEquals(300, group.getSubscriptionStatus());
        assertFalse(group.isActive());
    }
}
