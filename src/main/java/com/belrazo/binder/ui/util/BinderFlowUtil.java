/*
 * Turns binder activity feed entries and transaction steps into user-facing text and row views.
 * getFeedMessage and getTransFeedContent each switch on the feed's numeric type. Each case reads
 * the related transaction, signature file, to-do or step from the feed and formats a localized
 * string through ApplicationDelegate, naming the current user as You. Types with no case give an
 * empty string. addAssigneeView inflates one assignee row for a transaction step, picks its label,
 * icon and greyed-out colours from the step and transaction statuses, and appends it to a
 * container. showTransactionExpiredDialog shows a fixed alert, and the class keeps no state, so
 * its static methods can be called in any order.
 */
package com.belrazo.binder.ui.util;

import app.core2.ApplicationDelegate;

import app.meet.client.MEPClientInternal;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.model.Feed2;
import app.model.SignatureFile;
import app.model.SigningTask;
import app.model.Task2;
import app.model.Transaction;
import app.model.User;

import java.util.ArrayList;
import java.util.List;

import app.image.ActivityTextFormatter;
import app.image.AvatarUtils;
import app.image.BinderItemChecks;
import app.image.DateFormatUtils;
import app.image.DateTextFormatter;
import app.image.BinderActionUtil;
import app.image.UserNames;

import app.feed.filerequest.ActionType;
import app.feed.filerequest.TransactionType;
import app.feed.filerequest.TransactionTypeProvider;

public class BinderFlowUtil {

    /**
     * Builds the one-line sentence for a flow feed entry by switching on getFeedType. strName
     * starts as the actor name from UserNames.getFeedActorName, and many cases replace it with the
     * localized You when the feed belongs to the current user before formatting. Types with no
     * case, and cases whose inner conditions all miss, return the empty initial value. The feed
     * must be non-null because its type and actor name are read before any check.
     */
    public static String getFeedMessage(Feed2 feed) {

        // Empty start value: several branches assign only under a sub-condition, so an empty
        // string is a normal result that callers must handle.
        String strMsg = "";
        String strName = UserNames.getFeedActorName(feed);
        int iFeedType = feed.getFeedType();
        switch (iFeedType) {
            // Both types share the deleted-message sentence, with the actor name as the only
            // argument; case 611 reuses the same string.
            case 104:
            case 262:
                strMsg = ApplicationDelegate.getFormattedString(R.string.deleted_a_message_, strName);
                break;
            case 1235:
                // The transaction kind label is chosen first: type 77 gets the fixed Web App label
                // and any other type gets its name from BinderActionUtil. With no transaction the
                // label stays empty and is still formatted into the sentence below.
                Transaction trans = feed.getTransaction();
                if (trans != null) {
                    if (trans.getType() == 77) {
                        strMsg = ApplicationDelegate.getString(R.string.Web_App);
                    } else {
                        strMsg = BinderActionUtil.getTransactionTypeName(trans, false);
                    }
                }
                // The creator is read from getCurrentTransaction, not from the transaction used
                // for the label. If that creator is the current user, the your-preparation wording
                // is used, otherwise the generic awaits-preparation wording. The current
                // transaction must be non-null here.
                User trigger2 = feed.getCurrentTransaction().getCreator();
                if (trigger2 != null && trigger2.isMe()) {
                    strMsg = ApplicationDelegate.getFormattedString(R.string.Type_awaits_your_preparation_, strMsg);
                } else {
                    strMsg =
                            ApplicationDelegate.getFormattedString(R.string.Type_awaits_the_preparation_, strMsg);
                }
                break;
            case 1236:
                // Only the actor decides the name here: You for the current user, otherwise
                // UserNames.getName. The strName computed at the top is not used in this case;
                // cases 1214 and 1301 repeat the same logic.
                User trigger = feed.getActor();
                String triggerName;
                if (trigger != null && trigger.isMe()) {
                    triggerName = ApplicationDelegate.getString(R.string.You);
                } else {
                    triggerName = UserNames.getName(trigger);
                }
                strMsg = ApplicationDelegate.getFormattedString(R.string.User_completed_the_preparation_, triggerName);
                break;
            case 230:
                strMsg = ApplicationDelegate.getFormattedString(R.string.added_an_annotation, strName);
                break;
            case 240:
                strMsg = ApplicationDelegate.getFormattedString(R.string.updated_the_note, strName);
                break;
            case 270:
                strMsg = ApplicationDelegate.getFormattedString(R.string.Msg_Flow_Rename_File, strName);
                break;
            case 600:
                // The assignee comes from the feed's to-do, which must be present. A null assignee
                // leaves the message empty.
                User toUser = feed.getActivityTodo().getAssignee();
                if (toUser != null) {
                    // A proxy assignee is named through ActivityTextFormatter.getProxyAssigneeName
                    // with the code 204. If that name is empty the message stays empty instead of
                    // falling back to the full name.
                    if (toUser.isProxy()) {
                        String proxyAssigneeName = ActivityTextFormatter.getProxyAssigneeName(feed, toUser.getUserId(), 204);
                        if (!TextUtils.isEmpty(proxyAssigneeName)) {
                            strMsg = ApplicationDelegate.getFormattedString(R.string.Todo_assigned_to_user_,
                                    proxyAssigneeName);
                        }
                    } else if (toUser.isMe()) {
                        // For the current user the assigned-to-you string takes no name argument.
                        strMsg = ApplicationDelegate.getString(R.string.Todo_assigned_to_you_);
                    } else {
                        strMsg = ApplicationDelegate
                                .getFormattedString(R.string.Todo_assigned_to_user_, UserNames.getFullName(toUser));
                    }
                }
                break;
            case 602:
                // This pattern repeats in many cases: when the feed is the current user's own, the
                // actor name is swapped for You before it fills the first placeholder.
                if (feed.isYourFeed()) {
                    strName = ApplicationDelegate.getString(R.string.You);
                }
                strMsg = ApplicationDelegate.getFormattedString(R.string.user_edited_this_To_Do, strName);
                break;
            case 604:
                // The new assignee drives the text. Null means the assignee was cleared, so the
                // actor is named in the removed-assignee sentence instead. Unlike case 600, isMe
                // is tested before isProxy, and the proxy name is formatted without an emptiness
                // check.
                User fromUser = feed.getNewAssignee();
                UserNames.getTargetUser(feed);
                if (fromUser == null) {
                    strMsg = ApplicationDelegate.getFormattedString(R.string.x_removed_the_assignee, strName);
                } else if (fromUser.isMe()) {
                    strMsg = ApplicationDelegate.getString(R.string.Todo_assigned_to_you_);
                } else if (fromUser.isProxy()) {
                    String proxyAssigneeName = ActivityTextFormatter.getProxyAssigneeName(feed,
                            fromUser.getUserId(), 204);
                    strMsg = ApplicationDelegate
                            .getFormattedString(R.string.Todo_assigned_to_user_, proxyAssigneeName);
                } else {
                    strMsg = ApplicationDelegate
                            .getFormattedString(R.string.Todo_assigned_to_user_, UserNames.getFullName(fromUser));
                }
                break;
            case 606:
                // The attachment name comes from the to-do file through BinderItemChecks and fills
                // the second placeholder after the actor name.
                String fileName = BinderItemChecks.getFileName(feed.getTodoFile());
                strMsg = ApplicationDelegate.getFormattedString(R.string.Msg_Delete_Attachment, strName, fileName);
                break;
            case 607:
                Task2 task = feed.getActivityTodo();
                // With no to-do, dueAt is 0, which selects the removed-due-date sentence just as a
                // cleared date would.
                long dueAt = task != null ? task.getDueDate() : 0;
                if (feed.isYourFeed()) {
                    strName = ApplicationDelegate.getString(R.string.You);
                }
                if (dueAt == 0) {
                    strMsg = ApplicationDelegate.getFormattedString(R.string.removed_the_due_date_, strName);
                } else  {
                    String strTime = "";
                    // A due time on the current day shows the localized today label; any other day
                    // is rendered by DateFormatUtils.formatDate. For example, a due time this
                    // evening yields today rather than a date string.
                    if (DateTextFormatter.isToday((long) dueAt)) {
                        strTime = ApplicationDelegate.getString(R.string.today);
                    } else {
                        strTime = DateFormatUtils.formatDate((long) dueAt, false);
                    }
                    // The current user's own change uses the you-have-set sentence, which takes
                    // only the time. Everyone else gets the two-placeholder form with the name
                    // first and the time second.
                    if (feed.isYourFeed()) {
                        strMsg = ApplicationDelegate.getFormattedString(R.string.You_have_set_a_due_date, strTime);
                    } else  {
                        strMsg =
                                ApplicationDelegate
                                        .getFormattedString(R.string.x_has_set_a_due_date, strName, strTime);
                    }
                }
                break;
            case 608:
                if (feed.isYourFeed()) {
                    strName = ApplicationDelegate.getString(R.string.You);
                }
                strMsg = ApplicationDelegate.getFormattedString(R.string.user_completed_this_To_Do, strName);
                break;
            case 609:
                if (feed.isYourFeed()) {
                    strName = ApplicationDelegate.getString(R.string.You);
                }
                strMsg = ApplicationDelegate.getFormattedString(R.string.user_reopened_this_to_do, strName);
                break;
            case 610:
                // The date comes straight from getTodoDueDate, with no zero check, so both
                // branches always render a date: either today or a formatted date.
                long dueDate7 = feed.getTodoDueDate();
                if (DateTextFormatter.isToday(dueDate7)) {
                    strMsg = ApplicationDelegate.getString(R.string.To_Do_due_today_);
                } else {
                    strMsg = ApplicationDelegate.getFormattedString(R.string.To_Do_due_on_date_,
                            DateFormatUtils.formatDate(dueDate7, false));
                }
                break;
            case 611:
                strMsg = ApplicationDelegate.getFormattedString(R.string.deleted_a_message_, strName);
                break;
            case 612:
                if (feed.isYourFeed()) {
                    strName = ApplicationDelegate.getString(R.string.You);
                }
                // The second placeholder receives the To-Do label, so the same resource string
                // also serves case 1215 with the E-Sign label.
                strMsg = ApplicationDelegate.getFormattedString(R.string.x_marked_this_actions_as_completed,
                        strName, ApplicationDelegate.getString(R.string.To_Do_));
                break;
            case 801:
                strMsg = ApplicationDelegate.getFormattedString(R.string.Msg_Reschedule_in_Flow, strName);
                break;
            case 802:
                strMsg = ApplicationDelegate.getFormattedString(R.string.started_the_meet, strName);
                break;
            case 803:
                strMsg = ApplicationDelegate.getFormattedString(R.string.ended_the_meet, strName);
                break;
            case 804:
                strMsg = ApplicationDelegate.getString(R.string.Msg_Recording_Ready_in_Flow);
                break;
            case 805:
                strMsg = ApplicationDelegate.getFormattedString(R.string.canceled_the_meet, strName);
                break;
            case 806:
                strMsg = ApplicationDelegate.getFormattedString(R.string.Msg_Rename_Meet, strName);
                break;
            case 1200:
                String actorName;
                // actorName becomes You for the current user's own feed. strName itself is left
                // unchanged, and the non-workflow branch of status 20 still uses it.
                if (feed.isYourFeed()) {
                    actorName = ApplicationDelegate.getString(R.string.You);
                } else {
                    actorName = strName;
                }
                SignatureFile file = feed.getSignatureFile();
                // Without a signature file the method logs an error and returns at once with
                // strMsg still empty. No later case runs.
                if (file == null) {
                    Log.e("BinderFlowUtil", "feed get signature file is null");
                    return strMsg;
                }
                // The e-sign sentence depends on the file's status code. Statuses with no case
                // fall to default and leave the message empty.
                switch (file.getStatus()) {
                    case 0: {
                        // Status 0 produces text only when the feed's signee reports having
                        // signed; otherwise strMsg stays empty. getSignee must be non-null here.
                        if (feed.getSignee().isSigned()) {
                            strMsg = ApplicationDelegate.getFormattedString(R.string.user_signed_this_esign, actorName);
                        }
                        break;
                    }
                    case 20: {
                        // In workflow binders the text names who the e-sign is assigned to; in
                        // other binders it says that strName added the E-Sign.
                        if (feed.getBinder().isWorkflow()) {
                            if (file.isSequential()) {
                                // A sequential file names only the first signing task's assignee,
                                // so the task list must hold at least one task. The current user
                                // becomes you, and for a proxy a non-empty name from
                                // getProxyAssigneeName with code 203 replaces the plain name.
                                User signer = file.getSigningTasks().get(0).getAssignee();
                                String signerName = signer.isMe() ? ApplicationDelegate.getString(R.string.you) : UserNames.getName(signer);
                                if (signer.isProxy()) {
                                    String proxyAssigneeName = ActivityTextFormatter.getProxyAssigneeName(feed, signer.getUserId(), 203);
                                    if (!TextUtils.isEmpty(proxyAssigneeName)) {
                                        signerName = proxyAssigneeName;
                                    }
                                }
                                strMsg = ApplicationDelegate.getFormattedString(R.string.E_Sign_assigned_to_, signerName);
                            } else {
                                // A parallel file collects every task's assignee, names the first
                                // one, and counts the rest.
                                List<SigningTask> tasks = file.getSigningTasks();
                                boolean onlyContainsMe = false;
                                String firstAssginee = null;
                                List<User> signers = new ArrayList<>();
                                for (SigningTask st : tasks) {
                                    User e = st.getAssignee();
                                    signers.add(e);
                                    // The flag becomes true if any assignee is the current user,
                                    // not only the first one. In that case the lead name shown
                                    // becomes you.
                                    if (e.isMe()) {
                                        onlyContainsMe = true;
                                    }
                                }
                                // This default lead name survives only when there are no signing
                                // tasks.
                                firstAssginee = ApplicationDelegate.getString(R.string.Member);
                                if (!signers.isEmpty()) {
                                    User ein = signers.get(0);
                                    String targetValue = onlyContainsMe ? ApplicationDelegate.getString(R.string.you) : UserNames.getName(ein);
                                    // For a proxy lead, the proxy name wins. If it is empty, the
                                    // code falls back to the you-or-plain-name value computed just
                                    // above.
                                    if (ein.isProxy()) {
                                        firstAssginee = ActivityTextFormatter.getProxyAssigneeName(feed, ein.getUserId(), 203);
                                        if (TextUtils.isEmpty(firstAssginee)) {
                                            firstAssginee = targetValue;
                                        }
                                    } else {
                                        firstAssginee = targetValue;
                                    }
                                }
                                // The sentence is chosen by signer count. Zero or one signer gives
                                // the single-assignee form, and two give the and-one-other form.
                                // For three or more, size minus one counts the others: with three
                                // signers the text reads the lead name plus 2 others.
                                if (signers.size() <= 1) {
                                    strMsg = ApplicationDelegate.getFormattedString(R.string.E_Sign_assigned_to_, firstAssginee);
                                } else if (signers.size() == 2) {
                                    strMsg = ApplicationDelegate.getFormattedString(R.string.E_Sign_assigned_to_assignee_and_one_other_, firstAssginee);
                                } else {
                                    strMsg = ApplicationDelegate.getFormattedString(R.string.E_Sign_assigned_to_assignee_and_number_others_, firstAssginee, signers.size() - 1);
                                }
                            }
                        } else {
                            // The non-workflow sentence formats strName, not actorName, with the
                            // E-Sign label as the second argument.
                            strMsg = ApplicationDelegate.getFormattedString(R.string.user_added_this_E_Sign_, strName, ApplicationDelegate.getString(R.string.E_Sign));
                        }
                        break;
                    }
                    case 30:
                        // Status 30 names the actor only when the feed marks the actor as a
                        // signer. Otherwise it shows the plain e-sign-completed sentence.
                        if (feed.isSignedByActor()) {
                            strMsg = ApplicationDelegate.getFormattedString(R.string.user_signed_this_esign, actorName);
                        } else {
                            strMsg = ApplicationDelegate.getString(R.string.E_Sign_completed_);
                        }
                        break;
                    case 40:
                        // For status 40, a null or empty signing-task list reads as canceled. Any
                        // task present reads as the actor declining.
                        if (file.getSigningTasks() == null || file.getSigningTasks().isEmpty()) {
                            strMsg = ApplicationDelegate.getString(R.string.E_Sign_canceled_);
                        } else {
                            strMsg = ApplicationDelegate.getFormattedString(R.string.x_decline_this_esign, actorName);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1201:
                strMsg = ApplicationDelegate.getFormattedString(R.string.deleted_a_file, strName);
                break;
            case 1202:
                strMsg = ApplicationDelegate.getFormattedString(R.string.Msg_Flow_Rename_File, strName);
                break;
            case 1204:
                // This uses the same due-date wording as case 607, but the date comes from the
                // signature file. A missing file leaves 0 and therefore gives the removed-due-date
                // sentence.
                SignatureFile signatureFile = feed.getSignatureFile();
                long dueDate6 = 0;
                if (signatureFile != null) {
                    dueDate6 = signatureFile.getDueDate();
                }
                if (feed.isYourFeed()) {
                    strName = ApplicationDelegate.getString(R.string.You);
                }
                if (dueDate6 == 0) {
                    strMsg = ApplicationDelegate.getFormattedString(R.string.removed_the_due_date_, strName);
                } else  {
                    String strTime = "";
                    if (DateTextFormatter.isToday((long) dueDate6)) {
                        strTime = ApplicationDelegate.getString(R.string.today);
                    } else {
                        strTime = DateFormatUtils.formatDate((long) dueDate6, false);
                    }
                    if (feed.isYourFeed()) {
                        strMsg = ApplicationDelegate.getFormattedString(R.string.You_have_set_a_due_date, strTime);
                    } else  {
                        strMsg =
                                ApplicationDelegate
                                        .getFormattedString(R.string.x_has_set_a_due_date, strName, strTime);
                    }
                }
                break;
            case 1205:
                SignatureFile esignFile = feed.getSignatureFile();
                // A missing file gives 0, which is passed to isToday and formatDate like any other
                // timestamp, because this case has no zero check.
                long dueDate8 = esignFile != null ? esignFile.getDueDate() : 0;
                if (DateTextFormatter.isToday(dueDate8)) {
                    strMsg = ApplicationDelegate.getString(R.string.E_Sign_due_today_);
                } else {
                    strMsg = ApplicationDelegate.getFormattedString(R.string.E_Sign_due_on_date_,
                            DateFormatUtils.formatDate(dueDate8, false));
                }
                break;
            case 1206:
                // The attachment is taken from getSignatureAttachment rather than from the to-do
                // file used in case 606.
                String fileName1 = BinderItemChecks.getFileName(feed.getSignatureAttachment());
                strMsg = ApplicationDelegate.getFormattedString(R.string.Msg_Delete_Attachment, strName, fileName1);
                break;
            case 1207:
                if (feed.isYourFeed()) {
                    strName = ApplicationDelegate.getString(R.string.You);
                }
                strMsg = ApplicationDelegate.getFormattedString(R.string.user_edited_this_E_Sign, strName);
                break;
            case 1208:
                SignatureFile esignFile2 = feed.getSignatureFile();
                // This mirrors status 20 of case 1200 without the workflow and status checks. A
                // null file leaves the message empty, and the sequential branch names the first
                // assignee without any proxy lookup.
                if (esignFile2 != null) {
                    if (esignFile2.isSequential()) {
                        // The sequential form reads index 0 directly, so the file must have at
                        // least one signing task.
                        User signer = esignFile2.getSigningTasks().get(0).getAssignee();
                        String signerName = signer.isMe() ? ApplicationDelegate.getString(R.string.you) : UserNames.getName(signer);
                        strMsg = ApplicationDelegate.getFormattedString(R.string.E_Sign_assigned_to_, signerName);
                    } else {
                        List<SigningTask> tasks = esignFile2.getSigningTasks();
                        boolean onlyContainsMe = false;
                        String firstAssginee = null;
                        List<User> signers = new ArrayList<>();
                        for (SigningTask st : tasks) {
                            User e = st.getAssignee();
                            signers.add(e);
                            if (e.isMe()) {
                                onlyContainsMe = true;
                            }
                        }
                        // As in status 20 of case 1200, the Member label is the fallback when the
                        // file has no signing tasks, and a size of 0 uses the single-assignee
                        // sentence below.
                        firstAssginee = ApplicationDelegate.getString(R.string.Member);
                        if (!signers.isEmpty()) {
                            User ein = signers.get(0);
                            // The you-or-name value is set first. A proxy name from code 203
                            // replaces it only when that name is non-empty.
                            firstAssginee = onlyContainsMe ? ApplicationDelegate.getString(R.string.you) : UserNames.getName(ein);
                            if (ein.isProxy()) {
                                String proxyAssigneeName = ActivityTextFormatter.getProxyAssigneeName(feed, ein.getUserId(), 203);
                                if (!TextUtils.isEmpty(proxyAssigneeName)) {
                                    firstAssginee = proxyAssigneeName;
                                }
                            }
                        }
                        if (signers.size() <= 1) {
                            strMsg = ApplicationDelegate.getFormattedString(R.string.E_Sign_assigned_to_, firstAssginee);
                        } else if (signers.size() == 2) {
                            strMsg = ApplicationDelegate.getFormattedString(R.string.E_Sign_assigned_to_assignee_and_one_other_, firstAssginee);
                        } else {
                            strMsg = ApplicationDelegate.getFormattedString(R.string.E_Sign_assigned_to_assignee_and_number_others_, firstAssginee, signers.size() - 1);
                        }
                    }
                }
                break;
            case 1209:
                if (feed.isYourFeed()) {
                    strName = ApplicationDelegate.getString(R.string.You);
                }
                // The action name from ActivityTextFormatter fills the second placeholder after
                // the actor or You.
                String actionName = ActivityTextFormatter.getActionName(feed);
                strMsg = ApplicationDelegate.getFormattedString(R.string.user_reopen_this_action_type, strName, actionName);
                break;
            case 1213:
                // The kind label is fixed to E-Sign. The signature file's owner, not the actor,
                // decides between the your-preparation and generic wording, so the file must be
                // present.
                strMsg = ApplicationDelegate.getString(R.string.E_Sign);
                User trigger1213 = feed.getSignatureFile().getOwner();
                if (trigger1213 != null && trigger1213.isMe()) {
                    strMsg = ApplicationDelegate.getFormattedString(R.string.Type_awaits_your_preparation_, strMsg);
                } else  {
                    strMsg =
                            ApplicationDelegate.getFormattedString(R.string.Type_awaits_the_preparation_,
                                    strMsg);
                }
                break;
            case 1214:
                // The name logic is the same as case 1236: You for the current user, otherwise the
                // actor's name.
                User trigger1214 = feed.getActor();
                String triggerName1214;
                if (trigger1214 != null && trigger1214.isMe()) {
                    triggerName1214 = ApplicationDelegate.getString(R.string.You);
                } else {
                    triggerName1214 = UserNames.getName(trigger1214);
                }
                strMsg = ApplicationDelegate.getFormattedString(R.string.User_completed_the_preparation_, triggerName1214);
                break;
            case 1215:
                if (feed.isYourFeed()) {
                    strName = ApplicationDelegate.getString(R.string.You);
                }
                // This is the completed sentence of case 612 with the E-Sign label in place of
                // To-Do.
                strMsg = ApplicationDelegate.getFormattedString(R.string.x_marked_this_actions_as_completed,
                        strName, ApplicationDelegate.getString(R.string.E_Sign));
                break;
            case 1216:
                SignatureFile reminderFile = feed.getSignatureFile();
                // The reminder names the first signing task's assignee and falls back to the file
                // owner when the task list is empty. The file, its task list and the chosen user
                // must all be non-null.
                List<SigningTask> reminderTasks = reminderFile.getSigningTasks();
                User reminded;
                if (!reminderTasks.isEmpty()) {
                    reminded = reminderTasks.get(0).getAssignee();
                } else {
                    reminded = reminderFile.getOwner();
                }
                String remindedName = reminded.isMe() ? ApplicationDelegate.getString(R.string.You) : UserNames.getName(reminded);
                strMsg = ApplicationDelegate.getFormattedString(R.string.Reminder_sent_to, remindedName);
                break;
            case 1231:
                // The attachment name is read from the transaction file for the delete-attachment
                // sentence.
                String fileName3 = BinderItemChecks.getFileName(feed.getTransactionFile());
                strMsg = ApplicationDelegate.getFormattedString(R.string.Msg_Delete_Attachment, strName, fileName3);
                break;
            // Same wording as cases 1236 and 1214, based only on the actor.
            case 1301:
                User trigger1301 = feed.getActor();
                String triggerName1301;
                if (trigger1301 != null && trigger1301.isMe()) {
                    triggerName1301 = ApplicationDelegate.getString(R.string.You);
                } else {
                    triggerName1301 = UserNames.getName(trigger1301);
                }
                strMsg = ApplicationDelegate.getFormattedString(R.string.User_completed_the_preparation_, triggerName1301);
                break;
            case 1331:
                if (feed.isYourFeed()) {
                    strName = ApplicationDelegate.getString(R.string.You);
                }
                // The flow step's type picks the action kind, and getUpdateAction picks edited
                // versus added. Types 60 and 74 both map to the To-Do strings. Within a listed
                // type, any other update action leaves the message empty. The flow step must be
                // non-null.
                int iSubActionType1331 = feed.getFlowStep().getType();
                String strUpdateAction1331 = feed.getUpdateAction();
                if (iSubActionType1331 == 60 || iSubActionType1331 == 74) {
                    // TextUtils.equals accepts null, so a missing update action simply matches
                    // neither string and leaves strMsg empty.
                    if (TextUtils.equals(strUpdateAction1331, (CharSequence) "UPDATE_STEP")) {
                        strMsg = ApplicationDelegate.getFormattedString(R.string.user_edited_this_To_Do, strName);
                    } else if (TextUtils.equals(strUpdateAction1331, (CharSequence) "ADD_STEP")) {
                        strMsg = ApplicationDelegate.getFormattedString(R.string.user_added_this_To_Do, strName);
                    }
                } else if (iSubActionType1331 == 30) {
                    if (TextUtils.equals(strUpdateAction1331, (CharSequence) "UPDATE_STEP")) {
                        strMsg =
                                ApplicationDelegate.getFormattedString(R.string.user_edited_this_File_Request,
                                        strName);
                    } else if (TextUtils.equals(strUpdateAction1331, (CharSequence) "ADD_STEP")) {
                        strMsg = ApplicationDelegate.getFormattedString(R.string.user_added_this_File_Request,
                                strName);
                    }
                } else if (iSubActionType1331 == 31) {
                    if (TextUtils.equals(strUpdateAction1331, (CharSequence) "UPDATE_STEP")) {
                        strMsg =
                                ApplicationDelegate.getFormattedString(R.string.user_edited_this_Meeting_Request,
                                        strName);
                    } else if (TextUtils.equals(strUpdateAction1331, (CharSequence) "ADD_STEP")) {
                        strMsg =
                                ApplicationDelegate.getFormattedString(R.string.user_added_this_Meeting_Request,
                                        strName);
                    }
                } else if (iSubActionType1331 == 20) {
                    if (TextUtils.equals(strUpdateAction1331, (CharSequence) "UPDATE_STEP")) {
                        strMsg = ApplicationDelegate.getFormattedString(R.string.user_edited_this_Form, strName);
                    } else if (TextUtils.equals(strUpdateAction1331, (CharSequence) "ADD_STEP")) {
                        strMsg = ApplicationDelegate.getFormattedString(R.string.user_added_this_Form, strName);
                    }
                } else if (iSubActionType1331 == 40) {
                    if (TextUtils.equals(strUpdateAction1331, (CharSequence) "UPDATE_STEP")) {
                        strMsg =
                                ApplicationDelegate.getFormattedString(R.string.user_edited_this_Approval, strName);
                    } else if (TextUtils.equals(strUpdateAction1331, (CharSequence) "ADD_STEP")) {
                        strMsg = ApplicationDelegate.getFormattedString(R.string.user_added_this_Approval, strName);
                    }
                } else if (iSubActionType1331 == 41) {
                    if (TextUtils.equals(strUpdateAction1331, (CharSequence) "UPDATE_STEP")) {
                        strMsg = ApplicationDelegate.getFormattedString(R.string.user_edited_this_Acknowledgement, strName);
                    } else if (TextUtils.equals(strUpdateAction1331, (CharSequence) "ADD_STEP")) {
                        strMsg = ApplicationDelegate.getFormattedString(R.string.user_added_this_Acknowledgement, strName);
                    }
                } else if (iSubActionType1331 == 50) {
                    if (TextUtils.equals(strUpdateAction1331, (CharSequence) "UPDATE_STEP")) {
                        strMsg = ApplicationDelegate.getFormattedString(R.string.user_edited_this_E_Sign, strName);
                    } else if (TextUtils.equals(strUpdateAction1331, (CharSequence) "ADD_STEP")) {
                        strMsg = ApplicationDelegate.getFormattedString(R.string.user_added_this_E_Sign, strName);
                    }
                } else if (iSubActionType1331 == 70) {
                    if (TextUtils.equals(strUpdateAction1331, (CharSequence) "UPDATE_STEP")) {
                        strMsg = ApplicationDelegate.getFormattedString(R.string.user_edited_this_Docu_Sign, strName);
                    } else if (TextUtils.equals(strUpdateAction1331, (CharSequence) "ADD_STEP")) {
                        strMsg = ApplicationDelegate.getFormattedString(R.string.user_added_this_Docu_Sign, strName);
                    }
                } else if (iSubActionType1331 == 72) {
                    if (TextUtils.equals(strUpdateAction1331, (CharSequence) "UPDATE_STEP")) {
                        strMsg = ApplicationDelegate.getFormattedString(R.string.user_edited_this_Launch_Web_App, strName);
                    } else if (TextUtils.equals(strUpdateAction1331, (CharSequence) "ADD_STEP")) {
                        strMsg = ApplicationDelegate.getFormattedString(R.string.user_added_this_Launch_Web_App, strName);
                    }
                } else {
                    // Step types without a branch go to TransactionTypeProvider. It resolves the
                    // kind from the numeric code and builds the feed item text with the
                    // application context.
                    strMsg = TransactionTypeProvider.INSTANCE
                            .forKind(TransactionType.fromCode(iSubActionType1331))
                            .buildFeedItem(MEPClientInternal.getApplication(), feed)
                            .getText();
                }
                break;
            case 1400:
                // Both names are computed before the switch, for every action type, including the
                // provider fallback that does not use them.
                String friendlyName = ActivityTextFormatter.getFriendlyName(MEPClientInternal.getApplication(), feed);
                String assigneeName = ActivityTextFormatter.getAssigneeName(MEPClientInternal.getApplication(), feed);
                String action_type = feed.getActionType();
                // The action_type string selects the assigned-to sentence, with friendlyName first
                // and assigneeName second. A Java string switch needs a non-null value.
                switch (action_type) {
                    case "file_request":
                        strMsg = ApplicationDelegate.getFormattedString(R.string.user_assigned_this_File_Request_to_assignee, friendlyName, assigneeName);
                        break;
                    case "meet_request":
                        strMsg = ApplicationDelegate.getFormattedString(R.string.user_assigned_this_Meeting_Request_to_assignee, friendlyName, assigneeName);
                        break;
                    case "approval":
                        strMsg = ApplicationDelegate.getFormattedString(R.string.user_assigned_this_Approval_to_assignee, friendlyName, assigneeName);
                        break;
                    case "acknowledge":
                        strMsg = ApplicationDelegate.getFormattedString(R.string.user_assigned_this_Acknowledgement_to_assignee, friendlyName, assigneeName);
                        break;
                    case "signature":
                        strMsg = ApplicationDelegate.getFormattedString(R.string.user_assigned_this_E_Sign_to_assignee, friendlyName, assigneeName);
                        break;
                    case "form":
                        strMsg = ApplicationDelegate.getFormattedString(R.string.user_assigned_this_Form_to_assignee, friendlyName, assigneeName);
                        break;
                    case "todo":
                        strMsg = ApplicationDelegate.getFormattedString(R.string.user_assigned_this_To_Do_to_assignee, friendlyName, assigneeName);
                        break;
                    case "launch_web_app":
                        strMsg = ApplicationDelegate.getFormattedString(R.string.user_assigned_this_Launch_Web_App_to_assignee, friendlyName, assigneeName);
                        break;
                    case "transaction_todo":
                        // transaction_todo reuses the To-Do assignment sentence.
                        strMsg = ApplicationDelegate.getFormattedString(R.string.user_assigned_this_To_Do_to_assignee, friendlyName, assigneeName);
                        break;
                    default:
                        // Unlisted action types are parsed with ActionType.fromValue and go
                        // through forLimitedKind, not forKind, to build the text.
                        strMsg = TransactionTypeProvider.INSTANCE
                                .forLimitedKind(ActionType.fromValue(action_type))
                                .buildFeedItem(MEPClientInternal.getApplication(), feed)
                                .getText();
                }
                break;
            default:
                // Any unhandled feed type returns an empty string.
                strMsg = "";
                break;
        }
        return strMsg;
    }

    /**
     * Inflates one assignee row for a step and appends it to container if container is non-null.
     * dispayPosition is the number printed in the row. When isNext is true, only action logs and
     * the transaction status decide the label. Otherwise the step status comes first, then the
     * transaction status, then currentOrderNumber and completedStepCount pick In progress, Up Next
     * or Waiting.
     */
    public static void addAssigneeView(Context context, ViewGroup container, Transaction flow, Transaction.Step step, int currentOrderNumber, int dispayPosition, int completedStepCount, boolean isNext) {
        // The row is inflated with a null root, so it is attached only by the addView call at the
        // end. The layout's root layout attributes are not resolved against a parent at inflation
        // time.
        View assigneeView = LayoutInflater.from(context).inflate(R.layout.layout_transaction_assignee_item_2, null, false);
        MXAvatarImageView avatarView = assigneeView.findViewById(R.id.iv_avatar);
        ImageView statusImg = assigneeView.findViewById(R.id.iv_status);
        TextView statusText = assigneeView.findViewById(R.id.tv_status);
        TextView orderNumText = assigneeView.findViewById(R.id.tv_order_num);
        TextView assignText = assigneeView.findViewById(R.id.tv_assign_name);
        // The position is printed exactly as passed; the method adds no offset.
        orderNumText.setText(String.valueOf(dispayPosition));
        User createUser = step.getAssignee();
        // A step without an assignee keeps the layout's default avatar and name text.
        if (createUser != null) {
            avatarView.setAvatar(AvatarUtils.getAvatarPath(createUser), UserNames.getInitials(createUser));
            avatarView.setEnabled(true);
            assignText.setText(UserNames.getFullName(createUser));
        }

        if (isNext) {
            // In the isNext layout the status icon is always hidden. Any non-empty action log
            // counts as completion and is checked before the transaction status.
            statusImg.setVisibility(View.GONE);
            List<Transaction.ActionLog> actionLogs = step.getActionLogs();
            if (actionLogs != null && !actionLogs.isEmpty()) {
                statusText.setText(context.getString(R.string.Completed));
                avatarView.setEnabled(false);
                // An inactive row is marked by a disabled avatar plus the shared disable colour on
                // all three texts. Every finished or blocked branch below repeats this same set.
                statusText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                assignText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                orderNumText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
            } else if (flow.getStatus() == 50) {
                statusText.setText(context.getString(R.string.Transaction_expired_));
                statusImg.setVisibility(View.GONE);
                avatarView.setEnabled(false);
                statusText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                assignText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                orderNumText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
            } else if (flow.getStatus() == 40) {
                statusText.setText(context.getString(R.string.Transaction_canceled));
                statusImg.setVisibility(View.GONE);
                avatarView.setEnabled(false);
                statusText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                assignText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                orderNumText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
            } else {
                statusText.setText(context.getString(R.string.Waiting_));
            }
        } else {
            // Without isNext the step's own status decides first: 20 shows the done icon with
            // Completed, and 30 shows the cancel icon with Declined. Both grey out the row.
            int stepStatus = step.getStatus();
            if (stepStatus == 20) {
                statusImg.setVisibility(View.VISIBLE);
                statusImg.setImageResource(R.drawable.ic_progress_done);
                statusText.setText(context.getString(R.string.Completed));

                avatarView.setEnabled(false);
                statusText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                assignText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                orderNumText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
            } else if (stepStatus == 30) {
                statusImg.setVisibility(View.VISIBLE);
                statusImg.setImageResource(R.drawable.ic_progress_cancel);
                statusText.setText(context.getString(R.string.Declined));
                avatarView.setEnabled(false);
                statusText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                assignText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                orderNumText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
            } else {
                // For any other step status, transaction status 30, 50 or 40 greys the row with
                // its own label. Only after those checks is the step's order compared.
                statusText.setVisibility(View.VISIBLE);
                // 异常状态
                if (flow.getStatus() == 30) {
                    statusText.setText(context.getString(R.string.No_action_required));
                    statusImg.setVisibility(View.GONE);
                    avatarView.setEnabled(false);
                    statusText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                    assignText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                    orderNumText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                } else if (flow.getStatus() == 50) {
                    statusText.setText(context.getString(R.string.Transaction_expired_));
                    statusImg.setVisibility(View.GONE);
                    avatarView.setEnabled(false);
                    statusText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                    assignText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                    orderNumText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                } else if (flow.getStatus() == 40) {
                    statusText.setText(context.getString(R.string.Transaction_canceled));
                    statusImg.setVisibility(View.GONE);
                    avatarView.setEnabled(false);
                    statusText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                    assignText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                    orderNumText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                } else if (currentOrderNumber == step.getOrderNumber()) {
                    statusText.setText(context.getString(R.string.In_progress_));
                } else if (dispayPosition - 1 == completedStepCount) {
                    statusText.setText(context.getString(R.string.Up_Next));
                } else {
                    statusText.setText(context.getString(R.string.Waiting_));
                }
            }
        }

        // With a null container the fully built row is discarded, because the method returns
        // nothing.
        if (container != null) {
            container.addView(assigneeView);
        }
    }

    /**
     * Shows a single-button alert with the expired title and the no-action message. Dismiss runs
     * an empty callback, so tapping it only closes the dialog.
     */
    public static void showTransactionExpiredDialog(Context context) {
        MXAlertDialog.showAlert(
                context,
                context.getString(R.string.The_transaction_has_expired),
                context.getString(R.string.No_action_can_be_performed),
                R.string.Dismiss,
                () -> {}
        );
    }

    /**
     * Builds the text for transaction-related feed entries by switching on the feed type, in the
     * same way as getFeedMessage. Many cases delegate to ActivityTextFormatter or to
     * TransactionTypeProvider by transaction code. Unknown types give an empty string, and most
     * cases also give an empty string when the feed has no transaction.
     */
    public static String getTransFeedContent(Feed2 feed) {
        String strMsg = "";
        int iFeedType = feed.getFeedType();
        switch (iFeedType) {
            // The transaction's type and the code 204 go to getTransactionContent, which produces
            // the whole text. Case 1232 does the same.
            case 1220:
                Transaction trans1220 = feed.getTransaction();
                if (trans1220 != null) {
                    strMsg = ActivityTextFormatter
                            .getTransactionContent(MEPClientInternal.getApplication(), trans1220.getType(), feed, 204);
                }
                break;
            case 1222: {
                Transaction trans1222 = feed.getTransaction();
                Transaction currentTrans = feed.getCurrentTransaction();
                if (trans1222 != null) {
                    // When isUpdate is true, each listed type uses its edited sentence with the
                    // actor name. Otherwise the feed's steps describe the current state.
                    boolean isMine = feed.isUpdate();
                    String actorName;
                    if (feed.isYourFeed()) {
                        actorName = ApplicationDelegate.getString(R.string.You);
                    } else {
                        actorName = ActivityTextFormatter.getActorName(feed);
                    }
                    int transType = trans1222.getType();
                    // Status is read from getCurrentTransaction, which must be non-null even for
                    // types that never use the value.
                    int currentTransOverallStatus = currentTrans.getStatus();
                    if (transType == 10) {
                        if (isMine) {
                            strMsg = ApplicationDelegate.getFormattedString(R.string.user_edited_this_Approval, actorName);
                        } else {
                            List<Transaction.Step> steps = feed.getSteps();
                            if (steps != null && !steps.isEmpty()) {
                                // For type 10, a first step of type 200 gives the awaiting-review
                                // text, personalised when that step's assignee is the current
                                // user. Any other first step uses getStepStatusText with code 204.
                                if (steps.get(0).getType() == 200) {
                                    if (steps.get(0).getAssignee().isMe()) {
                                        strMsg = ApplicationDelegate.getString(R.string.Approval_awaiting_your_review_);
                                    } else {
                                        strMsg = ApplicationDelegate.getString(R.string.Approval_awaiting_review_);
                                    }
                                } else {
                                    strMsg = ActivityTextFormatter.getStepStatusText(feed, 204);
                                }
                            } else {
                                // With no steps, overall status 30 gives completed and 40 gives
                                // canceled. Any other status leaves the message empty.
                                if (currentTransOverallStatus == 30) {
                                    strMsg = ApplicationDelegate.getString(R.string.Approval_completed_);
                                } else if (currentTransOverallStatus == 40) {
                                    strMsg = ApplicationDelegate.getString(R.string.Approval_canceled_);
                                }
                            }
                        }
                    } else if (transType == 20) {
                        if (isMine) {
                            strMsg = ApplicationDelegate.getFormattedString(R.string.user_edited_this_Acknowledgement, actorName);
                        } else {
                            List<Transaction.Step> steps = feed.getSteps();
                            if (steps != null && !steps.isEmpty()) {
                                strMsg = ActivityTextFormatter.getStepStatusText(feed, 204);
                            } else {
                                // Types 20 and 50 read as completed whenever there are no steps,
                                // whatever the overall status.
                                strMsg = ApplicationDelegate.getString(R.string.Acknowledgement_completed_);
                            }
                        }
                    } else if (transType == 50) {
                        if (isMine) {
                            strMsg = ApplicationDelegate.getFormattedString(R.string.user_edited_this_Form, actorName);
                        } else {
                            List<Transaction.Step> steps = feed.getSteps();
                            if (steps != null && !steps.isEmpty()) {
                                strMsg = ActivityTextFormatter.getStepStatusText(feed, 204);
                            } else {
                                strMsg = ApplicationDelegate.getString(R.string.Form_completed_);
                            }
                        }
                    } else if (transType == 75) {
                        if (isMine) {
                            strMsg = ApplicationDelegate.getFormattedString(R.string.user_edited_this_Docu_Sign, actorName);
                        } else {
                            List<Transaction.Step> steps = feed.getSteps();
                            if (steps != null && !steps.isEmpty()) {
                                strMsg = ActivityTextFormatter.getStepStatusText(feed, 204);
                            } else {
                                // Type 75 follows the same status rule as type 10 when there are
                                // no steps.
                                if (currentTransOverallStatus == 30) {
                                    strMsg = ApplicationDelegate.getString(R.string.Docu_Sign_completed_);
                                } else if (currentTransOverallStatus == 40) {
                                    strMsg = ApplicationDelegate.getString(R.string.Docu_Sign_canceled_);
                                }
                            }
                        }
                    } else if (transType == 77) {
                        if (isMine) {
                            strMsg = ApplicationDelegate.getFormattedString(R.string.user_edited_this_Launch_Web_App, actorName);
                        } else {
                            List<Transaction.Step> steps = feed.getSteps();
                            if (steps != null && !steps.isEmpty()) {
                                // Type 77 ignores the step details: any step means ready for
                                // review, and no steps means completed.
                                strMsg = ApplicationDelegate.getString(R.string.Launch_Web_App_ready_for_review_);
                            } else {
                                strMsg = ApplicationDelegate.getString(R.string.Launch_Web_App_completed_);
                            }
                        }
                    } else {
                        // Other transaction types use the provider looked up by the raw type code
                        // to produce the text.
                        strMsg = TransactionTypeProvider.INSTANCE
                                .forCode(transType)
                                .buildFeedItem(MEPClientInternal.getApplication(), feed)
                                .getText();
                    }
                }
            }
            break;
            case 1223: {
                // The reopen sentence takes the actor, or You, and the action name, matching case
                // 1209 of getFeedMessage.
                String actionName = ActivityTextFormatter.getActionName(feed);
                String actorName = ActivityTextFormatter.getActorName(feed);
                if (feed.isYourFeed()) {
                    actorName = ApplicationDelegate.getString(R.string.You);
                }
                strMsg = ApplicationDelegate.getFormattedString(R.string.user_reopen_this_action_type, actorName, actionName);
            }
            break;
            case 1225:
                Transaction trans1225 = feed.getTransaction();
                // A missing transaction logs a warning and ends the case with empty text.
                if (trans1225 == null) {
                    Log.w("###", "getTransFeedContent: invalid transaction!");
                    strMsg = "";
                    break;
                }
                String actorName = ActivityTextFormatter.getActorName(feed);
                if (feed.isYourFeed()) {
                    actorName = ApplicationDelegate.getString(R.string.You);
                }
                // A non-zero type uses getTransactionSummary with code 204 and ignores actorName.
                // Type 0 joins the actor name and the action text with a space using positional
                // format arguments.
                if (trans1225.getType() != 0) {
                    strMsg = ActivityTextFormatter.getTransactionSummary(feed, 204);
                } else {
                    strMsg = String.format("%1$s %2$s", actorName, ActivityTextFormatter.getActionText(feed));
                }
                break;
            case 1227:
                Transaction tx1227 = feed.getTransaction();
                if (tx1227 != null) {
                    int type1227 = tx1227.getType();
                    long dueTime = feed.getDueDate();
                    // The due date comes from the feed itself. The date string is formatted only
                    // when the date is not today, then shared by every type branch below.
                    boolean today = DateTextFormatter.isToday(dueTime);
                    String strDueTime = "";
                    if (!today) {
                        strDueTime = DateFormatUtils.formatDate(dueTime, false);
                    }
                    if (type1227 == 10) {
                        if (today) {
                            strMsg = ApplicationDelegate.getString(R.string.Approval_due_today_);
                        } else {
                            strMsg = ApplicationDelegate.getFormattedString(R.string.Approval_due_on_date_, strDueTime);
                        }
                    } else if (type1227 == 20) {
                        if (today) {
                            strMsg = ApplicationDelegate.getString(R.string.Acknowledgement_due_today_);
                        } else {
                            strMsg = ApplicationDelegate.getFormattedString(R.string.Acknowledgement_due_on_date_, strDueTime);
                        }
                    } else if (type1227 == 50) {
                        if (today) {
                            strMsg = ApplicationDelegate.getString(R.string.Form_due_today_);
                        } else {
                            strMsg = ApplicationDelegate.getFormattedString(R.string.Form_due_on_date_, strDueTime);
                        }
                    } else if (type1227 == 75) {
                        if (today) {
                            strMsg = ApplicationDelegate.getString(R.string.Docu_Sign_due_today_);
                        } else {
                            strMsg = ApplicationDelegate.getFormattedString(R.string.Docu_Sign_due_on_date_, strDueTime);
                        }
                    } else if (type1227 == 77) {
                        if (today) {
                            strMsg = ApplicationDelegate.getString(R.string.Launch_Web_App_due_today_);
                        } else {
                            strMsg = ApplicationDelegate.getFormattedString(R.string.Launch_Web_App_due_on_date_, strDueTime);
                        }
                    } else {
                        // Types without their own due wording fall back to the provider for that
                        // code, which builds the whole text.
                        strMsg = TransactionTypeProvider.INSTANCE
                                .forCode(type1227)
                                .buildFeedItem(MEPClientInternal.getApplication(), feed)
                                .getText();
                    }
                }
                break;
            case 1229:
                // The reopened-file-request sentence names the actor, or You for the current
                // user's own feed.
                String actorName1229 = ActivityTextFormatter.getActorName(feed);
                if (feed.isYourFeed()) {
                    actorName1229 = ApplicationDelegate.getString(R.string.You);
                }
                strMsg = ApplicationDelegate.getFormattedString(R.string.user_reopened_this_File_Request,
                        actorName1229);
                break;
            case 1230:
                String actorName1230 = ActivityTextFormatter.getActorName(feed);
                // This uses the same due-date wording as case 607, with the feed's own date, where
                // 0 means the date was removed.
                long dueDate = feed.getDueDate();
                if (feed.isYourFeed()) {
                    actorName1230 = ApplicationDelegate.getString(R.string.You);
                }
                if (dueDate == 0) {
                    strMsg = ApplicationDelegate.getFormattedString(R.string.removed_the_due_date_, actorName1230);
                } else  {
                    String strTime = "";
                    if (DateTextFormatter.isToday(dueDate)) {
                        strTime = ApplicationDelegate.getString(R.string.today);
                    } else {
                        strTime = DateFormatUtils.formatDate(dueDate, false);
                    }
                    if (feed.isYourFeed()) {
                        strMsg = ApplicationDelegate.getFormattedString(R.string.You_have_set_a_due_date, strTime);
                    } else  {
                        strMsg =
                                ApplicationDelegate
                                        .getFormattedString(R.string.x_has_set_a_due_date, actorName1230, strTime);
                    }
                }
                break;
            case 1215:
                // Cases 1215 and 1237 produce the same completed sentence, with the actor first
                // and the action name from ActivityTextFormatter second.
                String actionName1215 = ActivityTextFormatter.getActionName(feed);
                String actorName1215 = ActivityTextFormatter.getActorName(feed);
                if (feed.isYourFeed()) {
                    actorName1215 = ApplicationDelegate.getString(R.string.You);
                }
                strMsg = ApplicationDelegate.getFormattedString(R.string.x_marked_this_actions_as_completed,
                        actorName1215, actionName1215);
                break;
            case 1237:
                String actionName1215_ = ActivityTextFormatter.getActionName(feed);
                String actorName1215_ = ActivityTextFormatter.getActorName(feed);
                if (feed.isYourFeed()) {
                    actorName1215_ = ApplicationDelegate.getString(R.string.You);
                }
                strMsg = ApplicationDelegate.getFormattedString(R.string.x_marked_this_actions_as_completed,
                        actorName1215_, actionName1215_);
                break;
            case 1232:
                Transaction trans1232 = feed.getTransaction();
                if (trans1232 != null) {
                    strMsg = ActivityTextFormatter
                            .getTransactionContent(MEPClientInternal.getApplication(), trans1232.getType(), feed, 204);
                }
                break;
            case 1234:
                // The feed carries its own message text, which is returned as is.
                strMsg = feed.getMessage();
                break;
            case 1238:
                User sender = null;
                // The reminder names the first step's assignee or, when there are no steps, the
                // current transaction's creator. The chosen user must be non-null. Unlike case
                // 1216 of getFeedMessage, a non-self name here is the full name.
                if (feed.getSteps() != null && !feed.getSteps().isEmpty()) {
                    sender = feed.getSteps().get(0).getAssignee();
                } else {
                    sender = feed.getCurrentTransaction().getCreator();
                }
                String name1238 = sender.isMe() ? ApplicationDelegate.getString(R.string.You) : UserNames.getFullName(sender);
                strMsg = ApplicationDelegate.getFormattedString(R.string.Reminder_sent_to, name1238);
                break;
            default:
                strMsg = "";
                break;
        }
        return strMsg;
    }
}
