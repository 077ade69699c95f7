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
        return mentionedInNewWorkspace(workspaceName, text, "dana.reyes@example.com");
    }

    /** As above, by the member of that email. */
    static String mentionedInNewWorkspace(String workspaceName, String text, String sender) {
        String client = Core.get().signedInUser();
        UserBinder workspace = TestAccount.newWorkspaceWith(workspaceName, sender);
        Core.get().sendAs(sender, "{\"type\":\"CREATE_COMMENT\",\"request_id\":\"r1\",\"object_id\":\""
                + workspace.getBoardId() + "\",\"data\":{\"text\":\"" + text + "\","
                + "\"mentioned_user_ids\":[\"" + client + "\"]}}");
        return client;
    }
}
