/*
 * Builds the rows that show a transaction's steps, one row per step group. groupSteps turns the
 * transaction's steps into StepGroup objects, and getStepLayoutType picks a layout type from how
 * many steps each group holds. addStepView takes one group with that type, inflates a row, chooses
 * its status label, avatar and progress view, and appends the row to the parent. applyTintedLabel
 * and applyFilledLabel are the two label styles addStepView picks between. isFirstItemPending and
 * isSequenceFinished answer separate questions about a transaction's visible steps, and a click on
 * a multi-step row opens StepsFragment through showStepDetails.
 */
package app.process;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.action.FlowItemViewHolder;
import app.common.MeetUiUtil;
import app.core2.ApplicationDelegate;
import app.image.UserNames;
import app.model.BoardUserGroup;
import app.model.Transaction;
import theme.ThemeColors;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.widget.MXGroupStepsProgressView;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class TransactionStepViews {
    /**
     * Inflates one row for stepGroup and adds it to parent as the last child. layoutType comes
     * from getStepLayoutType: 1 shows the single-group form, and the other values show the
     * numbered list form. Group status is checked before transaction status, so a finished group
     * keeps its own label even while the transaction is open. The pair onDisabledColor and
     * colorDisabled starts as the disabled text and fill colours and is then reassigned per
     * branch. A final fill of 0 selects the tinted label style, and any other value selects the
     * filled style.
     */
    public static void addStepView(Context context, ViewGroup parent, Transaction transaction,
                                   StepGroup stepGroup, int displayOrderNum, int stepCount, int currentOrderNumber, int layoutType, FlowItemViewHolder.Listener listener) {
        // Returning here, before anything is inflated, means a null parent gets no row and no
        // click listener.
        if (parent == null) {
            return;
        }

        int status = transaction.getStatus();

        View stepView;
        boolean bPending = false;
        if (layoutType == 1) {
            // For example, a transaction with status 10 and a group with status 10 gets the
            // in-progress layout and bPending is set. A group with status 20 gets the regular
            // layout whatever the transaction status is.
            if (status < 30 && stepGroup.getStatus() < 20) {
                // single in progress step
                stepView = LayoutInflater.from(context)
                        .inflate(R.layout.layout_transaction_step_item_in_progress_v3, null, false);
                stepView.findViewById(R.id.layout_index).setVisibility(View.GONE);
                bPending = true;
            } else {
                // single complete step
                stepView = LayoutInflater.from(context).inflate(R.layout.layout_transaction_step_item_v3, null, false);
                stepView.findViewById(R.id.layout_index).setVisibility(View.GONE);
            }
        } else {
            // In the list layouts only the group whose order number equals displayOrderNum can use
            // the in-progress layout, and only while the transaction status is below 30.
            if (displayOrderNum == stepGroup.getOrderNumber() && status < 30) {
                stepView = LayoutInflater.from(context).inflate(R.layout.layout_transaction_step_item_in_progress_v3, null, false);
                bPending = true;
            } else {
                stepView = LayoutInflater.from(context).inflate(R.layout.layout_transaction_step_item_v3, null, false);
            }
        }

        int onDisabledColor = ThemeColors.resolveColor(context, R.attr.colorOnDisabled,0);
        int colorDisabled = context.getResources().getColor(R.color.colorDisabled);

        TextView tvOrderNum = stepView.findViewById(R.id.tv_order_num);
        MXCoverView ivAvatar = stepView.findViewById(R.id.iv_avatar);
        TextView tvAssignName = stepView.findViewById(R.id.tv_assign_name);
        TextView labelMe = stepView.findViewById(R.id.label_me);
        TextView labelSingleStep = stepView.findViewById(R.id.trans_step_label);
        TextView labelSingleStep2 = stepView.findViewById(R.id.trans_step_label2);
        ImageView ivActionRequired = stepView.findViewById(R.id.iv_right);
        TextView labelYou = stepView.findViewById(R.id.tv_you);
        MXGroupStepsProgressView groupStepsProgressView = stepView.findViewById(R.id.trans_group_step_progress);
        ImageView externalIndicator = stepView.findViewById(R.id.external_indicator);

        // The order number takes the primary colour only on a pending row of a transaction with a
        // non-zero type.
        if (bPending && transaction.getType() != 0 && displayOrderNum == stepGroup.getOrderNumber() && status < 30) {
            tvOrderNum.setTextColor(ThemeColors.getColor(tvOrderNum, R.attr.colorPrimary));
        }

        // true when the avatar is shown dimmed
        boolean alpha = true;

        // Get the User at this Step Group
        BoardUserGroup user = stepGroup.getFirstAssignee();

        // Single-group form. The checks run in this order: group status 20, 30 and 40, then
        // transaction status 30, 50 and 40, then the in-progress text. For example, group status
        // 20 on a type 10 transaction shows a tinted Approved label and a dimmed avatar.
        if (layoutType == 1) {
            externalIndicator.setVisibility(MeetUiUtil.isPresenting(user) ? View.VISIBLE : View.GONE);
            tvAssignName.setText(UserNames.getTeamOrUserName(user));
            labelMe.setVisibility(user.isMyself2() ? View.VISIBLE : View.GONE);
            CoverLoader.showUserAvatarFor(ivAvatar, user, false);
            ivAvatar.setVisibility(View.VISIBLE);

            if (stepGroup.getStatus() == 20) {
                if (transaction.getType() == 20) {
                    applyTintedLabel(labelSingleStep, ApplicationDelegate.getString2(R.string.Acknowledged),
                            ApplicationDelegate.getColor2(R.color.transaction_approved_color));
                } else if (transaction.getType() == 10) {
                    applyTintedLabel(labelSingleStep, ApplicationDelegate.getString2(R.string.Approved),
                            ApplicationDelegate.getColor2(R.color.transaction_approved_color));
                } else if (transaction.getType() == 75) {
                    if (stepGroup.getFirstRole() == 100) {
                        applyTintedLabel(labelSingleStep, ApplicationDelegate.getString2(R.string.Received),
                                ApplicationDelegate.getColor2(R.color.transaction_approved_color));
                    } else {
                        applyTintedLabel(labelSingleStep, ApplicationDelegate.getString2(R.string.Signed),
                                ApplicationDelegate.getColor2(R.color.transaction_approved_color));
                    }
                } else if (transaction.getType() == 40) {
                    applyTintedLabel(labelSingleStep, ApplicationDelegate.getString2(R.string.Booked),
                            ApplicationDelegate.getColor2(R.color.transaction_approved_color));
                } else if (transaction.getType() == 79) {
                    applyTintedLabel(labelSingleStep, ApplicationDelegate.getString2(R.string.Completed),
                            ApplicationDelegate.getColor2(R.color.transaction_approved_color));
                } else {
                    applyTintedLabel(labelSingleStep, ApplicationDelegate.getString2(R.string.Completed),
                            ApplicationDelegate.getColor2(R.color.transaction_approved_color));
                }

                alpha = true;
            } else if (stepGroup.getStatus() == 30) {
                // Types 10, 75 and 78 show a tinted Declined label. Every other type shows a
                // filled CANCELED label in the disabled colours.
                if (transaction.getType() == 10 ||
                        transaction.getType() == 75 ||
                        transaction.getType() == 78) {
                    applyTintedLabel(labelSingleStep, ApplicationDelegate.getString2(R.string.Declined),
                            ApplicationDelegate.getColor2(R.color.transaction_canceled_color));
                } else {
                    applyFilledLabel(labelSingleStep, ApplicationDelegate.getString2(R.string.CANCELED),
                            onDisabledColor, colorDisabled);
                }
                alpha = true;
            } else if (stepGroup.getStatus() == 40) {
                applyFilledLabel(labelSingleStep, ApplicationDelegate.getString2(R.string.Skipped),
                        onDisabledColor, colorDisabled);
                alpha = true;
            } else if (status == 30) {
                if (transaction.getType() == 20) {
                    applyTintedLabel(labelSingleStep, ApplicationDelegate.getString2(R.string.Acknowledged),
                            ApplicationDelegate.getColor2(R.color.transaction_approved_color));
                } else {
                    applyTintedLabel(labelSingleStep, ApplicationDelegate.getString2(R.string.Approved),
                            ApplicationDelegate.getColor2(R.color.transaction_approved_color));
                }
                alpha = true;
            } else if (status == 50) {
                applyFilledLabel(labelSingleStep, ApplicationDelegate.getString2(R.string.Expired),
                        onDisabledColor, colorDisabled);
                alpha = true;
            } else if (status == 40) {
                applyFilledLabel(labelSingleStep, ApplicationDelegate.getString2(R.string.CANCELED),
                        onDisabledColor, colorDisabled);

                alpha = true;
            } else {
                String currentStepName;
                if (stepGroup.getFirstRole() == 100) {
                    currentStepName = context.getString(R.string.Receives_A_Copy);
                } else {
                    // "Signing x";
                    currentStepName = context.getString(R.string.Signing_x);
                }

                // The role-based text is overwritten for every type except 75. For example, a type
                // 10 transaction always shows In_Progress, even when the first role is 100.
                if (transaction.getType() != 75) {
                    currentStepName = ApplicationDelegate.getString2(R.string.In_Progress);
                }

                applyTintedLabel(labelSingleStep, currentStepName,
                        ThemeColors.getColor(labelSingleStep, R.attr.colorPrimary));

                // This is the only path in the single-group form that leaves the avatar at full
                // opacity, unless the user is later marked deactivated.
                alpha = false;
            }

            if (ivActionRequired != null) {
                ivActionRequired.setVisibility(View.GONE);
            }

            if (groupStepsProgressView != null) {
                groupStepsProgressView.setVisibility(View.GONE);
            }
        } else {
            // Single step or Mixed step group view
            if (layoutType == 2) {
                if (ivAvatar != null) {
                    ivAvatar.setVisibility(View.GONE);
                }
            } else {
                if (ivAvatar != null) {
                    ivAvatar.setVisibility(View.VISIBLE);
                }
            }

            // The order label shows the caller's stepCount, not the group's own order number.
            tvOrderNum.setText(String.valueOf(stepCount));

            if (stepGroup.hasMultipleSteps()) {
                // Step group with several steps: show the assignees and the group progress
                CoverLoader.showTopThreeAvatars(ivAvatar, stepGroup.getAssignees());

                tvAssignName.setText(stepGroup.getTitle());

                labelMe.setVisibility(View.GONE);

                ivActionRequired.setVisibility(View.VISIBLE);

                // The progress bar shows approvedCount out of the required count. Status 30 below
                // raises approvedCount to the required count, so 1 of 3 is drawn as 3 of 3.
                int approvedCount = stepGroup.getApprovedCount();

                // An empty debugStatus means the progress bar is shown. Any text replaces the bar
                // with a label.
                String debugStatus = "";

                // Approved and declined groups get colour only with a 0 fill, so their label is
                // tinted. Expired and canceled keep the disabled pair, so their label is filled.
                // The open current group sets progress state 200 and keeps the bar.
                if (stepGroup.isApproved()) {
                    onDisabledColor = context.getResources().getColor(R.color.transaction_approved_color);
                    if (groupStepsProgressView != null) {
                        groupStepsProgressView.setState(100);
                    }
                    colorDisabled = 0;

                } else if (stepGroup.isDeclined()) {
                    debugStatus = context.getString(R.string.Declined);
                    onDisabledColor = context.getResources().getColor(R.color.transaction_canceled_color);
                    colorDisabled = 0;
                } else if (status == 30) {
                    onDisabledColor = context.getResources().getColor(R.color.transaction_approved_color);
                    if (groupStepsProgressView != null) {
                        groupStepsProgressView.setState(100);
                    }
                    approvedCount = stepGroup.getRequiredCount();
                    colorDisabled = 0;
                } else if (status == 50) {
                    debugStatus = context.getString(R.string.Expired);
                } else if (status == 40) {
                    debugStatus = context.getString(R.string.Canceled);
                } else {
                    if (displayOrderNum == stepGroup.getOrderNumber()) {
                        if (groupStepsProgressView != null) {
                            groupStepsProgressView.setState(200);
                        }
                        onDisabledColor = 0;
                        colorDisabled = 0;
                    }
                }

                if (TextUtils.isEmpty(debugStatus)) {
                    if (groupStepsProgressView != null) {
                        groupStepsProgressView.setVisibility(View.VISIBLE);
                        groupStepsProgressView.setProgress(approvedCount, stepGroup.getRequiredCount());
                    }
                } else {
                    if (labelSingleStep != null) {
                        labelSingleStep.setVisibility(View.VISIBLE);
                        labelSingleStep.setText(debugStatus);
                        if (colorDisabled == 0) {
                            applyTintedLabel(labelSingleStep, debugStatus,
                                    onDisabledColor);
                        } else {
                            applyFilledLabel(labelSingleStep, debugStatus,
                                    onDisabledColor, colorDisabled);
                        }
                    }

                }

                // The badge appears only when the current user is involved and the group is not
                // the open current group, which is the one given state 200 above. Alpha 26 on the
                // multiplied background gives roughly one tenth opacity.
                if ((stepGroup.isCurrentUserInvolved()) &&
                        groupStepsProgressView.getState() != 200
                        && labelYou != null) {
                    labelYou.setVisibility(View.VISIBLE);
                    int color = context.getResources().getColor(R.color.mxDarkYellow);
                    Drawable drawable = labelYou.getBackground();
                    drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                    drawable.setAlpha(26);
                }

                // Only multi-step rows are clickable. The click opens the step list for this
                // group.
                stepView.setOnClickListener((view) -> showStepDetails(context, transaction, stepGroup, displayOrderNum, view));

                // Multi-step rows always show their avatars dimmed.
                alpha = true;
            } else {
                externalIndicator.setVisibility(MeetUiUtil.isPresenting(user) ? View.VISIBLE : View.GONE);

                CoverLoader.showUserAvatarFor(ivAvatar, user, false);

                tvAssignName.setText(UserNames.getTeamOrUserName(user));
                labelMe.setVisibility(user.isMyself2() ? View.VISIBLE : View.GONE);

                String stepText = "";
                // Approved is checked before declined. For example, an approved group of a type 75
                // transaction shows Received when its first role is 100 and Signed otherwise,
                // tinted in the approved colour.
                if (stepGroup.isApproved() || stepGroup.isDeclined()) {
                    if (stepGroup.isApproved()) {
                        if (transaction.getType() == 20) {
                            stepText = context.getString(R.string.Acknowledged);
                        } else if (transaction.getType() == 10) {
                            stepText = context.getString(R.string.Approved);
                        } else if (transaction.getType() == 75) {
                            if (stepGroup.getFirstRole() == 100) {
                                stepText = context.getString(R.string.Received);
                            } else {
                                stepText = context.getString(R.string.Signed);
                            }
                        } else if (transaction.getType() == 79) {
                            stepText = context.getString(R.string.Completed);
                        } else {
                            stepText = context.getString(R.string.Completed);
                        }

                        onDisabledColor = context.getResources().getColor(R.color.transaction_approved_color);
                        alpha = true;
                    } else if (stepGroup.isDeclined()) {
                        stepText = context.getString(R.string.Declined);
                        onDisabledColor = context.getResources().getColor(R.color.transaction_canceled_color);
                        alpha = true;
                    }
                    colorDisabled = 0;
                } else if (status == 30) {
                    // Transaction status 30 shows Completed for types 30 and 77, Booked for 40,
                    // and Approved for all other types.
                    if (transaction.getType() == 30 || transaction.getType() == 77) {
                        stepText = context.getString(R.string.Completed);
                    } else if (transaction.getType() == 40) {
                        stepText = context.getString(R.string.Booked);
                    } else {
                        stepText = context.getString(R.string.Approved);
                    }

                    onDisabledColor = context.getResources().getColor(R.color.transaction_approved_color);
                    colorDisabled = 0;
                    alpha = true;
                } else if (status == 50) {
                    stepText = context.getString(R.string.Expired);
                    alpha = true;
                } else if (status == 40) {
                    stepText = context.getString(R.string.Canceled);
                    alpha = true;
                } else {
                    // The current group is tinted in the primary colour. Its role-based text stays
                    // only for type 75, and every other type shows In_Progress.
                    if (displayOrderNum == stepGroup.getOrderNumber()) {
                        if (stepGroup.getFirstRole() == 100) {
                            stepText = context.getString(R.string.Receives_A_Copy);
                        } else {
                            // "Signing x";
                            stepText = context.getString(R.string.Signing_x);
                        }

                        if (transaction.getType() != 75) {
                            stepText = context.getString(R.string.In_Progress);
                        }

                        onDisabledColor = ThemeColors.getColor(labelSingleStep, R.attr.colorPrimary);
                        colorDisabled = 0;
                        alpha = false;
                    } else {
                        alpha = false;
                        if (transaction.getType() == 30) {
                            stepText = context.getString(R.string.waiting_to_review);
                        } else if (transaction.getType() == 75) {
                            if (stepGroup.getFirstRole() == 100) {
                                stepText = context.getString(R.string.Receives_A_Copy);
                            } else {
                                stepText = context.getString(R.string.Waiting_To_Sign);
                            }
                        } else {
                            stepText = context.getString(R.string.Waiting);
                        }

                    }
                }

                if (labelSingleStep != null) {
                    if (colorDisabled == 0) {
                        applyTintedLabel(labelSingleStep, stepText, onDisabledColor);
                    } else {
                        applyFilledLabel(labelSingleStep, stepText, onDisabledColor, colorDisabled);
                    }
                }

                ivActionRequired.setVisibility(View.GONE);
            }
        }

        // This check also runs for layout type 1. For a single-step group it replaces the status
        // label with the second label, and the second label stays hidden when the user is active.
        boolean deativated = false;
        if (!stepGroup.hasMultipleSteps()) {
            // Show "Deactivated" or "Deleted" label for single step with such a user.
            if (user != null && (user.isDisabled() || user.isLocked())) {
                labelSingleStep.setVisibility(View.GONE);
                labelSingleStep2.setVisibility(View.VISIBLE);
                String labelDeactivated = ApplicationDelegate.getString2(R.string.User_Deactivated);
                // A locked user shows User_Deleted even when the user is also disabled.
                if(user.isLocked())
                    labelDeactivated = ApplicationDelegate.getString2(R.string.User_Deleted);
                labelSingleStep2.setText(labelDeactivated);
                labelSingleStep2.setTextColor(ThemeColors.getColor(labelSingleStep2, R.attr.colorOnDisabled));
                deativated  = true;
            } else {
                labelSingleStep.setVisibility(View.VISIBLE);
                labelSingleStep2.setVisibility(View.GONE);
                deativated = false;
            }
        }

        // 0.6 dims the avatar. For example, the open current step of a deactivated user is still
        // dimmed.
        ivAvatar.setAlpha((alpha || deativated) ? 0.6f : 1.f);
        // The row is inflated without a root, so it takes its layout parameters from parent when
        // it is added here.
        parent.addView(stepView);
    }

    /**
     * Classifies the groups into one of the types listed below, or 0 for a null or empty list. For
     * example, step counts [3] give 1, [1, 1] give 3, [2, 3] give 2, and [1, 2] give 4.
     */
    public static int getStepLayoutType(List<StepGroup> stepGroups) {
        int type = 0;
        if (stepGroups == null || stepGroups.isEmpty()) {
            return type;
        }

        // 1, if this transaction is a transaction with single step
        // 2, if each SEQUENCE STEP GROUP has multiple steps
        // 3, if each SEQUENCE STEP GROUP has a single step
        // 4, for other cases

        if (stepGroups.size() == 1) {
            // A single group gives type 1 whatever its step count, so the multi-step rules below
            // never apply to it.
            type = 1;
        } else {
            int singleStepGroup = 0;
            int multipleStepGroup = 0;
            for (StepGroup stepGroup : stepGroups) {
                if (stepGroup.getSteps().size() == 1) {
                    singleStepGroup++;
                } else {
                    multipleStepGroup++;
                }
            }

            if (singleStepGroup == stepGroups.size()) {
                type = 3;
            } else if (multipleStepGroup == stepGroups.size()) {
                type = 2;
            } else {
                type = 4;
            }
        }

        return type;
    }

    /**
     * True only for a type 78 transaction whose first visible step has action logs. A null
     * transaction or an empty visible-step list gives false.
     */
    public static boolean isFirstItemPending(Transaction transaction) {
        if (transaction == null) {
            return false;
        }

        if (transaction.getType() != 78)
            return false;

        List<Transaction.Step> visibleSteps = transaction.getVisibleSteps();

        if (!visibleSteps.isEmpty()) {
            if (visibleSteps.get(0).hasActionLogs()) {
                return true;
            }
        }

        return false;
    }

    // Compares the first open sequence with the sequence of the last reachable valid assignee,
    // whose step must still be open.
    public static boolean isSequenceFinished(Transaction transaction) {
        // Only transaction status 10 can give true. Every other status returns false at once.
        int transactionStatus = transaction.getStatus();
        if (transactionStatus == 10) {
            List<Transaction.Step> mSteps = transaction.getVisibleSteps();
            if (mSteps.isEmpty()) {
                return false;
            }

            int lastAssigneeSequence = Integer.MIN_VALUE;
            int firstNonCompleseSequence = Integer.MIN_VALUE;
            int assigneeCount = 0;
            int index = 0;
            for (Transaction.Step step : mSteps) {
                ++index;
                int status = step.getStatus();
                if (status == 0
                        || status == 10
                        || status == 50) {
                    // The value is fixed at the order number of the first step with status 0, 10
                    // or 50. Later open steps in the same sequence rewrite it with the same value.
                    if (firstNonCompleseSequence == Integer.MIN_VALUE
                            || firstNonCompleseSequence == step.getOrderNumber()) {
                        firstNonCompleseSequence = step.getOrderNumber();
                    }
                }

                BoardUserGroup user = step.getAssignee();
                if (user != null && user.isValid()) {
                    if (lastAssigneeSequence == Integer.MIN_VALUE) {
                        lastAssigneeSequence = step.getOrderNumber();
                    } else {
                        // A later assignee only counts when the previous assignee's step has one of these states.
                        int previousStatus = mSteps.get(assigneeCount - 1).getStatus();
                        if (previousStatus == 20
                                || previousStatus == 30
                                || previousStatus == 40) {

                            lastAssigneeSequence = step.getOrderNumber();
                        } else {
                            // Skipping here also leaves assigneeCount pointing at the earlier
                            // assignee.
                            continue;
                        }
                    }
                    assigneeCount = index;
                }
            }

            // The assigneeCount guard rules out the case where no valid assignee and no open step
            // both leave the values at MIN_VALUE. For example, step 1 has status 20 and step 2 has
            // status 10, both with valid assignees: both sequences are 2 and step 2 is open, so
            // the result is true.
            if (lastAssigneeSequence == firstNonCompleseSequence && assigneeCount >= 1) {
                int previousStatus = mSteps.get(assigneeCount - 1).getStatus();
                if (previousStatus == 10
                        || previousStatus == 50
                        || previousStatus == 0) {

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The group's own order number and the displayed order number are passed to StepsFragment as
     * separate arguments.
     */
    private static void showStepDetails(android.content.Context context, Transaction transaction, StepGroup stepGroup, int currentOrderNumber, View view) {
        UIDeviceHelper.startStackActivityWithTag(context, Navigator.getActivityClass(8), StepsFragment.class.getName(),
                StepsFragment.createArguments(transaction, stepGroup.getOrderNumber(), currentOrderNumber), StepsFragment.class.getSimpleName());
    }

    /**
     * Build the step groups; for a sequence transaction the steps are grouped by order number.
     */
    public static List<StepGroup> groupSteps(List<Transaction.StepGroupSummary> summaryList, List<Transaction.Step> steps, boolean isSequence) {
        // Each call returns a new list.
        List<StepGroup> stepGroups = new ArrayList<>();
        if (isSequence) {
            // If Sequence Transaction
            // The steps are grouped by order number.
            List<String> sequences = new ArrayList<>();
            HashMap<String, List<Transaction.Step>> stepsGroupBySequences = new HashMap<>();
            for (Transaction.Step step : steps) {
                String sequence = String.valueOf(step.getOrderNumber());
                if (stepsGroupBySequences.containsKey(sequence)) {
                    List<Transaction.Step> stepsForSequence = stepsGroupBySequences.get(sequence);
                    stepsForSequence.add(step);
                } else {
                    List<Transaction.Step> stepsForSequence = new ArrayList<>();
                    stepsForSequence.add(step);
                    stepsGroupBySequences.put(sequence, stepsForSequence);
                    sequences.add(sequence);
                }
            }

            for (String sequence : sequences) {
                // A group takes the first summary with the same order number. It gets null when no
                // summary matches or summaryList is null.
                Transaction.StepGroupSummary summary = null;
                if (summaryList != null) {
                    for (Transaction.StepGroupSummary summary1 : summaryList) {
                        if (TextUtils.equals(String.valueOf(summary1.getOrderNumber()), sequence)) {
                            summary = summary1;
                            break;
                        }
                    }
                }

                // The keys are string forms of order numbers, so parsing them back gives the
                // original int.
                StepGroup stepGroup = new StepGroup(Integer.parseInt(sequence), summary, stepsGroupBySequences.get(sequence));
                stepGroups.add(stepGroup);
            }
            return stepGroups;
        }

        // Otherwise each step forms its own group
        StepGroup stepGroup;
        for (Transaction.Step step : steps) {
            // Each group wraps one step in an immutable single-element list and has no summary.
            stepGroup = new StepGroup(step.getOrderNumber(), null, Collections.singletonList(step));
            stepGroups.add(stepGroup);
        }

        return stepGroups;
    }

    /**
     * Despite its name, colorDisabled is used as both the text colour and the background colour.
     * The background is dimmed to 255 / 10 = 25 alpha, which is why the first style is called
     * tinted here.
     */
    public static void applyTintedLabel(TextView label, String status, int colorDisabled) {
        if (label == null) {
            return;
        }
        label.setVisibility(View.VISIBLE);
        label.setText(status);
        label.setTextColor(colorDisabled);
        // The background must be a GradientDrawable, or the cast throws. mutate keeps the colour
        // change off other views that share the same drawable state.
        GradientDrawable drawable = (GradientDrawable) label.getBackground().mutate();
        drawable.setColor(colorDisabled);
        drawable.setAlpha(255 / 10);
    }


    /**
     * Draws the text in onDisabledColor on a fully opaque colorDisabled background. addStepView
     * uses this style whenever its fill colour is not 0.
     */
    public static void applyFilledLabel(TextView label, String status, int onDisabledColor, int colorDisabled) {
        if (label == null) {
            return;
        }
        label.setVisibility(View.VISIBLE);
        label.setText(status);
        label.setTextColor(onDisabledColor);
        GradientDrawable drawable = (GradientDrawable) label.getBackground().mutate();
        drawable.setColor(colorDisabled);
        drawable.setAlpha(255);
    }
}
