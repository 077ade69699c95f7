/*
 * Builds the localized one-line text shown for binder activity feeds, and answers small questions
 * about a feed, such as whether it may be edited or deleted, whether it is an action feed, and
 * which names to show. buildActivityText is the main entry point: it works out the actor and
 * subject names, then switches on the feed type and formats a string resource. Transaction feeds
 * are handed to describeAssignments, getTransactionActionText and describeStepAction, which fall
 * back to TransactionTypeProvider for types without their own strings. The int passed as feedType,
 * type or actionFeedType picks the sentence form: 202 carries the plain title, 203 the marked
 * title, and 204 no title. The class has no fields and reads the current user, org config and
 * strings through the ApplicationDelegate, MEPClientInternal, MyProfileInteractorImpl and
 * MepCoreManager singletons; a block of one-line methods at the end gives other names to the same
 * helpers.
 */
package app.image;

import app.core2.ApplicationDelegate;

import app.meet.client.MEPClientInternal;

import io.noties.markwon.Markwon;

import android.content.Context;
import android.text.TextUtils;

import com.belrazo.mepsdk.R;

import app.model.Board;
import app.model.BinderPage;
import app.model.BinderReference;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.Feed;
import app.model.Feed2;
import app.model.File2;
import app.model.Resource;
import app.model.SignatureFile;
import app.model.SigningTask;
import app.model.Task2;
import app.model.TodoEntity;
import app.model.Transaction;
import app.model.User;
import app.model.UserBinder;
import app.model.Workflow;
import app.model.WorkflowRole;
import app.model.WorkflowStep;

import app.util2.CollectionUtils;

import app.binder.MyProfileInteractorImpl;

import app.collab.MepCoreManager;

import app.feed.filerequest.TransactionTypeProvider;

import action.await.TransactionStepViews;


import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every method is static and the class holds no fields, so callers need no instance and no
 * particular call order between methods.
 */
public class ActivityTextFormatter {

    /**
     * Describes a transaction assigned to three or more people by naming the first assignee and
     * counting the rest. describeAssignments calls it only when its list holds more than two
     * entries, and element 0 is read without a size check. Example: four assignees with myself
     * true give member "you" and a count of 3 (size 4 minus 1). Any feedType other than 202, 203
     * or 204, or a transaction type with no string in the 202/204 chains, gives "".
     */
    public static String describeAssignedToMany(Feed2 feed,
                                                Transaction activeTransaction,
                                                boolean myself, List<User> assignees,
                                                int feedType) {
        // The first entry in step order is the one named; myself comes from the caller and is true
        // when any assignee in the list is the current user, not only this one.
        User assignee = assignees.get(0);
        String member = myself ? ApplicationDelegate.getString2(R.string.you) : UserNames.getName(assignee);
        // A placeholder assignee's user id holds a role reference. When getPlaceholderName finds a
        // label for it, that label replaces the name chosen above, even "you". A null or empty
        // lookup keeps the earlier name.
        if (assignee.isPlaceholder()) {
            String name = getPlaceholderName(feed, assignee.getUserId(), feedType);
            if (!TextUtils.isEmpty(name)) {
                member = name;
            }
        }

        // The transaction type picks the template below. tranTitle goes unmarked into the 202
        // forms, while the marked tranTitleA goes only into the generic 203 form.
        int transactionType = activeTransaction.getType();
        String tranTitle = activeTransaction.getTitle();
        // the marker lets the UI highlight the transaction title
        String tranTitleA = "~!@#@!~" + tranTitle;

        // Title form: each listed transaction type code maps to its own "and_number_others_title"
        // resource, for example 10 to the Approval one and 30 to the File_request one. Each
        // template takes member, the count of others and the title, in that order.
        if (feedType == 202) {
            int resId = 0;
            if (transactionType == 10) {
                resId = R.string.Approval_assigned_to_assignee_and_number_others_title;
            } else if (transactionType == 20) {
                resId = R.string.Acknowledgement_assigned_to_assignee_and_number_others_title;
            } else if (transactionType == 75) {
                resId = R.string.Docu_Sign_assigned_to_assignee_and_number_others_title;
            } else if (transactionType == 79) {
                resId = R.string.Todo_assigned_to_assignee_and_number_others_title;
            } else if (transactionType == 50) {
                resId = R.string.Form_assigned_to_assignee_and_number_others_title;
            } else if (transactionType == 70) {
                resId = R.string.PDF_Form_assigned_to_assignee_and_number_others_title;
            } else if (transactionType == 30) {
                resId = R.string.File_request_assigned_to_assignee_and_number_others_title;
            }

            // resId stays 0 for any code the chain does not list, so such transactions drop
            // through to the final "".
            if (resId != 0) {
                return ApplicationDelegate.getFormattedString(resId, member,
                        assignees.size() - 1, tranTitle);
            }
        } else if (feedType == 203) {
            // The action form is the same for every transaction type: one generic resource that
            // takes the marked title first, then member and the count of others.
            return ApplicationDelegate.getFormattedString(
                    R.string.action_assigned_to_user_and_number_others,
                    tranTitleA, member, assignees.size() - 1);
        } else if (feedType == 204) {
            // The short form mirrors the title form's type mapping, but its resources take only
            // member and the count, with no title.
            int resId = 0;
            if (transactionType == 10) {
                resId = R.string.Approval_assigned_to_assignee_and_number_others_;
            } else if (transactionType == 20) {
                resId = R.string.Acknowledgement_assigned_to_assignee_and_number_others_;
            } else if (transactionType == 75) {
                resId = R.string.Docu_Sign_assigned_to_assignee_and_number_others_;
            } else if (transactionType == 79) {
                resId = R.string.Todo_assigned_to_assignee_and_number_others_;
            } else if (transactionType == 50) {
                resId = R.string.Form_assigned_to_assignee_and_number_others_;
            } else if (transactionType == 70) {
                resId = R.string.PDF_Form_assigned_to_assignee_and_number_others_;
            } else if (transactionType == 30) {
                resId = R.string.File_request_assigned_to_assignee_and_number_others_;
            }

            if (resId != 0) {
                return ApplicationDelegate.getFormattedString(resId, member,
                        assignees.size() - 1);
            }
        }
        // Reached for unsupported feedType values and for transaction types that leave resId at 0.
        return "";
    }

    /**
     * Two-assignee counterpart of describeAssignedToMany, with the same member choice and type
     * mapping, except that the "one_other" resources need no count. describeAssignments passes the
     * first of exactly two assignees, and sets mySelf when either of the two is the current user.
     */
    public static String describeAssignedToTwo(Feed2 feed,
                                               Transaction activeTransaction,
                                               boolean mySelf,
                                               User assignee, int feedType) {
        // mySelf shows "you" whichever of the two is the current user; a placeholder label found
        // below still overrides it.
        String member = (mySelf ? ApplicationDelegate.getString2(R.string.you) : UserNames.getName(assignee));

        if (assignee.isPlaceholder()) {
            // The placeholder lookup here uses getUserId, as the many-assignee variant does.
            String name = getPlaceholderName(feed, assignee.getUserId(), feedType);
            if (!TextUtils.isEmpty(name)) {
                member = name;
            }
        }

        int transactionType = activeTransaction.getType();
        String tranTitle = activeTransaction.getTitle();
        String tranTitleA = "~!@#@!~" + tranTitle;

        // The title form passes member and the plain title. Codes outside the seven listed leave
        // resId at 0 and end as "".
        if (feedType == 202) {
            int resId = 0;
            if (transactionType == 10) {
                resId = R.string.Approval_assigned_to_assignee_and_one_other_title;
            } else if (transactionType == 20) {
                resId = R.string.Acknowledgement_assigned_to_assignee_and_one_other_title;
            } else if (transactionType == 75) {
                resId = R.string.Docu_Sign_assigned_to_assignee_and_one_other_title;
            } else if (transactionType == 79) {
                resId = R.string.Todo_assigned_to_assignee_and_one_other_title;
            } else if (transactionType == 50) {
                resId = R.string.Form_assigned_to_assignee_and_one_other_title;
            } else if (transactionType == 70) {
                resId = R.string.PDF_Form_assigned_to_assignee_and_one_other_title;
            } else if (transactionType == 30) {
                resId = R.string.File_request_assigned_to_assignee_and_one_other_title;
            }
            if (resId != 0) {
                return ApplicationDelegate.getFormattedString(resId, member, tranTitle);
            }
        } else if (feedType == 203) {
            // The action form uses one generic resource for all transaction types: the marked
            // title, then member.
            return ApplicationDelegate.getFormattedString(R.string.action_assigned_to_user_and_one_other,
                    tranTitleA, member);
        } else if (feedType == 204) {
            // The short form formats member only.
            int resId = 0;
            if (transactionType == 10) {
                resId = R.string.Approval_assigned_to_assignee_and_one_other_;
            } else if (transactionType == 20) {
                resId = R.string.Acknowledgement_assigned_to_assignee_and_one_other_;
            } else if (transactionType == 75) {
                resId = R.string.Docu_Sign_assigned_to_assignee_and_one_other_;
            } else if (transactionType == 79) {
                resId = R.string.Todo_assigned_to_assignee_and_one_other_;
            } else if (transactionType == 50) {
                resId = R.string.Form_assigned_to_assignee_and_one_other_;
            } else if (transactionType == 70) {
                resId = R.string.PDF_Form_assigned_to_assignee_and_one_other_;
            } else if (transactionType == 30) {
                resId = R.string.File_request_assigned_to_assignee_and_one_other_;
            }
            if (resId != 0) {
                return ApplicationDelegate.getFormattedString(resId, member);
            }
        }
        return "";
    }

    /**
     * Gives a link page's title, but only when the feed type or the pinned content type is 200 or
     * 260 and the first page has page type 60. An empty page title falls back to PageHelper's type
     * label; any other feed gives "".
     */
    private static String getItemTitle(Feed2 feed) {
        if (feed.getFeedType() == 200
                || feed.getPinnedContentType() == 200
                || feed.getFeedType() == 260
                || feed.getPinnedContentType() == 260) {
            BinderPage page = feed.getFirstPage();
            if (page != null && page.getPageType() == 60) {
                String url = PageHelper.getPageTitle(page);
                return TextUtils.isEmpty(url) ? PageHelper.getTypeLabel(page) : url;
            }
        }
        return "";
    }

    /**
     * Uses the same feed and page tests as getItemTitle but returns the link page's URL instead of
     * its title; other feeds give "".
     */
    public static String getItemId(Feed2 feed) {
        if (feed.getFeedType() == 200
                || feed.getPinnedContentType() == 200
                || feed.getFeedType() == 260
                || feed.getPinnedContentType() == 260) {
            BinderPage page = feed.getFirstPage();
            if (page != null && page.getPageType() == 60) {
                return page.getUrl();
            }
        }
        return "";
    }

    /**
     * Resolves a role placeholder to that role's label in the feed's workflow. The placeholder
     * must contain "${name}", and the text between the braces is compared with role names. Returns
     * null when the pattern is absent, the workflow is null or no role matches; callers treat null
     * or empty as "keep the previous name". Example: "${Reviewer}" yields role "Reviewer", then
     * the label of the role whose getRoleName() equals it. getProxyAssigneeName delegates here.
     */
    public static String getPlaceholderName(Feed2 feed, String placeholder, int type) {
        Workflow workflow;
        // type 202 reads the workflow of the feed's user board; any other value reads the board's
        // own workflow. Neither getter is null-checked, so the feed must carry the matching
        // object.
        if (type == 202) {
            workflow = feed.getUserBoard().getWorkflow();
        } else {
            workflow = feed.getBoard().getWorkflow();
        }

        // The reluctant .*? stops at the first closing brace, and find() uses only the first
        // match, so "${a}-${b}" yields role "a".
        Matcher matcher = Pattern.compile("\\$\\{(.*?)\\}").matcher(placeholder);
        String workflowName = null;

        if (matcher.find()) {
            String role = matcher.group(1);
            if (workflow != null) {
                // Active roles are searched first, and the first role with an equal name wins.
                for (WorkflowRole workflowRole : workflow.getRoles()) {
                    if (TextUtils.equals(workflowRole.getRoleName(), role)) {
                        workflowName = workflowRole.getRoleLabel();
                        break;
                    }
                }

                // Deleted roles are searched only when no active role matched, so a role now in
                // the deleted list still resolves to its label.
                if (workflowName == null) {
                    for (WorkflowRole workflowRole : workflow.getDeletedRoles()) {
                        if (TextUtils.equals(workflowRole.getRoleName(), role)) {
                            workflowName = workflowRole.getRoleLabel();
                            break;
                        }
                    }
                }
                return workflowName;
            }
        }
        return workflowName;
    }

    /**
     * True only for a non-null feed whose board comment exists and reports media; isTrashed
     * delegates here.
     */
    public static boolean hasMediaComment(Feed2 feed) {
        if (feed == null) {
            return false;
        }
        Feed feedComment = feed.getBoardComment();
        return feedComment != null && feedComment.hasMedia();
    }

    /**
     * True when other is a 1200 feed (the type buildActivityText describes with e-sign strings)
     * that equals feed by equals() and whose signature file has status 20. A null other or a
     * missing signature file gives false. isSameSignature and isSignatureComplete both delegate
     * here.
     */
    public static boolean isActiveSignature(Feed2 feed, Feed2 other) {
        boolean result = false;
        if (other != null && other.getFeedType() == 1200 && other.equals(feed)) {
            SignatureFile esign = other.getSignatureFile();
            if (esign != null && esign.getStatus() == 20) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Checks that time lies within the org's edit time limit of now, in either direction because
     * Math.abs is used. A limit of -1 means no limit and returns true before the profile is read.
     * Example: limit 600000, server time 5,000,000 and time 4,500,000 give a difference of
     * 500,000, which is at most 600,000, so the result is true. isWithinRetention delegates here.
     */
    public static boolean isWithinEditWindow(long time) {
        long limit = MepCoreManager.getInstance().getOrgConfig().getEditTimeLimit();
        if (limit == -1L) {
            return true;
        }
        long serverTime = MyProfileInteractorImpl.getInstance().getCurrentUser().getServerTime();
        // A server time of zero or less falls back to the device clock from
        // System.currentTimeMillis().
        return Math.abs((serverTime <= 0L ? System.currentTimeMillis() : serverTime) - time) <= limit;
    }

    /**
     * Works like isWithinEditWindow, but measures from the feed's creation time, takes the limit
     * from the caller (-1 means no limit), and uses the server time as returned. A null feed gives
     * false even when the limit is -1.
     */
    public static boolean isWithinTime(Feed2 feed, long limit) {
        if (feed == null) {
            return false;
        }
        long serverTime = MyProfileInteractorImpl.getInstance().getCurrentUser().getServerTime();
        return limit == -1L || Math.abs(serverTime - feed.getCreatedTime()) <= limit;
    }

    /**
     * Null-safe wrapper over Feed2.isFlagged.
     */
    public static boolean isFeedFlagged(Feed2 feed) {
        return feed != null && feed.isFlagged();
    }

    /**
     * Decides whether a feed counts as an action feed; isSupportedFeed and isDisplayableMessage
     * delegate here. A null feed is false, types 1222 and 600 get their own checks, and every
     * other type is true only when it appears in the fixed list below.
     */
    public static boolean isActionFeed(Feed2 feed) {
        if (feed == null) {
            return false;
        }
        int type = feed.getFeedType();
        // Type 1222 needs a transaction. A transaction of type 75 whose activity transaction has
        // status 10 is excluded; otherwise the feed counts unless it is removed and its
        // transaction type is 0. Example: a removed feed with type 20 gives true, and a removed
        // feed with type 0 gives false.
        if (type == 1222) {
            Transaction transaction = feed.getTransaction();
            if (transaction.getType() == 75 && feed.getActivityTransaction().getStatus() == 10) {
                return false;
            }
            return !feed.isRemoved() || transaction.getType() != 0;
        }
        // A 600 feed counts only when its to-do has an assignee, and getTodo() must not be null
        // here. Without an assignee it falls to the list below, where 600 is absent, so the result
        // is false.
        if (type == 600 && feed.getTodo().getAssignee() != null) {
            return true;
        }
        // A plain membership test over the listed codes; adding a code here makes isSupportedFeed
        // and isDisplayableMessage accept it too.
        return type == 230 || type == 604 || type == 608 || type == 609 || type == 602 || type == 605
                || type == 606 || type == 607 || type == 610 || type == 611 || type == 802 || type == 803
                || type == 806 || type == 805 || type == 801 || type == 804 || type == 1200 || type == 1202
                || type == 1204 || type == 1205 || type == 1206 || type == 1207 || type == 1225 || type == 1229
                || type == 1230 || type == 1227 || type == 1231 || type == 260 || type == 262 || type == 270
                || type == 240 || type == 102 || type == 104 || type == 1302 || type == 1331 || type == 1208
                || type == 1209 || type == 1232 || type == 1223 || type == 1400 || type == 1220 || type == 1234
                || type == 1213 || type == 1214 || type == 1235 || type == 1236 || type == 1301 || type == 1237
                || type == 1215 || type == 612 || type == 1216 || type == 1238 || type == 1217 || type == 1239;
    }

    /**
     * Passes the feed's resource to ResourceUtils.isAvailable; the feed itself must not be null.
     */
    public static boolean isResourceAvailable(Feed2 feed) {
        return ResourceUtils.isAvailable(feed.getResource());
    }

    /**
     * Adds or removes the given text from the current user's reaction on the feed and returns the result.
     */
    public static String toggleReaction(Feed2 feed, String reaction, boolean add) {
        // Finds the first reaction whose actor id equals the current user's id; only that first
        // matching entry is edited.
        List<Feed2.Reaction> reactions = feed.getAllReactions();
        String userId = MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId();
        Feed2.Reaction mine = null;
        for (int index = 0; index < reactions.size(); index++) {
            Feed2.Reaction item = reactions.get(index);
            if (TextUtils.equals(item.actorUserId, userId)) {
                mine = item;
                break;
            }
        }
        // With no existing entry, a new one is created holding the reaction when add is true;
        // a removal then gives an empty text.
        if (mine == null) {
            if (!add) {
                return "";
            }
            // The new entry is appended to the list that getAllReactions returned and is stamped
            // with the device clock.
            mine = new Feed2.Reaction(reaction, userId, System.currentTimeMillis());
            reactions.add(mine);
        } else if (add) {
            // Adding text the entry already contains changes nothing, so repeated adds do not
            // duplicate it: "AB" plus "B" stays "AB".
            if (!mine.text.contains(reaction)) {
                mine.text = mine.text + reaction;
            }
        } else {
            // Removal deletes every occurrence of the reaction text, so "ABA" minus "A" becomes
            // "B". An emptied entry stays in the list with text "".
            mine.text = mine.text.replace(reaction, "");
        }
        return mine.text;
    }

    /**
     * Feeds from other users give false. An own feed is editable except in one case: a page of
     * type 20 posted by a user who is not internal may be edited only while its edit count is 0.
     * canEdit delegates here.
     */
    public static boolean canEditPage(Feed2 feed) {
        boolean fromMe = feed.isFromMe();
        BinderPage page = feed.getFirstPage();
        if (page != null && page.getPageType() == 20
                && !MyProfileInteractorImpl.getInstance().getCurrentUser().isInternalUser() && fromMe) {
            return page.getEditCount() == 0;
        }
        return fromMe;
    }

    /**
     * && binds tighter than ||, so this reads fromMe || (owner is the current user && owner can
     * edit). The board and its owner must be non-null.
     */
    public static boolean canDelete(Feed2 feed) {
        BoardUserGroup owner = feed.getBoard().getOwner();
        return feed.isFromMe() || owner.isMyself2() && owner.canEdit();
    }

    public static boolean isOwnFeed(Feed2 feed) {
        return feed.isFromMe();
    }

    /**
     * Routes transaction text by type. Codes 10, 20, 75, 50 and 77 go to describeAssignments. Any
     * other code is built by TransactionTypeProvider in the form named by actionFeedType: 203
     * gives the feed task item, 202 the summary item and 204 the feed item. Only the 203 path uses
     * the caller's context; the other two use the application. Any other actionFeedType gives ""
     * for provider types. getTransactionContent delegates here.
     */
    public static String getTransactionText(Context context, int type, Feed2 feed, int actionFeedType) {
        if (type != 10 && type != 20 && type != 75 && type != 50 && type != 77) {
            if (actionFeedType == 203) {
                return TransactionTypeProvider.INSTANCE.forCode(type).buildFeedTaskItem(context, feed).getText();
            }
            if (actionFeedType == 202) {
                return TransactionTypeProvider.INSTANCE.forCode(type)
                        .buildFeedSummaryItem(MEPClientInternal.getApplication(), feed).getText();
            }
            if (actionFeedType == 204) {
                return TransactionTypeProvider.INSTANCE.forCode(type)
                        .buildFeedItem(MEPClientInternal.getApplication(), feed).getText();
            }
            return "";
        }
        return describeAssignments(feed, actionFeedType);
    }

    /**
     * Checks in order for a workflow step, a transaction, a to-do and a signature file. A step of
     * type 76 or a transaction of type 90 gets the Wait_action string; other steps and
     * transactions are named by BinderActionUtil. A feed with none of these gives "".
     * getActionName delegates here, and getMarkCompletedText uses it.
     */
    public static String getActionTypeLabel(Feed2 feed) {
        WorkflowStep step = feed.getWorkflowStep();
        String label;
        if (step != null) {
            label = step.getType() == 76 ? ApplicationDelegate.getString2(R.string.Wait_action)
                    : BinderActionUtil.getStepTypeText(step, false);
        } else {
            Transaction transaction = feed.getTransaction();
            if (transaction != null) {
                label = transaction.getType() == 90 ? ApplicationDelegate.getString2(R.string.Wait_action)
                        : BinderActionUtil.getTransactionTypeName(transaction, false);
            } else if (feed.getTodo() != null) {
                label = ApplicationDelegate.getString2(R.string.To_Do_);
            } else if (feed.getSignatureFile() != null) {
                label = ApplicationDelegate.getString2(R.string.E_Sign);
            } else {
                label = "";
            }
        }
        return label;
    }

    /**
     * Returns the feed actor's name as UserNames formats it within the feed's board.
     * getActorFullName, getActorName and getSenderName delegate here, and buildActivityText uses
     * it for actorName outside the support-member case.
     */
    public static String getFileName(Feed2 feed) {
        return UserNames.getNameInBoard(feed.getActor2(), feed.getBoard());
    }

    /**
     * Picks the name a feed's sentence is about. Type 500 uses the actor's name. Type 501 uses the
     * subject user's team name, and 502 to 506 the actor's team name, when that user is a team or
     * user group. Type 610 quotes the to-do name. Every other type uses the actor's name.
     */
    public static String getTargetName(Feed2 feed) {
        if (feed == null) {
            return "";
        }
        int type = feed.getFeedType();
        String name;
        if (type == 500) {
            name = getFileName(feed);
        } else if (type == 501) {
            BoardUserGroup subjectUser = feed.getSubjectUser();
            if (subjectUser != null && (subjectUser.isTeam() || subjectUser.isUserGroup())) {
                name = subjectUser.getTeamName();
            } else {
                name = getFileName(feed);
            }
        } else if (type != 502 && type != 503 && type != 504 && type != 505 && type != 506) {
            if (type == 610) {
                TodoEntity todo = feed.getTodo();
                if (todo != null) {
                    name = String.format("\"%s\"", todo.getName());
                } else {
                    name = "\"\"";
                }
            } else {
                name = getFileName(feed);
            }
        } else {
            BoardUserGroup actorUser = feed.getActor2();
            if (actorUser != null && (actorUser.isTeam() || actorUser.isUserGroup())) {
                name = actorUser.getTeamName();
            } else {
                name = getFileName(feed);
            }
        }
        // An empty name becomes the lowercased Member string. The quoted 610 forms are at least
        // two characters long (a missing to-do gives "\"\""), so this fallback never applies to
        // them.
        return TextUtils.isEmpty(name) ? ApplicationDelegate.getContext().getString(R.string.Member).toLowerCase() : name;
    }

    /**
     * Collects assignees from the activity transaction's visible steps and picks a describe method
     * by how many there are. Steps of type 200 are skipped, and steps without an assignee add no
     * name. Example: steps with orders 1, 1 and assignees A, B lead to describeAssignedToTwo(A);
     * orders 1, 2 lead to describeSingleAssignment(A). A null activity transaction gives "", and
     * so does an empty list when no order change was seen. getAssignedActionFeedMsg and
     * getStepStatusText delegate here.
     */
    public static String describeAssignments(Feed2 feed, int actionFeedType) {
        Transaction transaction = feed.getActivityTransaction();
        String text = "";
        if (transaction != null) {
            // The type and title come from getTransaction(), while the steps come from
            // getActivityTransaction().
            Transaction activeTransaction = feed.getTransaction();
            List<Transaction.Step> visibleSteps = transaction.getVisibleSteps();
            List<User> assignees = new ArrayList<>();
            boolean hasParallelAssignees = false;
            int order = -1;
            boolean myself = false;

            for (Transaction.Step step : visibleSteps) {
                if (step.getType() == 200) {
                    continue;
                }

                // The flag is set as soon as a non-skipped step's order number differs from the
                // previous one. order starts at -1, so the first step never sets it, and order
                // also advances on steps that have no assignee.
                if (order != -1 && order != step.getOrderNumber()) {
                    hasParallelAssignees = true;
                }
                order = step.getOrderNumber();

                User assignee = step.getAssignee();
                if (assignee != null) {
                    assignees.add(assignee);
                    if (assignee.isMyself2()) {
                        myself = true;
                    }
                }
            }

            // Once the flag is set, only the first assignee is described, whatever the list size.
            if (hasParallelAssignees) {
                text = describeSingleAssignment(feed, activeTransaction, assignees.get(0), actionFeedType);
            } else if (assignees.size() == 1) {
                text = describeSingleAssignment(feed, activeTransaction, assignees.get(0), actionFeedType);
            } else if (assignees.size() == 2) {
                text = describeAssignedToTwo(feed, activeTransaction, myself, assignees.get(0), actionFeedType);
            } else if (!assignees.isEmpty()) {
                text = describeAssignedToMany(feed, activeTransaction, myself, assignees, actionFeedType);
            }
        }
        return text;
    }

    /**
     * Returns the comment feed a comment activity refers to: the board comment for 102, the page
     * comment for 260 and the to-do comment for 605. Other types give null. getBaseFeed delegates
     * here, and buildActivityText uses it for 260 and 605.
     */
    public static Feed getTargetFolder(Feed2 feed) {
        int feedType = feed.getFeedType();
        Feed targetFolder = null;
        switch (feedType) {
            case 102:
                targetFolder = feed.getBoardComment();
                break;
            case 260:
                targetFolder = feed.getPageComment();
                break;
            case 605:
                targetFolder = feed.getTodoComment();
                break;
        }
        return targetFolder;
    }

    /**
     * Names the feed's subject user: a team by its team name, anyone else by their board name.
     * Without a subject user it uses the actor's name, and an empty result becomes the lowercased
     * Member string. buildActivityText uses it for the member-type 100 message.
     */
    public static String getCreatorName(Feed2 feed) {
        if (feed == null) {
            return "";
        }
        String creator;
        BoardUserGroup subjectUser = feed.getSubjectUser();
        if (subjectUser != null) {
            if (subjectUser.isTeam()) {
                creator = subjectUser.getTeamName();
            } else {
                creator = UserNames.getNameInBoard(subjectUser, feed.getBoard());
            }
        } else {
            creator = getFileName(feed);
        }

        if (creator == null || TextUtils.isEmpty(creator)) {
            creator = ApplicationDelegate.getContext().getString(R.string.Member).toLowerCase();
        }
        return creator;
    }

    /**
     * Returns the target members' names in list order. A member for which isTeam() is true is
     * named by its team name; any other goes through UserNames.getMemberNameInBoard. Null entries
     * and empty names are dropped, so the list can be shorter than the member list; a null feed or
     * member list gives an empty list.
     */
    public static List<String> getMemberNames(Feed2 feed) {
        if (feed == null) return new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<BoardUserGroup> users = feed.getTargetMembers();
        if (users != null) {
            for (BoardUserGroup user : users) {
                if (user == null) continue;
                String name;
                if (user.isTeam()) {
                    name = user.getTeamName();
                } else {
                    name = UserNames.getMemberNameInBoard(user, feed.getBoard());
                }

                if (!TextUtils.isEmpty(name)) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    /**
     * Works like getMemberNames, but the current user becomes "you", teams and user groups both
     * use their team name, and other users are named by UserNames.getNameInBoard. The member-added
     * and invite messages join the result with ", ".
     */
    public static List<String> getAddedUserNames(Feed2 feed) {
        if (feed == null) return new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<BoardUserGroup> users = feed.getTargetMembers();
        if (users != null) {
            for (BoardUserGroup user : users) {
                if (user == null) continue;
                String name;
                if (!user.isTeam() && !user.isUserGroup()) {
                    if (user.isMyself2()) {
                        name = ApplicationDelegate.getContext().getString(R.string.you);
                    } else {
                        name = UserNames.getNameInBoard(user, feed.getBoard());
                    }
                } else {
                    name = user.getTeamName();
                }

                if (!TextUtils.isEmpty(name)) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    /**
     * Maps a 200 feed to a permission level from its resource's expiration, status and
     * permissions; all other types give 0. By path: no resource and no first page gives 1, and a
     * first page without a resource gives 0. An expiration neither active nor pending gives 4 with
     * zero permissions, else 5. A pending expiration gives 6 for status 40, 5 for status 20 or 30
     * with every page viewed, otherwise 4. An active one gives 2 with no first page and a non-zero
     * page count (6 for status 40), else 1.
     */
    public static int getPermissionLevel(Feed2 feed) {
        int permissionLevel = 0;
        if (feed == null) {
            return 0;
        }

        if (feed.getFeedType() == 200) {
            if (feed.getResource() != null || feed.getFirstPage() != null) {
                if (feed.getResource() == null) {
                    return permissionLevel;
                }
                Resource resource = feed.getResource();
                int sourceStatus = resource.getStatus();
                if (!DateChecks.isActive(DateChecks.parse(resource.getExpiration()))) {
                    if (!DateChecks.isPending(resource.getExpiration())) {
                        if (resource.getPermissions() == 0L) {
                            return 4;
                        }
                        return 5;
                    }
                    if (40 != sourceStatus) {
                        if (30 != sourceStatus && 20 != sourceStatus) {
                            return 4;
                        }
                        int pageCount = feed.getPageCount();
                        // Pages count as all viewed only when pageCount is positive and equals the
                        // size of the viewed-page list. Example: 3 pages with 3 viewed give 5, 3
                        // pages with 2 viewed give 4, and 0 pages give 4.
                        if (pageCount <= 0 || pageCount != feed.getViewedPages().size()) {
                            return 4;
                        }
                        return 5;
                    }
                    permissionLevel = 6;
                    return permissionLevel;
                }
                if (feed.getFirstPage() == null && feed.getPageCount() != 0) {
                    if (feed.getFirstPage() == null && 40 != sourceStatus) {
                        return 2;
                    }
                    permissionLevel = 6;
                    return permissionLevel;
                }
            }
            permissionLevel = 1;
        }
        return permissionLevel;
    }

    /**
     * A link page (type 60) defers to getItemTitle, which can still give "" for feed types other
     * than 200 and 260. Otherwise the file is taken from the feed, then its resource, then the
     * first page, and no file gives "". A nameless file on a type 0 page gives the Whiteboard
     * string; any other nameless file gives "". getDisplayTitle delegates here.
     */
    public static String getItemName(Feed2 feed) {
        if (feed != null) {
            BinderPage page = feed.getFirstPage();
            if (page != null && page.getPageType() == 60) {
                return getItemTitle(feed);
            }

            File2 file = feed.getFile();
            Resource resource = feed.getResource();
            if (file == null && resource != null) {
                file = resource.getFile();
            }
            if (file == null && page != null) {
                file = page.getFile();
            }
            if (file == null) {
                return "";
            }
            String itemName = file.getName();
            if (!TextUtils.isEmpty(itemName)) {
                return itemName;
            }

            BinderPage firstPage = feed.getFirstPage();
            if (firstPage != null && firstPage.getPageType() == 0) {
                return ApplicationDelegate.getContext().getString(R.string.Whiteboard);
            }
        }
        return "";
    }

    /**
     * Returns the first target member's team name or display name; no members, or a null feed,
     * give "". The remove, cancel-invitation, approval-removal and role-change messages use it.
     */
    public static String getFirstMemberName(Feed2 feed) {
        String name = "";
        if (feed == null) {
            return "";
        }
        List<BoardUserGroup> members = feed.getTargetMembers();
        if (members != null && !members.isEmpty()) {
            BoardUserGroup member = members.get(0);
            name = member.isTeam() ? member.getTeamName() : UserNames.getDisplayName(member);
        }
        return name;
    }

    /**
     * Builds the one-line text for a feed by switching on its feed type. actorName and subject are
     * worked out once before the switch; each case formats a string resource into activityText,
     * and a few return directly. Types 0, 1000, 1010 and 271 give "", while types without a case
     * give the update-app string. isConversation only changes how a support actor is named, and
     * formatMarkdown only affects 102 comments. The board must be non-null because its user board
     * is read first.
     */
    public static String buildActivityText(Feed2 feed, boolean isConversation, boolean formatMarkdown) {
        Context context = ApplicationDelegate.getContext();
        UserBinder userBinder = feed.getBoard().getUserBoard();
        int feedType = feed.getFeedType();
        String activityText = "";

        if (feedType == 0) {
            return "";
        }

        BoardUserGroup actor = feed.getActor2();
        // actorName never becomes "You". Templates written in the third person use it, while subject
        // switches to "You" for the current user's own feeds.
        String actorName;
        // In conversations a support member is named by the org's name when it is org support,
        // otherwise by its support name. Every other actor uses the board name from getFileName.
        if (isConversation && actor.isSupportMember()) {
            if (actor.isOrgSupport()) {
                actorName = MepCoreManager.getInstance().getOrgManager().getOrg().getName();
            } else {
                actorName = actor.getSupportName();
            }
        } else {
            actorName = getFileName(feed);
        }
        // "You" when the feed was created by the current user
        String subject;
        if (feed.isFromMe()) {
            subject = ApplicationDelegate.getString2(R.string.You);
        } else {
            subject = actorName;
        }

        switch (feedType) {
            case 107: {
                // A due date of 0 or less means the workspace due date was removed. A positive
                // previous date means it was changed, and no previous date means it was added.
                // Example: previous 0 and a positive new date give the "added" form, with the date
                // formatted by DateFormatUtils.
                long previousDueDate = feed.getPreviousDueDate();
                long dueDate = feed.getDueDate();
                if (dueDate <= 0L) {
                    activityText = ApplicationDelegate.getFormattedString(R.string.user_removed_workspace_due_date, actorName);
                } else if (previousDueDate > 0L) {
                    activityText = ApplicationDelegate.getFormattedString(R.string.user_changed_workspace_due_date_to_date, actorName,
                            DateFormatUtils.formatDate(dueDate, false));
                } else {
                    activityText = ApplicationDelegate.getFormattedString(R.string.user_added_workspace_due_date_to_date, actorName,
                            DateFormatUtils.formatDate(dueDate, false));
                }
                break;
            }

            case 108: {
                // A due date that falls today gets the fixed "due today" text; any other date is
                // formatted into the "due on" text.
                long dueDate = feed.getDueDate();
                if (DateFormatUtils.isToday(dueDate)) {
                    activityText = ApplicationDelegate.getString2(R.string.Workspace_due_today);
                } else {
                    activityText = ApplicationDelegate.getFormattedString(R.string.Workspace_due_on_date,
                            DateFormatUtils.formatDate(dueDate, false));
                }
                break;
            }

            case 200:
            case 201: {
                feed.getDestinationName();
                // The first page's type picks the verb. Unlisted page types and a missing page
                // both give the generic added-a-file text.
                BinderPage page = feed.getFirstPage();
                if (page != null) {
                    int pageType = page.getPageType();
                    if (pageType == 0) {
                        activityText = context.getString(R.string.added_a_whiteboard, actorName);
                    } else if (pageType == 10) {
                        activityText = context.getString(R.string.added_a_photo, actorName);
                    } else if (pageType == 20) {
                        activityText = context.getString(R.string.added_a_note, actorName);
                    } else if (pageType == 30) {
                        activityText = context.getString(R.string.added_a_video, actorName);
                    } else if (pageType == 40) {
                        activityText = context.getString(R.string.added_an_audio, actorName);
                    } else if (pageType == 60) {
                        activityText = context.getString(R.string.added_a_link, actorName);
                    } else if (pageType == 70) {
                        activityText = context.getString(R.string.recorded_a_video_clip, actorName);
                    } else if (pageType == 90) {
                        activityText = context.getString(R.string.shared_you_a_location, actorName);
                    } else {
                        activityText = context.getString(R.string.added_a_file, actorName);
                    }
                } else {
                    activityText = context.getString(R.string.added_a_file, actorName);
                }
                break;
            }

            case 1121:
            case 1122: {
                // A missing requester gives the update-app text. The contact shown is the email,
                // or the phone number when the email is empty.
                BoardUserGroup user = feed.getRequester();
                if (user == null) {
                    activityText = context.getString(R.string.Update_app_to_view_this_message);
                    break;
                }

                String userName = UserNames.getFullName(user);
                String email = user.getEmail();
                if (TextUtils.isEmpty(email)) {
                    email = user.getPhoneNumber();
                }

                // Status 30 is a decline by the actor and includes the contact only when one
                // exists. Status 10 is the pending request and names only the requester. Any other
                // status gives the update-app text.
                int status = feed.getRequestStatus();
                if (status == 30) {
                    if (TextUtils.isEmpty(email)) {
                        activityText = ApplicationDelegate.getFormattedString(R.string.User_declined_the_request_from_User_to_join_this_workspace, actorName, userName);
                    } else {
                        activityText = ApplicationDelegate.getFormattedString(R.string.User_declined_the_request_from_User_email_to_join_this_workspace, actorName, userName, email);
                    }
                } else if (status == 10) {
                    activityText = context.getString(R.string.User_requested_to_join_the_workspace, userName);
                } else {
                    activityText = context.getString(R.string.Update_app_to_view_this_message);
                }
                break;
            }

            case 100:
                activityText = context.getString(R.string.user_started_this_conversation, actorName);
                break;

            case 101:
                activityText = ApplicationDelegate.getFormattedString(R.string.x_renamed_this_binder_to, actorName, feed.getBinderName());
                break;

            case 102: {
                // With no comment feed the text stays "". A comment with media, or with a positive
                // media duration, gets the BAM text; plain text goes into the xxx_said template.
                Feed feedComment = feed.getBoardComment();
                if (feedComment != null) {
                    if (!feedComment.hasMedia() && feedComment.getMediaDuration() <= 0L) {
                        String text = feedComment.getText();
                        // Markdown is rendered only when formatMarkdown is set, the comment's
                        // actor is a support user or its rich text format is 30, and the text is
                        // non-empty. Markwon parses the text and toString() keeps only the
                        // rendered characters, so the markup symbols are dropped; otherwise the
                        // raw text is used. When formatMarkdown is true, the comment's actor must
                        // be non-null.
                        String shown = formatMarkdown
                                && (feedComment.getActor().isSupportUser() || feedComment.getRichTextFormat() == 30)
                                && !TextUtils.isEmpty(text)
                                ? Markwon.create(context).toMarkdown(text).toString() : text;
                        activityText = context.getString(R.string.xxx_said, actorName, shown);
                        break;
                    }
                    activityText = context.getString(R.string.BAM, actorName);
                }
                break;
            }

            case 104:
                activityText = ApplicationDelegate.getFormattedString(R.string.deleted_a_message_, actorName);
                break;

            case 230:
                activityText = ApplicationDelegate.getFormattedString(R.string.Msg_Annotate_File, actorName);
                break;

            case 240:
                activityText = context.getString(R.string.updated_a_Note, actorName);
                break;

            case 250: {
                // More than one file gives the count form; a count of 0 or 1 gives the single-file
                // text.
                int fileCount = feed.getFileCount();
                if (fileCount > 1) {
                    activityText = context.getString(R.string.deleted_n_files, actorName, fileCount);
                    break;
                }
                activityText = context.getString(R.string.deleted_a_file, actorName);
                break;
            }

            case 260:
            case 605: {
                // getTargetFolder supplies the page comment (260) or to-do comment (605), and none
                // leaves "". A deleted comment shows the deleted-message text, a plain one its
                // text, and one with media the voice-message label.
                Feed feedComment = getTargetFolder(feed);
                if (feedComment != null) {
                    if (feedComment.isDeleted()) {
                        activityText = ApplicationDelegate.getFormattedString(R.string.deleted_a_message_, actorName);
                    } else if (!feedComment.hasMedia() && feedComment.getMediaDuration() <= 0L) {
                        String text = feedComment.getText();
                        activityText = ApplicationDelegate.getFormattedString(R.string.commented, actorName, text);
                    } else {
                        activityText = ApplicationDelegate.getFormattedString(R.string.commented, actorName,
                                ApplicationDelegate.getString2(R.string.feed_board_comment_voice_message));
                    }
                }
                break;
            }

            case 300:
                activityText = ApplicationDelegate.getFormattedString(R.string.x_sent_an_email, actorName);
                break;

            case 600:
                // A to-do with an assignee describes the assignment. Without one, the feed reports
                // the to-do being added and names subject, which is "You" for the current user's
                // own feeds.
                if (feed.getTodo().getAssignee() != null) {
                    BoardUserGroup member = feed.getTodo().getAssignee();
                    if (member != null) {
                        if (member.isPlaceholder()) {
                            // Placeholder names are resolved with feed type 202, so the user
                            // board's workflow is used. An empty result leaves activityText as "".
                            String placeholderName = getPlaceholderName(feed, member.getUserId(), 202);
                            if (!TextUtils.isEmpty(placeholderName)) {
                                activityText = ApplicationDelegate.getFormattedString(R.string.Todo_assigned_to_user, placeholderName);
                            }
                        } else if (member.isMyself2()) {
                            activityText = ApplicationDelegate.getString2(R.string.Todo_assigned_to_you);
                        } else {
                            activityText = ApplicationDelegate.getFormattedString(R.string.Todo_assigned_to_user, UserNames.getDisplayName(member));
                        }
                    }
                    break;
                }
                // Reached only when the to-do has no assignee.
                activityText = ApplicationDelegate.getFormattedString(R.string.user_added_a_to_do_title, subject, feed.getTodo().getName());
                break;

            case 602:
                activityText = ApplicationDelegate.getFormattedString(R.string.updated_a_to_do, actorName);
                break;

            case 603:
                activityText = ApplicationDelegate.getFormattedString(R.string.x_deleted_a_To_Do, subject);
                break;

            case 604: {
                // A missing subject user means the to-do's assignee was removed; otherwise the
                // current user gets the "assigned to you" text with the to-do name.
                TodoEntity todo2 = feed.getTodo();
                BoardUserGroup assignee = feed.getSubjectUser();

                if (assignee == null) {
                    activityText = ApplicationDelegate.getFormattedString(R.string.removed_the_assignee_from_a_todo, subject);
                    break;
                }

                String todoName = todo2.getName();
                if (assignee.isMyself2()) {
                    activityText = ApplicationDelegate.getFormattedString(R.string.Todo_assigned_to_you_title, todoName);
                    break;
                }
                // A placeholder is resolved with type 202, so the user board's workflow is read;
                // other assignees use their display name.
                String name = assignee.isPlaceholder()
                        ? getPlaceholderName(feed, assignee.getUserId(), 202)
                        : UserNames.getDisplayName(assignee);
                activityText = ApplicationDelegate.getFormattedString(R.string.Todo_assigned_to_user_title,
                        name, todoName);
                break;
            }

            case 606:
            case 1206:
            case 1231: {
                // Handles attachments on a to-do (606), an e-sign (1206) or a workflow file
                // (1231). Each type reads its own reference, and that reference's first title
                // names the attachment; a missing reference leaves the name null.
                BinderReference reference;
                if (feed.getFeedType() == 606) {
                    reference = feed.getTodoReference();
                } else if (feed.getFeedType() == 1206) {
                    reference = feed.getSignatureReference();
                } else if (feed.getFeedType() == 1231) {
                    reference = feed.getWorkflowFileReference();
                } else {
                    reference = null;
                }

                String pinName;
                if (reference != null) {
                    pinName = BinderItemChecks.getFirstTitle(reference);
                } else {
                    pinName = null;
                }

                // Any of the four removal flags selects the removed-attachment form. Otherwise all
                // three types use the same added-attachment resource, naming subject.
                if (!feed.isAttachmentRemoved() && !feed.isPinRemoved() && !feed.isReferenceDeleted() && !feed.isWorkflowFileRemoved()) {
                    if (feed.getFeedType() == 606) {
                        activityText = ApplicationDelegate.getFormattedString(R.string.x_added_an_attachment_title, subject, pinName);
                    } else if (feed.getFeedType() == 1206) {
                        activityText = ApplicationDelegate.getFormattedString(R.string.x_added_an_attachment_title, subject, pinName);
                    } else if (feed.getFeedType() == 1231) {
                        activityText = ApplicationDelegate.getFormattedString(R.string.x_added_an_attachment_title, subject, pinName);
                    } else {
                        activityText = ApplicationDelegate.getFormattedString(R.string.Msg_Add_File, actorName, pinName);
                    }
                } else {
                    activityText = ApplicationDelegate.getFormattedString(R.string.x_removed_an_attachment_file_name, subject, pinName);
                }
                break;
            }

            case 607:
                activityText = ApplicationDelegate.getFormattedString(R.string.set_due_date_to_a_to_do, actorName);
                break;

            case 608:
                activityText = ApplicationDelegate.getFormattedString(R.string.user_completed_a_To_Do_title, subject, feed.getTodo().getName());
                break;

            case 609:
                activityText = ApplicationDelegate.getFormattedString(R.string.user_reopened_a_To_Do_title, subject, feed.getTodo().getName());
                break;

            case 610: {
                // Names the to-do in its due reminder; a missing to-do leaves "".
                Task2 todo = feed.getTodo();
                if (todo != null) {
                    long dueDate = todo.getDueDate();
                    if (DateFormatUtils.isToday(dueDate)) {
                        activityText = ApplicationDelegate.getFormattedString(R.string.To_do_due_today_title, todo.getName());
                    } else {
                        String date = DateFormatUtils.formatDate(dueDate, false);
                        activityText = ApplicationDelegate.getFormattedString(R.string.To_do_due_on_date_title, date, todo.getName());
                    }
                }
                break;
            }

            case 612: {
                // The mark-completed feeds (612 to-do, 1215 e-sign, 1237 transaction) return "" at
                // once when their item is missing, and otherwise share getMarkCompletedText.
                Task2 todo = feed.getTodo();
                if (todo == null) {
                    return "";
                }
                activityText = getMarkCompletedText(subject, todo, feed, context);
                break;
            }

            // These types produce "" rather than the default update-app text.
            case 1000:
            case 1010:
                break;

            case 1100: {
                // Invitees are the target members' names joined with ", ". A missing or empty
                // approver name becomes "" in the approved and rejected forms. Status 10 picks the
                // waiting form, 20 approved and 30 rejected; any other status leaves "".
                String invitees = String.join(", ", getMemberNames(feed));
                BoardUserGroup approver = feed.getApprover();
                String approverName;
                if (approver != null) {
                    approverName = UserNames.getShortName(approver);
                } else {
                    approverName = null;
                }
                if (TextUtils.isEmpty(approverName)) {
                    approverName = "";
                }
                int status = feed.getApprovalStatus();
                if (status == 10) {
                    activityText = ApplicationDelegate.getFormattedString(R.string.FR_invite_waiting_approval, actorName, invitees,
                            BinderUtil.getMeetDisplayName(userBinder));
                } else if (status == 20) {
                    activityText = ApplicationDelegate.getFormattedString(R.string.FR_invite_approved, actorName, invitees,
                            BinderUtil.getMeetDisplayName(userBinder), approverName);
                } else if (status == 30) {
                    activityText = ApplicationDelegate.getFormattedString(R.string.FR_invite_rejected, actorName, invitees,
                            BinderUtil.getMeetDisplayName(userBinder), approverName);
                }
                break;
            }

            case 1110:
                // Names the first target member and the binder's meet display name.
                activityText = ApplicationDelegate.getFormattedString(R.string.FR_Msg_remove_approval, actorName, getFirstMemberName(feed),
                        BinderUtil.getMeetDisplayName(userBinder));
                break;

            case 1204: {
                // No signature file, or a due date of 0, means the due date was removed. A date
                // that falls today becomes the today string, and other dates are formatted. The
                // current user's own feeds use the You_have_set form; others name the actor.
                SignatureFile esign = feed.getSignatureFile();
                long dueDate;
                if (esign != null) {
                    dueDate = esign.getDueDate();
                } else {
                    dueDate = 0L;
                }
                if (dueDate == 0L) {
                    activityText = ApplicationDelegate.getFormattedString(R.string.removed_the_due_date_, subject);
                    break;
                }
                String date;
                if (DateFormatUtils.isToday(dueDate)) {
                    date = ApplicationDelegate.getString2(R.string.today);
                } else {
                    date = DateFormatUtils.formatDate(dueDate, false);
                }
                if (feed.isFromMe()) {
                    activityText = ApplicationDelegate.getFormattedString(R.string.You_have_set_a_due_date, date);
                    break;
                }
                activityText = ApplicationDelegate.getFormattedString(R.string.x_has_set_a_due_date, actorName, date);
                break;
            }

            case 1205: {
                SignatureFile esign = feed.getSignatureFile();
                if (esign != null) {
                    long dueDate = esign.getDueDate();
                    if (DateFormatUtils.isToday(dueDate)) {
                        activityText = ApplicationDelegate.getFormattedString(R.string.E_Sign_due_today_title, esign.getName());
                    } else {
                        String date = DateFormatUtils.formatDate(dueDate, false);
                        activityText = ApplicationDelegate.getFormattedString(R.string.E_Sign_due_on_date_title, date, esign.getName());
                    }
                }
                break;
            }

            case 1208: {
                // The signature file must exist, because getDisplayName2 is read before any check.
                // A sequential e-sign names only its first signer.
                SignatureFile esign = feed.getSignatureFile();
                String displayName = feed.getSignatureFile().getDisplayName2();
                if (esign.isSequential()) {
                    // The first signer task decides the name, so the signer list must be non-empty
                    // here.
                    User displaySigner = esign.getSigners().get(0).getSigner();
                    String signer = displaySigner.isMyself2() ? ApplicationDelegate.getString2(R.string.you) : UserNames.getName(displaySigner);
                    activityText = ApplicationDelegate.getFormattedString(R.string.E_Sign_assigned_to_user_title, signer, displayName);
                    break;
                }
                // Non-sequential: signers are collected without duplicates using List.contains
                // (equals), and hasMyself records whether the current user is any of them.
                List<SigningTask> signers = esign.getSigners();
                List<User> displaySigners = new ArrayList<>();
                boolean hasMyself = false;
                for (SigningTask task : signers) {
                    User signer = task.getSigner();
                    if (!displaySigners.contains(signer)) {
                        displaySigners.add(signer);
                    }
                    if (signer.isMyself2()) {
                        hasMyself = true;
                    }
                }
                if (displaySigners.isEmpty()) {
                    activityText = ApplicationDelegate.getFormattedString(R.string.E_Sign_assigned_to_user_title,
                            ApplicationDelegate.getString2(R.string.Member), displayName);
                    break;
                }
                User displaySigner = displaySigners.get(0);
                String signer;
                // hasMyself makes the shown name "you" even when the current user is not the first
                // signer; a resolved placeholder label then overrides it.
                if (hasMyself) {
                    signer = ApplicationDelegate.getString2(R.string.you);
                } else {
                    signer = UserNames.getName(displaySigner);
                }
                if (displaySigner.isPlaceholder()) {
                    String placeholderName = getPlaceholderName(feed, displaySigner.getUserId(), 202);
                    if (!TextUtils.isEmpty(placeholderName)) {
                        signer = placeholderName;
                    }
                }
                // The count picks the form: 1 gives the single form, 2 "and one other", and more
                // "and N others" with N = size - 1. Example: four distinct signers give N = 3.
                if (displaySigners.size() == 1) {
                    activityText = ApplicationDelegate.getFormattedString(R.string.E_Sign_assigned_to_user_title, signer, displayName);
                    break;
                }
                if (displaySigners.size() == 2) {
                    activityText = ApplicationDelegate.getFormattedString(R.string.E_Sign_assigned_to_assignee_and_one_other_title, signer,
                            displayName);
                    break;
                }
                activityText = ApplicationDelegate.getFormattedString(R.string.E_Sign_assigned_to_assignee_and_number_others_title, signer,
                        displaySigners.size() - 1, displayName);
                break;
            }

            case 1213: {
                // The preparer being the current user selects the "your preparation" form. The
                // type name is the E_Sign string, and the signature file must exist.
                String title = feed.getSignatureFile().getName();
                BoardUserGroup preparer = feed.getSignatureFile().getPreparer();
                String typeName = ApplicationDelegate.getString2(R.string.E_Sign);
                if (preparer != null && preparer.isMyself2()) {
                    activityText = ApplicationDelegate.getFormattedString(R.string.Type_awaits_your_preparation_title, typeName, title);
                    break;
                }
                activityText = ApplicationDelegate.getFormattedString(R.string.Type_awaits_the_preparation_title, typeName, title);
                break;
            }

            case 1215: {
                SignatureFile esign = feed.getSignatureFile();
                if (esign == null) {
                    return "";
                }
                activityText = getMarkCompletedText(subject, esign, feed, context);
                break;
            }

            case 1220:
            case 1232: {
                // Reuses getTransactionText in the title form (202); a missing transaction leaves
                // "".
                Transaction transaction = feed.getTransaction();
                if (transaction != null) {
                    activityText = getTransactionText(MEPClientInternal.getApplication(), transaction.getType(), feed, 202);
                }
                break;
            }

            case 1221: {
                // Five deleted-type codes have their own resources naming subject; any other code
                // asks TransactionTypeProvider for a summary item.
                int deletedType = feed.getDeletedTransactionType();
                if (deletedType == 10) {
                    activityText = ApplicationDelegate.getFormattedString(R.string.Deleted_Transaction_Approval, subject);
                } else if (deletedType == 20) {
                    activityText = ApplicationDelegate.getFormattedString(R.string.Deleted_Transaction_Acknowledgement, subject);
                } else if (deletedType == 50) {
                    activityText = ApplicationDelegate.getFormattedString(R.string.Deleted_Transaction_Form, subject);
                } else if (deletedType == 75) {
                    activityText = ApplicationDelegate.getFormattedString(R.string.Deleted_Transaction_Docu_Sign, subject);
                } else if (deletedType == 77) {
                    activityText = ApplicationDelegate.getFormattedString(R.string.Deleted_Transaction_Launch_Web_App, subject);
                } else {
                    activityText = TransactionTypeProvider.INSTANCE.forCode(deletedType)
                            .buildFeedSummaryItem(MEPClientInternal.getApplication(), feed).getText();
                }
                break;
            }

            case 1222: {
                Transaction transaction = feed.getTransaction();
                if (transaction != null) {
                    String title = transaction.getTitle();
                    // An edited transaction returns straight from here, skipping the break. Types
                    // 10, 20, 50, 75 and 77 name subject in an "edited this" string; other types
                    // use the provider's summary item.
                    if (feed.isEdited()) {
                        int transactionType = transaction.getType();
                        return transactionType == 10 ? ApplicationDelegate.getFormattedString(R.string.user_edited_this_Approval, subject)
                                : transactionType == 20
                                ? ApplicationDelegate.getFormattedString(R.string.user_edited_this_Acknowledgement, subject)
                                : transactionType == 50 ? ApplicationDelegate.getFormattedString(R.string.user_edited_this_Form, subject)
                                : transactionType == 75 ? ApplicationDelegate.getFormattedString(R.string.user_edited_this_Docu_Sign, subject)
                                : transactionType == 77
                                ? ApplicationDelegate.getFormattedString(R.string.user_edited_this_Launch_Web_App, subject)
                                : TransactionTypeProvider.INSTANCE.forCode(transactionType)
                                .buildFeedSummaryItem(MEPClientInternal.getApplication(), feed).getText();
                    }
                    // For type 10 with current steps, a first step of type 200 gives the
                    // awaiting-review text, and any other first step gives the assignment text.
                    // Without steps, status 30 means completed and 40 canceled; other statuses
                    // leave "".
                    if (transaction.getType() == 10) {
                        List<Transaction.Step> steps = feed.getCurrentSteps();
                        if (steps != null && !steps.isEmpty()) {
                            if (steps.get(0).getType() == 200) {
                                // The type 200 step must have an assignee; the "your review" form
                                // is chosen when that assignee is the current user.
                                if (steps.get(0).getAssignee().isMyself2()) {
                                    activityText = ApplicationDelegate.getFormattedString(R.string.Approval_awaiting_your_review_title, title);
                                } else {
                                    activityText = ApplicationDelegate.getFormattedString(R.string.Approval_awaiting_the_review_title, title);
                                }
                            } else {
                                activityText = describeAssignments(feed, 202);
                            }
                        } else if (feed.getTransactionStatus() == 30) {
                            activityText = ApplicationDelegate.getFormattedString(R.string.Approval_completed_title, title);
                        } else if (feed.getTransactionStatus() == 40) {
                            activityText = ApplicationDelegate.getFormattedString(R.string.Approval_canceled_title, title);
                        }
                    } else if (transaction.getType() == 20) {
                        // Types 20 and 50: pending steps describe the assignment, and no steps
                        // means completed.
                        if (feed.getCurrentSteps() != null && !feed.getCurrentSteps().isEmpty()) {
                            activityText = describeAssignments(feed, 202);
                        } else {
                            activityText = ApplicationDelegate.getFormattedString(R.string.Acknowledgement_completed_title, title);
                        }
                    } else if (transaction.getType() == 50) {
                        if (feed.getCurrentSteps() != null && !feed.getCurrentSteps().isEmpty()) {
                            activityText = describeAssignments(feed, 202);
                        } else {
                            activityText = ApplicationDelegate.getFormattedString(R.string.Form_completed_title, title);
                        }
                    } else if (transaction.getType() == 75) {
                        // Type 75 follows type 10 without the review branch. Type 77 only tells
                        // ready-for-review from completed, and the remaining types use the
                        // provider.
                        if (feed.getCurrentSteps() != null && !feed.getCurrentSteps().isEmpty()) {
                            activityText = describeAssignments(feed, 202);
                        } else if (feed.getTransactionStatus() == 30) {
                            activityText = ApplicationDelegate.getFormattedString(R.string.Docu_Sign_completed_title, title);
                        } else if (feed.getTransactionStatus() == 40) {
                            activityText = ApplicationDelegate.getFormattedString(R.string.Docu_Sign_canceled_title, title);
                        }
                    } else if (transaction.getType() == 77) {
                        if (!CollectionUtils.isEmpty(feed.getCurrentSteps())) {
                            activityText = ApplicationDelegate.getFormattedString(R.string.Launch_Web_App_ready_for_review_title, title);
                        } else {
                            activityText = ApplicationDelegate.getFormattedString(R.string.Launch_Web_App_completed_title, title);
                        }
                    } else {
                        activityText = TransactionTypeProvider.INSTANCE.forCode(transaction.getType())
                                .buildFeedSummaryItem(MEPClientInternal.getApplication(), feed).getText();
                    }
                }
                break;
            }

            case 1225:
                // The feed's transaction must exist. A type other than 0 delegates to
                // getTransactionActionText in the title form. Type 0 joins actor, clicked-button
                // text and title with single spaces: actor A, text T and title X give "A T X".
                if (feed.getTransaction().getType() != 0) {
                    activityText = getTransactionActionText(feed, 202);
                    break;
                }
                activityText = String.format("%1$s %2$s %3$s", actorName, getButtonClickedText(feed), feed.getTransaction().getTitle());
                break;

            // With a non-zero transaction type, five type codes pick their own today or dated
            // resource and the others go to the provider. A missing transaction is treated as type
            // 0 and goes straight to the provider with code 0.
            case 1227: {
                Transaction transaction = feed.getTransaction();
                int transactionType;
                if (transaction != null) {
                    transactionType = transaction.getType();
                } else {
                    transactionType = 0;
                }
                if (transactionType != 0) {
                    String title = transaction.getTitle();
                    long dueDate = feed.getStepDueDate();
                    int type = transaction.getType();
                    boolean today = DateFormatUtils.isToday(dueDate);
                    // activityText briefly holds the formatted due date, which is then passed as the date
                    // argument of the "due on" templates.
                    if (!today) {
                        activityText = DateFormatUtils.formatDate(dueDate, false);
                    }
                    if (type == 10) {
                        if (today) {
                            activityText = ApplicationDelegate.getFormattedString(R.string.Approval_due_today_title, title);
                            break;
                        }
                        activityText = ApplicationDelegate.getFormattedString(R.string.Approval_due_on_date_title, activityText, title);
                        break;
                    }
                    if (type == 20) {
                        if (today) {
                            activityText = ApplicationDelegate.getFormattedString(R.string.Acknowledgement_due_today_title, title);
                            break;
                        }
                        activityText = ApplicationDelegate.getFormattedString(R.string.Acknowledgement_due_on_date_title, activityText, title);
                        break;
                    }
                    if (type == 50) {
                        if (today) {
                            activityText = ApplicationDelegate.getFormattedString(R.string.Form_due_today_title, title);
                            break;
                        }
                        activityText = ApplicationDelegate.getFormattedString(R.string.Form_due_on_date_title, activityText, title);
                        break;
                    }
                    if (type == 75) {
                        if (today) {
                            activityText = ApplicationDelegate.getFormattedString(R.string.Docu_Sign_due_today_title, title);
                            break;
                        }
                        activityText = ApplicationDelegate.getFormattedString(R.string.Docu_Sign_due_on_date_title, activityText, title);
                        break;
                    }
                    if (type == 77) {
                        if (today) {
                            activityText = ApplicationDelegate.getFormattedString(R.string.Launch_Web_App_due_today_title, title);
                            break;
                        }
                        activityText = ApplicationDelegate.getFormattedString(R.string.Launch_Web_App_due_on_date_title, activityText, title);
                        break;
                    }
                    activityText = TransactionTypeProvider.INSTANCE.forCode(transactionType)
                            .buildFeedSummaryItem(MEPClientInternal.getApplication(), feed).getText();
                    break;
                }
                activityText = TransactionTypeProvider.INSTANCE.forCode(transactionType)
                        .buildFeedSummaryItem(MEPClientInternal.getApplication(), feed).getText();
                break;
            }

            case 1229:
                // Names subject and the transaction title; the transaction must exist.
                activityText = ApplicationDelegate.getFormattedString(R.string.user_reopened_a_File_Request_title, subject,
                        feed.getTransaction().getTitle());
                break;

            case 1235: {
                // Returns "" without a transaction, and the activity transaction must exist. The
                // preparer comes from the activity transaction, while the title and type come from
                // getTransaction(); type 77 uses the Web_App string as its type name.
                Transaction activityTransaction = feed.getActivityTransaction();
                Transaction transaction = feed.getTransaction();
                if (transaction == null) {
                    return "";
                }
                String title = transaction.getTitle();
                BoardUserGroup preparer = activityTransaction.getPreparer();
                String typeName;
                if (transaction.getType() == 77) {
                    typeName = ApplicationDelegate.getString2(R.string.Web_App);
                } else {
                    typeName = BinderActionUtil.getTransactionTypeName(transaction, false);
                }
                if (preparer != null && preparer.isMyself2()) {
                    activityText = ApplicationDelegate.getFormattedString(R.string.Type_awaits_your_preparation_title, typeName, title);
                    break;
                }
                activityText = ApplicationDelegate.getFormattedString(R.string.Type_awaits_the_preparation_title, typeName, title);
                break;
            }

            case 1237: {
                Transaction transaction = feed.getTransaction();
                if (transaction == null) {
                    return "";
                }
                activityText = getMarkCompletedText(subject, transaction, feed, context);
                break;
            }

            case 1310:
                // The flow lifecycle feeds use fixed strings without names.
                activityText = context.getString(R.string.Flow_initiated);
                break;

            case 1320:
                activityText = context.getString(R.string.Flow_completed);
                break;

            case 1321:
                activityText = context.getString(R.string.Flow_canceled);
                break;

            case 270:
            case 1202: {
                // Shows the new file name when present, otherwise the shorter rename form.
                String fileName = feed.getNewFileName();
                if (!TextUtils.isEmpty(fileName)) {
                    activityText = ApplicationDelegate.getFormattedString(R.string.x_renamed_a_file_, actorName, fileName);
                } else {
                    activityText = ApplicationDelegate.getFormattedString(R.string.x_renamed_a_file, actorName);
                }
                break;
            }

            // Produces "", like 1000 and 1010.
            case 271:
                break;

            case 272: {
                // Shows the destination name when present, otherwise the shorter move form.
                String fileName = feed.getDestinationName();
                if (!TextUtils.isEmpty(fileName)) {
                    activityText = ApplicationDelegate.getFormattedString(R.string.x_moved_a_file_, actorName, fileName);
                } else {
                    activityText = ApplicationDelegate.getFormattedString(R.string.x_moved_a_file, actorName);
                }
                break;
            }

            case 500: {
                // allSystemAdded stays true for a null or empty member list. When every member is
                // system-added and the feed is not invited, the names are joined without an actor,
                // and a single name picks the singular resource.
                List<BoardUserGroup> members = feed.getTargetMembers();
                List<String> names = getAddedUserNames(feed);
                boolean allSystemAdded = true;
                for (BoardUserGroup member : members == null ? new ArrayList<BoardUserGroup>() : members) {
                    if (!member.isSystemAdded()) {
                        allSystemAdded = false;
                        break;
                    }
                }
                if (!feed.isInvited() && allSystemAdded) {
                    String joined = String.join(", ", names);
                    if (names.size() == 1) {
                        activityText = context.getString(R.string.user_was_added_to_the_conversation, joined);
                        break;
                    }
                    activityText = context.getString(R.string.users_were_added_to_the_conversation, joined);
                    break;
                }
                BoardUserGroup actorUser = feed.getActor2();
                BoardUserGroup subjectUser = feed.getSubjectUser();
                // Otherwise, a subject user other than the actor means the actor added someone:
                // member type 100 uses the Msg_Add_Bot text with getCreatorName, and others the
                // member-added text. The same user, or a missing actor or subject, means the actor
                // joined.
                if (actorUser != null && subjectUser != null
                        && !Objects.equals(actorUser.getUserId(), subjectUser.getUserId())) {
                    if (subjectUser.getMemberType() == 100) {
                        activityText = context.getString(R.string.Msg_Add_Bot, actorName, getCreatorName(feed));
                        break;
                    }
                    String memberNames = String.join(", ", getAddedUserNames(feed));
                    activityText = context.getString(R.string.Msg_Added_Binder_Member, actorName, memberNames);
                    break;
                }
                activityText = context.getString(R.string.x_joined, actorName);
                break;
            }

            case 501:
                activityText = ApplicationDelegate.getFormattedString(R.string.x_left, actorName);
                break;

            case 502: {
                // Names the invitees with getAddedUserNames, so the current user reads as "you".
                List<String> inviteeNames = getAddedUserNames(feed);
                activityText = context.getString(R.string.x_invite_binder_member, actorName, String.join(", ", inviteeNames));
                break;
            }

            case 503:
                activityText = ApplicationDelegate.getFormattedString(R.string.x_declined_to_join, actorName);
                break;

            case 504:
                activityText = ApplicationDelegate.getFormattedString(R.string.Msg_cancle_invitation, actorName, getFirstMemberName(feed));
                break;

            case 505:
                activityText = ApplicationDelegate.getFormattedString(R.string.x_remove_binder_member, actorName, getFirstMemberName(feed));
                break;

            case 506: {
                // Viewer is tested first, then editor (the delegate or editor resource); any other
                // role, or a missing subject user, gets the generic role-change text. The named
                // member is the first target member, not the subject user.
                BoardUserGroup subjectUser = feed.getSubjectUser();
                if (subjectUser != null) {
                    if (subjectUser.isViewer()) {
                        activityText = ApplicationDelegate.getFormattedString(R.string.x_changed_role_to_viewer, actorName, getFirstMemberName(feed));
                    } else if (subjectUser.isEditor()) {
                        activityText = ApplicationDelegate.getFormattedString(subjectUser.isDelegate()
                                ? R.string.x_changed_role_to_delegate
                                : R.string.x_changed_role_to_editor, actorName, getFirstMemberName(feed));
                    } else {
                        activityText = ApplicationDelegate.getFormattedString(R.string.x_changed_role, actorName, getFirstMemberName(feed));
                    }
                } else {
                    activityText = ApplicationDelegate.getFormattedString(R.string.x_changed_role, actorName, getFirstMemberName(feed));
                }
                break;
            }

            case 700: {
                // The folder feeds name the folder; 702 and 703 share the deleted-folder text.
                String folderName = feed.getFolderName();
                activityText = ApplicationDelegate.getFormattedString(R.string.x_created_a_folder_, actorName, folderName);
                break;
            }

            case 701: {
                String folderName = feed.getFolderName();
                activityText = ApplicationDelegate.getFormattedString(R.string.x_renamed_a_folder_to, actorName, folderName);
                break;
            }

            case 702:
            case 703: {
                String folderName = feed.getFolderName();
                activityText = ApplicationDelegate.getFormattedString(R.string.x_deleted_a_folder_, actorName, folderName);
                break;
            }

            case 800:
                // The meeting feeds pass the actor and the meeting name; the recording-ready text
                // (804) names only the meeting.
                activityText = ApplicationDelegate.getFormattedString(R.string.Msg_Schedule_to_Invite, actorName, feed.getMeetName());
                break;

            case 801:
                activityText = ApplicationDelegate.getFormattedString(R.string.Msg_Reschedule, actorName, feed.getMeetName());
                break;

            case 802:
                activityText = ApplicationDelegate.getFormattedString(R.string.Msg_Meet_Now_to_Started, actorName, feed.getMeetName());
                break;

            case 803:
                activityText = ApplicationDelegate.getFormattedString(R.string.Msg_Meet_Now_to_Ended, actorName, feed.getMeetName());
                break;

            case 804:
                activityText = ApplicationDelegate.getFormattedString(R.string.Msg_Recording_Ready, feed.getMeetName());
                break;

            case 805:
                activityText = context.getString(R.string.canceled_Meet, actorName, feed.getMeetName());
                break;

            case 806:
                activityText = ApplicationDelegate.getFormattedString(R.string.updated_Meet_name, actorName, feed.getMeetName());
                break;

            case 1200: {
                // Describes a 1200 feed by its signature status, and the signature file must
                // exist. Status 20 describes the assignment much like 1208, but resolves
                // placeholders with type 203, so the board's workflow is read instead of the user
                // board's.
                SignatureFile esign = feed.getSignatureFile();
                String displayName = feed.getSignatureFile().getDisplayName2();
                int status = esign.getStatus();

                if (status == 20) {
                    if (esign.isSequential()) {
                        User displaySigner = esign.getSigners().get(0).getSigner();
                        String signer = displaySigner.isMyself2() ? ApplicationDelegate.getString2(R.string.you)
                                : UserNames.getName(displaySigner);
                        if (displaySigner.isPlaceholder()) {
                            String placeholderName = getPlaceholderName(feed, displaySigner.getUserId(), 203);
                            if (!TextUtils.isEmpty(placeholderName)) {
                                signer = placeholderName;
                            }
                        }
                        activityText = ApplicationDelegate.getFormattedString(R.string.E_Sign_assigned_to_user_title, signer, displayName);
                        break;
                    }
                    List<SigningTask> signers = esign.getSigners();
                    List<User> displaySigners = new ArrayList<>();
                    boolean hasMyself = false;
                    for (SigningTask task : signers) {
                        User signer = task.getSigner();
                        if (!displaySigners.contains(signer)) {
                            displaySigners.add(signer);
                        }
                        if (signer.isMyself2()) {
                            hasMyself = true;
                        }
                    }

                    // The Member string is kept when there are no signers. For a placeholder the
                    // resolved label wins, and an empty lookup falls back to "you" or the first
                    // signer's name.
                    String signer = ApplicationDelegate.getString2(R.string.Member);
                    if (!displaySigners.isEmpty()) {
                        User displaySigner = displaySigners.get(0);
                        String name = hasMyself ? ApplicationDelegate.getString2(R.string.you)
                                : UserNames.getName(displaySigner);
                        if (displaySigner.isPlaceholder()) {
                            signer = getPlaceholderName(feed, displaySigner.getUserId(), 203);
                            if (TextUtils.isEmpty(signer)) {
                                signer = name;
                            }
                        } else {
                            signer = name;
                        }
                    }

                    // Unlike 1208, zero signers also take the single form, with the Member string
                    // as the name.
                    if (displaySigners.size() <= 1) {
                        activityText = ApplicationDelegate.getFormattedString(R.string.E_Sign_assigned_to_user_title, signer, displayName);
                    } else if (displaySigners.size() == 2) {
                        activityText = ApplicationDelegate.getFormattedString(R.string.E_Sign_assigned_to_assignee_and_one_other_title, signer, displayName);
                    } else {
                        activityText = ApplicationDelegate.getFormattedString(R.string.E_Sign_assigned_to_assignee_and_number_others_title, signer, displaySigners.size() - 1, displayName);
                    }
                } else if (status == 30) {
                    // Status 30 names subject as signer for a sign action; otherwise the e-sign is
                    // reported completed. Status 40 reads a non-empty signer list as a decline by
                    // subject and an empty one as canceled. Status 0 gives text only when the
                    // feed's signature status is signed, and any other status leaves "".
                    if (feed.isSignAction()) {
                        activityText = ApplicationDelegate.getFormattedString(R.string.user_signed_an_esign_title, subject,
                                displayName);
                    } else {
                        activityText = ApplicationDelegate.getFormattedString(R.string.E_Sign_completed_title, displayName);
                    }
                } else if (status == 40) {
                    if (esign.getSigners() != null && !esign.getSigners().isEmpty()) {
                        activityText = ApplicationDelegate.getFormattedString(R.string.x_decline_an_esign_title, subject,
                                displayName);
                    } else {
                        activityText = ApplicationDelegate.getFormattedString(R.string.E_Sign_canceled_title, displayName);
                    }
                } else if (status == 0) {
                    if (feed.getSignatureStatus().isSigned()) {
                        activityText = ApplicationDelegate.getFormattedString(R.string.user_signed_an_esign_title, subject,
                                displayName);
                    }
                }
                break;
            }

            case 1201:
                activityText = ApplicationDelegate.getFormattedString(R.string.x_deleted_an_E_Sign, subject);
                break;

            default:
                // Any feed type without a case asks the user to update the app.
                activityText = context.getString(R.string.Update_app_to_view_this_message);
                break;
        }
        return activityText;
    }

    /**
     * Matches the first action log's action id against the actions of the first step. A matching
     * action's own feedMsg wins; otherwise the default template takes the actor's short name and
     * the button text, with null text becoming "". A missing list or no match gives "".
     * getActionText delegates here.
     */
    public static String getButtonClickedText(Feed2 feed) {
        String feedMsg = "";
        if (feed == null) {
            return feedMsg;
        }
        List<Transaction.Step> steps = feed.getSteps();
        if (CollectionUtils.isEmpty(steps)) {
            return feedMsg;
        }
        List<Transaction.ActionLog> actionLogs = feed.getActionLogs();
        if (CollectionUtils.isEmpty(actionLogs)) {
            return feedMsg;
        }
        List<Transaction.StepAction> actions = steps.get(0).getActions();
        if (CollectionUtils.isEmpty(actions)) {
            return feedMsg;
        }
        Transaction.ActionLog actionLog = actionLogs.get(0);
        for (Transaction.StepAction action : actions) {
            if (action.id != null && action.id.equals(actionLog.getActionId())) {
                if (!TextUtils.isEmpty(action.feedMsg)) {
                    feedMsg = action.feedMsg;
                } else {
                    String text = (action.text == null ? "" : action.text);
                    String sub = UserNames.getShortName(feed.getActor2());
                    feedMsg = ApplicationDelegate.getContext().getString(R.string.Default_Transaction_Button_Clicked, sub, text);
                }
                break;
            }
        }
        return feedMsg;
    }

    /**
     * Builds the text for a binder's last feed with markdown rendering on and the board's
     * conversation flag; the board and its last feed must exist. getLastActivityText strips the
     * title marker from the result.
     */
    public static String buildLastFeedText(UserBinder userBoard) {
        Board board = userBoard.getBoard();
        Feed2 feed = board.getLastFeed();
        return buildActivityText(feed, board.isConversation(), true);
    }

    /**
     * Builds the mark-completed sentence, testing for an e-sign, a transaction and a to-do in that
     * order. An e-sign uses the singular resource with the E_Sign label. Transactions of type 10
     * or 20 use the singular form and others the plural, with getActionTypeLabel naming the type.
     * A Task2 uses the plural form with its name, and any other item, or null, gives "".
     */
    public static String getMarkCompletedText(String subject, EntityBase workflowItem, Feed2 feed, Context context) {
        if (workflowItem == null) {
            return "";
        }
        if (workflowItem instanceof SignatureFile) {
            SignatureFile esign = (SignatureFile) workflowItem;
            return context.getString(R.string.x_marked_an_actions_as_completed_x, subject, context.getString(R.string.E_Sign), esign.getName());
        }

        if (workflowItem instanceof Transaction) {
            Transaction transaction = (Transaction) workflowItem;
            if (transaction.getType() == 20
                    || transaction.getType() == 10) {
                return context.getString(R.string.x_marked_an_actions_as_completed_x, subject, getActionTypeLabel(feed), transaction.getTitle());
            } else {
                return context.getString(R.string.x_marked_actions_as_completed_x, subject, getActionTypeLabel(feed), transaction.getTitle());
            }
        }

        if (workflowItem instanceof Task2) {
            TodoEntity todo = (Task2) workflowItem;
            return context.getString(R.string.x_marked_actions_as_completed_x, subject, getActionTypeLabel(feed), todo.getName());
        }
        return "";
    }

    /**
     * Describes a transaction assigned to one person. "you" comes from the assignee itself rather
     * than a caller's flag, and a resolved placeholder label overrides it. Type 78 with a subType
     * other than "Jumio" (any case) takes its title resource and type name from the provider;
     * every other transaction uses the fixed chains below. A zero resource or an unsupported
     * feedType gives "".
     */
    public static String describeSingleAssignment(Feed2 feed,
                                                  Transaction transaction,
                                                  User assignee, int feedType) {
        String member;
        if (assignee.isMyself2()) {
            member = ApplicationDelegate.getString2(R.string.you);
        } else {
            member = UserNames.getName(assignee);
        }

        if (assignee.isPlaceholder()) {
            String name = getPlaceholderName(feed, assignee.getUserId(), feedType);
            if (!TextUtils.isEmpty(name)) {
                member = name;
            }
        }

        int transactionType = transaction.getType();
        String subType = transaction.getSubType();

        String tranTitle = transaction.getTitle();
        String tranTitleA = "~!@#@!~" + tranTitle;

        if (transactionType == 78 && !"Jumio".equalsIgnoreCase(subType)) {
            TransactionTypeProvider provider = TransactionTypeProvider.INSTANCE;
            // The title resource comes from a type info created for subType and feedType; the type
            // name then comes from a second type info that is given the transaction through
            // withTxn.
            final int resId = provider
                    .forCode(transactionType)
                    .createTypeInfo(MEPClientInternal.getApplication(), subType, feedType)
                    .getTitleRes();
            if (resId != 0) {
                String botName = provider
                        .forCode(transactionType)
                        .createTypeInfo(MEPClientInternal.getApplication(), subType, feedType)
                        .withTxn(transaction)
                        .getTypeName();

                // For type 78 the title and short forms put the type name before member. The
                // action form (203) uses the generic resource and only needs resId to be non-zero.
                if (feedType == 202) {
                    return ApplicationDelegate.getFormattedString(resId, botName, member, tranTitle);
                }

                if (feedType == 203) {
                    return ApplicationDelegate.getFormattedString(R.string.action_assigned_to_user,
                            tranTitleA, member);
                }

                if (feedType == 204) {
                    return ApplicationDelegate.getFormattedString(resId, botName, member);
                }
            }

        } else {
            // Title form: six codes map to fixed resources. Any other code, including 78 with a
            // "Jumio" subType, asks the provider for its title resource, which may be 0.
            if (feedType == 202) {
                int resId;
                if (transactionType == 10) {
                    resId = R.string.Approval_assigned_to_user_title;
                } else if (transactionType == 20) {
                    resId = R.string.Acknowledgement_assigned_to_user_title;
                } else if (transactionType == 75) {
                    resId = R.string.Docu_Sign_assigned_to_title;
                } else if (transactionType == 40) {
                    resId = R.string.Meeting_Request_assigned_to_user_title;
                } else if (transactionType == 50) {
                    resId = R.string.Form_assigned_to_user_title;
                } else if (transactionType == 77) {
                    resId = R.string.Launch_Web_App_assigned_to_user_title;
                } else {
                    resId = TransactionTypeProvider.INSTANCE
                            .forCode(transactionType)
                            .createTypeInfo(MEPClientInternal.getApplication(), subType, feedType)
                            .getTitleRes();
                }
                if (resId != 0) {
                    return ApplicationDelegate.getFormattedString(resId, member, tranTitle);
                }
            }

            // The action form is generic: the marked title, then member.
            if (feedType == 203) {
                return ApplicationDelegate.getFormattedString(R.string.action_assigned_to_user,
                        tranTitleA, member);
            }

            // The short form uses the same mapping, with resources that take only member.
            if (feedType == 204) {
                int resId;
                if (transactionType == 10) {
                    resId = R.string.Approval_assigned_to_user_;
                } else if (transactionType == 20) {
                    resId = R.string.Acknowledgement_assigned_to_user_;
                } else if (transactionType == 75) {
                    resId = R.string.Docu_Sign_assigned_to_;
                } else if (transactionType == 40) {
                    resId = R.string.Meeting_Request_assigned_to_user_;
                } else if (transactionType == 50) {
                    resId = R.string.Form_assigned_to_user_;
                } else if (transactionType == 77) {
                    resId = R.string.Launch_Web_App_assigned_to_user_;
                } else {
                    resId = TransactionTypeProvider.INSTANCE
                            .forCode(transactionType)
                            .createTypeInfo(MEPClientInternal.getApplication(), subType, feedType)
                            .getTitleRes();
                }
                if (resId != 0) {
                    return ApplicationDelegate.getFormattedString(resId, member);
                }
            }
        }
        return "";
    }

    /**
     * An actor found neither among the board's members nor its team members (by equals) is shown
     * as Admin. Otherwise the current user's own feed gives "You" and other feeds the actor name
     * from UserNames, with null becoming "". getOwnerDisplayName and getFriendlyName delegate
     * here.
     */
    public static String getActorLabel(Context context, Feed2 feed) {
        Board board = feed.getBoard();
        List<BoardUserGroup> members = board.getMembers();
        members.addAll(board.getTeamMembers());
        String result;
        if (!members.contains(feed.getActor2())) {
            result = context.getString(R.string.Admin);
        } else if (feed.isFromMe()) {
            result = context.getString(R.string.You);
        } else {
            result = UserNames.getActorName(feed);
        }
        return result == null ? "" : result;
    }

    /**
     * A placeholder is resolved by WorkflowUtil against the board's workflow, the current user
     * becomes "you", and others use UserNames.getSubjectName. No subject user gives "".
     * getAssigneeName delegates here.
     */
    public static String getSubjectUserName(Context context, Feed2 feed) {
        String subject = "";
        BoardUserGroup userGroup = feed.getSubjectUser();
        if (userGroup != null) {
            if (userGroup.isPlaceholder()) {
                subject = WorkflowUtil.getAssigneeName(ApplicationDelegate.getContext(),
                        feed.getBoard().getWorkflow(), userGroup.getUserId());
            } else if (userGroup.isMyself2()) {
                subject = ApplicationDelegate.getString2(R.string.you);
            } else {
                subject = UserNames.getSubjectName(feed);
            }
        }
        return subject;
    }

    /**
     * A null feed gives 0. A page target whose feed has no first page, or a target of any other
     * class, also gives 0.
     */
    public static int getCommentCount(Feed2 feed) {
        int count = 0;
        if (feed == null) {
            return 0;
        }
        EntityBase feedObject = feed.getBaseObject();
        Task2 todo = feed.getTodo();
        if (feedObject != null) {
            // Page targets read the first page's count, to-do targets their own count, and the
            // feed's to-do is used only without a target.
            if (feedObject instanceof BinderPage) {
                BinderPage page = feed.getFirstPage();
                if (page != null) {
                    count = page.getCommentCount();
                }
            } else if (feedObject instanceof Task2) {
                count = ((Task2) feedObject).getCommentCount();
            }
        } else if (todo != null) {
            count = todo.getCommentCount();
        }
        return count;
    }

    /**
     * Describes what a transaction action did, in the form given by type (202, 203 or 204), and
     * the feed's transaction must exist. Six type codes go to describeStepAction, and code 80 to
     * the provider's action item with a null action. Every other type needs steps, action logs and
     * actions on the first step, else it gives "".
     */
    public static String getTransactionActionText(Feed2 feed, int type) {
        if (feed == null) {
            return "";
        }
        Transaction transaction = feed.getTransaction();
        int transactionType = transaction.getType();

        if (transactionType == 10
                || transactionType == 20
                || transactionType == 50
                || transactionType == 70
                || transactionType == 30
                || transactionType == 79) {
            return describeStepAction(feed, type);
        } else if (transactionType == 80) {
            return TransactionTypeProvider.INSTANCE.forCode(transactionType)
                    .buildActionItem(MEPClientInternal.getApplication(), feed, null, type).getText();
        }

        List<Transaction.Step> steps = feed.getSteps();
        if (CollectionUtils.isEmpty(steps)) {
            return "";
        }

        List<Transaction.ActionLog> actionLogs = feed.getActionLogs();
        if (CollectionUtils.isEmpty(actionLogs)) {
            return "";
        }
        Transaction.Step step = steps.get(0);

        List<Transaction.StepAction> actions = step.getActions();
        if (CollectionUtils.isEmpty(actions)) {
            return "";
        }

        // actor is the board name, or "You" for the current user's own feeds; tranPTitle is the
        // marked title used by the 203 forms.
        String actor = getFileName(feed);
        if (feed.isFromMe()) {
            actor = ApplicationDelegate.getString2(R.string.You);
        }
        String tranTitle = transaction.getTitle();
        String tranPTitle = "~!@#@!~" + tranTitle;

        // Only the first action log is matched; actions whose id is null or differs are skipped.
        Transaction.ActionLog actionLog = actionLogs.get(0);
        for (Transaction.StepAction action : actions) {
            if (action.id == null || !action.id.equals(actionLog.getActionId())) {
                continue;
            }
            if (transactionType == 75) {
                // For type 75 the outcome comes from the first visible step of the activity
                // transaction. Status 20 means signed, or receiving a copy by e-mail when the step
                // has type 100; status 30 means declined, and anything else gives "".
                List<Transaction.Step> visibleSteps = feed.getActivityTransaction().getVisibleSteps();
                Transaction.Step visibleStep;
                int status;
                if (!visibleSteps.isEmpty() && (visibleStep = visibleSteps.get(0)) != null) {
                    status = visibleStep.getStatus();
                } else {
                    status = 0;
                }
                int resId;

                if (status == 20) {
                    // The 202 and 203 forms return with actor and title; the 204 form is formatted
                    // below with only the actor.
                    if (step.getType() == 100) {
                        if (type == 202) {
                            return ApplicationDelegate.getContext().getString(
                                    R.string.user_will_receive_a_copy_by_e_mail_title, actor, tranTitle);
                        }
                        if (type == 203) {
                            return ApplicationDelegate.getContext().getString(
                                    R.string.user_will_receive_a_copy_by_e_mail_for_action, actor, tranPTitle);
                        }
                        if (type == 204) {
                            resId = R.string.user_will_receive_a_copy_by_e_mail_;
                        } else {
                            resId = 0;
                        }
                    } else {
                        if (type == 202) {
                            return ApplicationDelegate.getContext().getString(
                                    R.string.user_signed_a_DocuSign_title, actor, tranTitle);
                        }
                        if (type == 203) {
                            return ApplicationDelegate.getContext().getString(
                                    R.string.user_signed_action, actor, tranPTitle);
                        }
                        if (type == 204) {
                            resId = R.string.user_signed_this_DocuSign;
                        } else {
                            resId = 0;
                        }
                    }
                } else {
                    if (status != 30) {
                        return "";
                    }
                    if (type == 202) {
                        return ApplicationDelegate.getContext().getString(
                                R.string.user_declined_a_DocuSign_title, actor, tranTitle);
                    }
                    if (type == 203) {
                        return ApplicationDelegate.getContext().getString(
                                R.string.user_declined_action, actor, tranPTitle);
                    }
                    if (type == 204) {
                        resId = R.string.user_declined_this_DocuSign;
                    } else {
                        resId = 0;
                    }
                }

                return ApplicationDelegate.getContext().getString(resId, actor);
            }
            if (transactionType == 77) {
                int resId;

                // Type 77: a launch action yields the launched texts and any other action the
                // completed texts, in the same three forms.
                if ("ACTION_TYPE_LAUNCH".equals(action.type)) {
                    if (type == 202) {
                        return ApplicationDelegate.getContext().getString(
                                R.string.user_launched_a_Web_App_title, actor, tranTitle);
                    }
                    if (type == 203) {
                        return ApplicationDelegate.getContext().getString(
                                R.string.user_launched_action, actor, tranPTitle);
                    }
                    if (type == 204) {
                        resId = R.string.user_launched_this_Web_App;
                    } else {
                        resId = 0;
                    }
                } else {
                    if (type == 202) {
                        return ApplicationDelegate.getContext().getString(
                                R.string.user_completed_a_Launch_Web_App_title, actor, tranTitle);
                    }
                    if (type == 203) {
                        return ApplicationDelegate.getContext().getString(
                                R.string.user_completed_action, actor, tranPTitle);
                    }
                    if (type == 204) {
                        resId = R.string.user_completed_this_Launch_Web_App;
                    } else {
                        resId = 0;
                    }
                }

                return ApplicationDelegate.getContext().getString(resId, actor);
            }
            // Other types ask the provider for an action item for the matched action. An empty
            // result moves on to the next action in the list.
            String text = TransactionTypeProvider.INSTANCE.forCode(transactionType)
                    .buildActionItem(MEPClientInternal.getApplication(), feed, action, type).getText();
            if (!TextUtils.isEmpty(text)) {
                return text;
            }
        }

        // Reached when no action matched or the provider returned nothing. Type 77 with a
        // manual-complete log names the step's assignee ("You" for the current user) and says
        // whether the actor completed it for themself or on the assignee's behalf, in the 203 and
        // 204 forms only; the 202 form ends as "". Other types ask the provider for a blank item.
        if (transactionType == 77) {
            if ("MANUAL_COMPLETE_ACTION".equals(actionLog.getActionType())) {
                BoardUserGroup assignee = step.getAssignee();
                String assigneeName = assignee.isMyself2() ? ApplicationDelegate.getString2(
                        R.string.You) : UserNames.getNameInBoard(assignee, feed.getBoard());
                BoardUserGroup actionUser = feed.getActor2(); // manual complete user
                if (type == 203) {
                    if (assignee.equals(actionUser)) {
                        return ApplicationDelegate.getFormattedString(
                                R.string.user_manually_completed_a_Launch_Web_App_for_action, actor, tranPTitle);
                    }
                    return ApplicationDelegate.getFormattedString(
                            R.string.user_manually_completed_a_Launch_Web_App_on_behalf_for_action, actor, assigneeName, tranPTitle);
                }
                if (type == 204) {
                    if (assignee.equals(actionUser)) {
                        return ApplicationDelegate.getFormattedString(
                                R.string.user_manually_completed_this_Launch_Web_App, actor);
                    }
                    return ApplicationDelegate.getFormattedString(
                            R.string.user_manually_completed_this_Launch_Web_App_on_behalf, actor, assigneeName);
                }
            }
        } else {
            String text = TransactionTypeProvider.INSTANCE.forCode(transactionType)
                    .buildBlankItem(MEPClientInternal.getApplication(), feed, type).getText();
            if (!TextUtils.isEmpty(text)) {
                return text;
            }
        }
        return "";
    }

    /**
     * No current steps give "". Types 10, 20 and 50 use fixed resources: 202 with the plain title,
     * 203 with the marked title, and 204 with the actor only. Other types, such as 70, 30 and 79
     * routed here from getTransactionActionText, ask the provider for an action item.
     */
    public static String describeStepAction(Feed2 feed, int type) {
        List<Transaction.Step> steps = feed.getCurrentSteps();
        if (CollectionUtils.isEmpty(steps)) {
            return "";
        }

        List<Transaction.StepAction> actions = steps.get(0).getActions();
        // The first action of the first current step, or null when that step has none; only the
        // provider path uses it.
        Transaction.StepAction action = actions != null && !actions.isEmpty() ? actions.get(0) : null;

        Transaction transaction = feed.getTransaction();
        int transactionType = transaction.getType();

        final String tranT = transaction.getTitle();
        final String tranPT = "~!@#@!~" + tranT;
        // Names the actor as getTransactionActionText does: the board name, or "You" for the
        // current user's own feeds.
        String actor = getFileName(feed);
        if (feed.isFromMe()) {
            actor = ApplicationDelegate.getString2(R.string.You);
        }
        int resId;

        if (transactionType == 10) {
            // For type 10, TransactionStepViews.getFeedStatus supplies the step status: 30 selects
            // the declined texts and every other value the approved texts.
            int status = TransactionStepViews.getFeedStatus(feed);

            if (status == 30) {
                if (type == 202) {
                    return ApplicationDelegate.getContext().getString(R.string.user_declined_an_Approval_title, actor, tranT);
                } else if (type == 203) {
                    return ApplicationDelegate.getContext().getString(R.string.user_declined_action, actor, tranPT);
                } else if (type == 204) {
                    resId = R.string.user_declined_this_Approval;
                } else {
                    resId = 0;
                }
            } else {
                if (type == 202) {
                    return ApplicationDelegate.getContext().getString(R.string.user_approved_an_Approval_title, actor, tranT);
                } else if (type == 203) {
                    return ApplicationDelegate.getContext().getString(R.string.user_approved_action, actor, tranPT);
                } else if (type == 204) {
                    resId = R.string.user_approved_this_Approval;
                } else {
                    resId = 0;
                }
            }

            // The 204 form takes only the actor.
            return ApplicationDelegate.getContext().getString(resId, actor);

        } else if (transactionType == 20) {
            if (type == 202) {
                return ApplicationDelegate.getContext().getString(R.string.user_acknowledged_an_Acknowledgement_title, actor, tranT);
            } else if (type == 203) {
                return ApplicationDelegate.getContext().getString(R.string.user_acknowledged_action, actor, tranPT);
            }
            resId = type == 204 ? R.string.user_acknowledged_this_Acknowledgement : 0;
            return ApplicationDelegate.getContext().getString(resId, actor);
        } else if (transactionType == 50) {
            if (type == 202) {
                return ApplicationDelegate.getContext().getString(R.string.user_submitted_a_Form_title, actor, tranT);
            } else if (type == 203) {
                return ApplicationDelegate.getContext().getString(R.string.user_submitted_action, actor, tranPT);
            }
            resId = type == 204 ? R.string.user_submitted_this_Form : 0;
            return ApplicationDelegate.getContext().getString(resId, actor);
        } else {
            String msg = TransactionTypeProvider.INSTANCE.forCode(transactionType)
                    .buildActionItem(MEPClientInternal.getApplication(), feed, action, type).getText();
            if (!TextUtils.isEmpty(msg)) {
                return msg;
            }
        }
        return "";
    }

    /**
     * Counts the references the step's assignee had uploaded before the feed. An interaction
     * reference counts when it was created strictly before the feed and belongs either to the
     * current first step (by step id) or, without a step id, to the actor; a single-step activity
     * transaction counts it whoever owns it. Launch references must also not have expired by the
     * feed time. Example: feed at 1000 and a reference at 900 expiring at 1100 is counted; one
     * expiring at 950 is not. countUploadedFiles delegates here.
     */
    public static int countReferences(Feed2 feed, Transaction transaction) {
        long currentTimestamp = feed.getCreatedTime();
        boolean isSingleTransaction = TransactionStepViews.isSingleStepTransaction(feed.getActivityTransaction());
        int count = 0;
        Iterator<BinderReference> iterator = transaction.getInteractionReferences(null).iterator();
        while (iterator.hasNext()) {
            BinderReference reference = iterator.next();
            boolean isAssignee;
            if (reference.getStepId() != null) {
                // Needs at least one current step whenever a reference carries a step id.
                isAssignee = reference.getStepId().longValue() == feed.getCurrentSteps().get(0).getStepId();
            } else {
                isAssignee = feed.getActor2().equals(reference.getCreator());
            }
            if (reference.getCreatedTime() < currentTimestamp && (isAssignee || isSingleTransaction)) {
                count++;
            }
        }
        for (BinderReference reference : transaction.getLaunchReferences(null)) {
            boolean isAssignee;
            if (reference.getStepId() != null) {
                isAssignee = reference.getStepId().longValue() == feed.getCurrentSteps().get(0).getStepId();
            } else {
                isAssignee = feed.getActor2().equals(reference.getCreator());
            }
            if (reference.getCreatedTime() < currentTimestamp && currentTimestamp <= reference.getExpirationTime()
                    && (isAssignee || isSingleTransaction)) {
                count++;
            }
        }
        return count;
    }

    /** The text of the binder's last activity (its last feed), as the timeline shows it: plain, without the title marker. */
    public static String getLastActivityText(UserBinder userBoard) {
        String text = buildLastFeedText(userBoard);
        return text == null ? null : text.replace("~!@#@!~", "");
    }

    /** "You", the actor's name, or "Admin" for an actor who is no member. */
    public static String getOwnerDisplayName(Context context, Feed2 feed) {
        return getActorLabel(context, feed);
    }

    /**
     * Gives the same result as getOwnerDisplayName, through getActorLabel.
     */
    public static String getFriendlyName(Context context, Feed2 feed) {
        return getActorLabel(context, feed);
    }

    /** "you", the subject user's name, or the role name for a role placeholder. */
    public static String getAssigneeName(Context context, Feed2 feed) {
        return getSubjectUserName(context, feed);
    }

    /** The actor's name as the binder shows it. */
    public static String getActorFullName(Feed2 feed) {
        return getFileName(feed);
    }

    /** The text of an assignment feed, in the form of the screen module (202 title, 203 action, 204 regular). */
    public static String getAssignedActionFeedMsg(Feed2 feed, int module) {
        return describeAssignments(feed, module);
    }

    /** The files the step's assignee had uploaded before the feed. */
    public static int countUploadedFiles(Feed2 feed, Transaction transaction) {
        return countReferences(feed, transaction);
    }

    /** The feed is one the flow details list shows (an action feed). */
    public static boolean isSupportedFeed(Feed2 feed) {
        return isActionFeed(feed);
    }

    /**
     * Applies the same test as isSupportedFeed, through isActionFeed.
     */
    public static boolean isDisplayableMessage(Feed2 feed) {
        return isActionFeed(feed);
    }

    /** The feed is the creation feed of that (completed) e-sign. */
    public static boolean isSameSignature(Feed2 feed, Feed2 other) {
        return isActiveSignature(feed, other);
    }

    /**
     * Applies the same test as isSameSignature, through isActiveSignature.
     */
    public static boolean isSignatureComplete(Feed2 feed, Feed2 other) {
        return isActiveSignature(feed, other);
    }

    /** A comment that replies to a flow step (shown as a flow reply). */
    public static boolean isActionable(Feed2 feed) {
        return feed != null && feed.isFlowReply();
    }

    /** A comment that carries media (a voice message). */
    public static boolean isTrashed(Feed2 feed) {
        // Delegates to hasMediaComment, so a null feed or a feed without a board comment gives
        // false.
        return hasMediaComment(feed);
    }

    /** A file shared in the chat that is a contact card (a .vcf file). */
    public static boolean isFileAttachment(Feed2 feed) {
        // Only the extension of the file's name is compared with "vcf", ignoring case; a null feed
        // or file gives false.
        if (feed == null) {
            return false;
        }
        app.model.File2 file = feed.getFile();
        return file != null && "vcf".equalsIgnoreCase(BitmapUtil.getExtension(file.getName()));
    }

    /** What the feed's action ended as ("completed" / "canceled"), for "This action is already %s". */
    public static String getActionStatus(Feed2 feed) {
        // Only a transaction with status 40 reads as canceled; a null feed, no transaction or any
        // other status reads as completed. Both words are lowercased.
        Context context = ApplicationDelegate.getContext();
        Transaction transaction = feed == null ? null : feed.getTransaction();
        if (transaction != null && transaction.getStatus() == 40) {
            return context.getString(R.string.Canceled).toLowerCase();
        }
        return context.getString(R.string.Completed).toLowerCase();
    }

    /** The name of the feed's item (its file, page or action title). */
    public static String getDisplayTitle(Feed2 feed) {
        return getItemName(feed);
    }

    /**
     * Gives the same result as getTransactionText, with the same routing by transaction type and
     * actionFeedType.
     */
    public static String getTransactionContent(Context context, int type, Feed2 feed, int actionFeedType) {
        return getTransactionText(context, type, feed, actionFeedType);
    }

    /** The actor's name as the binder shows it. */
    public static String getActorName(Feed2 feed) {
        return getFileName(feed);
    }

    /** The name of the feed's action type ("approval", "wait action" ...). */
    public static String getActionName(Feed2 feed) {
        return getActionTypeLabel(feed);
    }

    /** The role a placeholder assignee stands for, as the feed's flow names it. */
    public static String getProxyAssigneeName(Feed2 feed, String placeholder, int type) {
        // Returns null, not "", when nothing resolves, as getPlaceholderName does.
        return getPlaceholderName(feed, placeholder, type);
    }

    /** Where a change feed leaves its action: the steps it now waits on, as assignments (what the chat tells). */
    public static String getStepStatusText(Feed2 feed, int type) {
        return describeAssignments(feed, type);
    }

    /** What the feed's action did (its current step, or its steps' action logs). */
    public static String getTransactionSummary(Feed2 feed, int type) {
        return getTransactionActionText(feed, type);
    }

    /** The text of a button clicked on a message. */
    public static String getActionText(Feed2 feed) {
        return getButtonClickedText(feed);
    }

    /** The feed is younger than {@code limit} ms (-1 = no limit): the chat menu's time windows. */
    public static boolean isWithinTimeWindow(Feed2 feed, long limit) {
        return isWithinTime(feed, limit);
    }

    /** The current user may edit the message (own message, page edit rules). */
    public static boolean canEdit(Feed2 feed) {
        return canEditPage(feed);
    }

    /** The comment the feed is about (board, page or to-do comment). */
    public static Feed getBaseFeed(Feed2 feed) {
        return getTargetFolder(feed);
    }

    /** The sender's name as the binder shows it. */
    public static String getSenderName(Feed2 feed) {
        return getFileName(feed);
    }

    /** The time is within the org's edit time limit. */
    public static boolean isWithinRetention(long time) {
        // A limit of -1 makes this true for any time.
        return isWithinEditWindow(time);
    }
}
