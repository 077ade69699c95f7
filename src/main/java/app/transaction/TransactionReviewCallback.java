/*
 * Adds to the transaction view callbacks for showing a transaction, refreshing the screen and
 * presenting file actions, along with the participants, contacts and option flags those actions
 * need.
 */
package app.transaction;

import app.feed.model.ContactInfo;
import app.fenvaria.CreateFenvaRia;
import app.fenvaria.MrAvailability;
import app.model.Transaction;
import app.model.UserBinder;

import java.util.List;

public interface TransactionReviewCallback extends TransactionView {
    void showTransaction(Transaction transaction);
    void refreshView();
    void showFileActions(CreateFenvaRia request, List<MrAvailability> participants, UserBinder currentUser, boolean hasActionChat, boolean canOpenInBrowser, List<ContactInfo> selectedContacts, boolean detailedNearbyRequired, boolean allowChipEditor);
}
