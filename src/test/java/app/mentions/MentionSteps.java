package app.mentions;

import app.chat.TestAccount;
import app.model.UserBinder;
import standin.core.Core;

/** The opening steps the mentions tests share. */
final class MentionSteps {

    private MentionSteps() {
    }

    /**
     * The signed-in client makes a workspace and invites Dana, who, on her own device, writes in it
     * the text given, @mentioning him. Returns the client's user id.
     */
    static String mentionedInNewWorkspace(String workspaceName, String text) {
        String client = Core.get().signedInUser();
        UserBinder workspace = TestAccount.newWorkspaceWith(workspaceName, "dana.reyes@example.com");
        Core.get().sendAs("dana.reyes@example.com", "{\"type\":\"CREATE_COMMENT\",\"request_id\":\"r1\",\"object_id\":\""
                + workspace.getBoardId() + "\",\"data\":{\"text\":\"" + text + "\","
                + "\"mentioned_user_ids\":[\"" + client + "\"]}}");
        return client;
    }
}
