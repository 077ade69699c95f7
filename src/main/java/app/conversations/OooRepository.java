/*
 * Presenter contract for the out-of-office editor: it supplies message templates, saves or
 * disables the setting, deletes messages and resolves backup users by id.
 */
package app.conversations;

import app.mvp.Presenter;

import java.util.List;

public interface OooRepository extends Presenter<OooView, Void> {
    List<PresenceMessage> getMessages();

    void save(long startTime, long endTime, long[] recurringDateRange, PresenceMessage presenceMessage, String backupUserId);

    void disable();

    void deleteMessage(PresenceMessage presenceMessage);

    void setBackupUser(String userId);
}
