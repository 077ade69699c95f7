package conversation;

import android.os.Bundle;

import java.util.List;

import app.feed.model.ContactInfo;

/**
 * The member picker of a conversation's settings (app.conversation.AddMembersFragment) as the
 * settings screen uses it: it hands the picked contacts to a SubmitCallback.
 */
public interface AddMembersContract {

    /** Told the picked contacts when the user confirms. */
    interface SubmitCallback {
        /**
         * @param contacts   the picked contacts (users, e-mail addresses, phone numbers, teams)
         * @param teams      the picked teams among them (their UserTeam objects)
         * @param totalCount the members the conversation would have: those it has plus the picked
         * @param args       the picker's arguments
         */
        void onResult(List<ContactInfo> contacts, List<Object> teams, int totalCount, Bundle args);
    }

    void setResultListener(SubmitCallback callback);
}
