/*
 * Binds one feed entry from a FlowAdapter into a row layout whose views may or may not be present,
 * so the same holder serves several row layouts and null-checks every view. bind(position) fetches
 * the DecoratedFeed and fills the shared parts: date, name and time, the hidden decline reason and
 * the reactions. It then switches on FlowAdapter.viewTypeOf to one type-specific binder, and most
 * of those call bindSender for the avatar and actor line. Play and attachment-name clicks go to
 * ItemClickListener with the clicked view's DecoratedFeed tag. Reaction events go to
 * ReactionListener with the Feed2 stored on the reaction view. setMaxLines and setEllipsize must
 * be called before bind to affect the comment text.
 */
package app.action;

import app.core2.ApplicationDelegate;

import android.content.res.ColorStateList;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.feed.model.DecoratedFeed;
import app.image.AvatarUtils;
import app.image.BinderItemChecks;
import app.image.BinderUtil;
import app.image.ActivityTextFormatter;
import app.image.ChatIndicatorUtil;
import app.image.DateFormatUtils;
import app.image.FileUtils;
import app.image.UserNames;
import app.model.BinderReference;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.Feed;
import app.model.Feed2;
import app.model.SignatureFile;
import app.model.SigningTask;
import app.model.Transaction;
import app.ui.RichTextElement;
import theme.ThemeColors;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.chat.MsgReactionView;
import com.belrazo.binder.ui.util.BinderFlowUtil;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.mepsdk.R;

import kotlin.Unit;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageViewHolder extends BaseViewHolder implements View.OnClickListener {

    /**
     * Each view below is looked up once in the constructor and is null when the inflated layout
     * lacks that id, which is why every binder checks for null before touching it.
     */
    private NameAndTimeTextView nameAndTimeView;
    private MXAvatarImageView avatarView;
    private ImageView externalIndicator;
    private TextView actorNameView;
    private TextView dateTimeView;
    private FlexibleRichTextView commentView;
    private ImageView playButton;
    private ProgressBar sendingProgress;
    /**
     * Built from the whole row view even when the layout has no audio or file widgets; only
     * bindFileItem uses it, passing the full DecoratedFeed.
     */
    public AudioItemViewHolder actionBinder;
    private TextView timeView;
    private ImageView operationIcon;
    private TextView infoView;
    private TextView subInfoView;
    private TextView declineReasonView;
    private TextView deleteInfoView;
    private ImageView attachmentIcon;
    private TextView attachmentNameView;
    // dataSource
    private FlowAdapter dataSource;
    // reaction
    public MsgReactionView reactionView;

    /**
     * Receives reaction events; the feed reported with them is the one stored as the reaction
     * view's tag in bindReactions.
     */
    private ReactionListener reactionListener;
    /**
     * Receives play and attachment clicks from onClick; may be null, in which case those clicks do
     * nothing.
     */
    private ItemClickListener listener;

    /**
     * Zero means the comment view keeps its layout's own line limit; any other value is applied on
     * every later bind, because nothing resets it.
     */
    private int maxLines;
    /**
     * Null means the comment view keeps its layout's own ellipsize setting.
     */
    private TextUtils.TruncateAt ellipsize;

    private int mode = 0;

    /**
     * Text colors captured from the layout before any bind, so bindInfo can restore them after a
     * type 610 feed has switched the info text to the error color.
     */
    private ColorStateList defaultInfoColors;

    /**
     * Counter bumped on each bindSender call; async avatar callbacks compare their captured copy
     * with it to detect that the row has since been rebound.
     */
    private int avatarBindSeq = 0;

    /**
     * When isPanel is true, no long-click is installed on the attachment name, and the base class
     * gets false as its second argument.
     */
    public MessageViewHolder(View itemView, ItemClickListener listener, ReactionListener reactionListener, FlowAdapter dataSource, int width, int mode, boolean isPanel) {
        super(itemView, !isPanel);
        this.listener = listener;
        this.reactionListener = reactionListener;
        this.dataSource = dataSource;
        reactionView = itemView.findViewById(R.id.flex_reactions);

        nameAndTimeView = itemView.findViewById(R.id.tv_name_and_time);
        avatarView = itemView.findViewById(R.id.iv_avatar);
        externalIndicator = itemView.findViewById(R.id.external_indicator);

        actorNameView = itemView.findViewById(R.id.tv_actor_name);
        dateTimeView = itemView.findViewById(R.id.tv_date_time);
        commentView = itemView.findViewById(R.id.tv_comment);
        playButton = itemView.findViewById(R.id.iv_play_btn);
        sendingProgress = itemView.findViewById(R.id.pb_sending);
        actionBinder = new AudioItemViewHolder(itemView);

        timeView = itemView.findViewById(R.id.tv_time);
        operationIcon = itemView.findViewById(R.id.iv_operation);
        infoView = itemView.findViewById(R.id.tv_info);
        if (infoView != null) {
            defaultInfoColors = infoView.getTextColors();
        }
        subInfoView = itemView.findViewById(R.id.tv_sub_info);
        declineReasonView = itemView.findViewById(R.id.tv_decline_reason);
        deleteInfoView = itemView.findViewById(R.id.tv_delete_info);
        attachmentIcon = itemView.findViewById(R.id.iv_attachment);
        attachmentNameView = itemView.findViewById(R.id.tv_attachment_name);

        if (attachmentNameView != null) {
            // The holder itself handles the click, and onClick tells the attachment name apart
            // from the play button by view id.
            attachmentNameView.setOnClickListener(this);
        }

        this.mode = mode;

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        // Outside panel mode, a long press on the attachment name is forwarded to the whole row.
        if (!isPanel) {
            if (attachmentNameView != null) {
                attachmentNameView.setOnLongClickListener(v -> onMessageLongClick(itemView, v));
            }
        }

        if (commentView != null) {
            // Sets the comment color from the theme attribute once here rather than on every bind.
            commentView.setTextColor(ThemeColors.getColor(commentView, R.attr.colorOnSurface));

            // Of these callbacks, only image clicks and long clicks do anything; element, view and
            // action clicks are ignored.
            commentView.setOnViewClickListener(new FlexibleRichTextView.RichTextClickListener() {
                @Override
                public void onViewAction(View richTextElement) {
                }

                @Override
                public void onImageClick(ImageView element) {
                    // The image's tag is read as the link text; an empty or missing tag does
                    // nothing.
                    String tag = (String) element.getTag();
                    if (!TextUtils.isEmpty(tag)) {
                        URL url = null;
                        try {
                            url = new URL(tag);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                        UIDeviceHelper.openWebUrl(ApplicationDelegate.getContext(), url);
                    }
                }

                @Override
                public void onElementClick(RichTextElement element) {

                }

                @Override
                public boolean onViewLongClick(View editText) {
                    // Forwards the long press to the row so the row's own long-click handling
                    // runs, and returns true so the rich text view does not handle it further.
                    itemView.performLongClick();
                    return true;
                }

                @Override
                public void onViewClick(View view) {

                }
            });
            // A plain long press on the comment view is routed the same way as one on the rich
            // text content.
            commentView.setOnLongClickListener(v -> onCommentLongClick(itemView, v));
        }
    }

    /**
     * Fills the separate date view when the layout has one; bind calls it for every feed before
     * the type switch.
     */
    private void setDateTime(long timestamp) {
        if (dateTimeView != null) {
            dateTimeView.setText(DateFormatUtils.formatTodayOrDate(timestamp));
        }
    }

    /**
     * Unlike bindPlainText, an empty or null message is replaced with an empty string before it is
     * shown.
     */
    private void bindTextMessage(Feed2 feed) {
        if (timeView != null) {
            timeView.setText(DateFormatUtils.formatTodayOrDate(feed.getTimestamp()));
        }

        if (commentView != null) {
            if (maxLines != 0) {
                commentView.setMaxLines(maxLines);
            }
            if (ellipsize != null) {
                commentView.setEllipsize(ellipsize);
            }

            String message = BinderFlowUtil.getFeedMessage(feed);
            commentView.setText((!TextUtils.isEmpty(message) ? message : ""));
        }

        // Only a type 1200 feed whose signature file has status2 of 40 and at least one signee can
        // show the decline reason. bind hides that view first, so every other feed leaves it gone.
        if (feed.getFeedType() == 1200) {
            SignatureFile signatureFile = feed.getFeedSignatureFile();
            if (signatureFile != null && signatureFile.getStatus2() == 40 && signatureFile.getSignees() != null && !signatureFile.getSignees().isEmpty()) {
                String message = feed.getFeedSignatureSignee().getMessage();
                if (declineReasonView != null && !TextUtils.isEmpty(message)) {
                    declineReasonView.setVisibility(View.VISIBLE);
                    // Wraps the reason in curly quotes; for example, a message of Too late is
                    // shown as “Too late”.
                    declineReasonView.setText(String.format("“%s”", message));
                }
            }
        }
    }

    private void bindReactions(Feed2 feed) {
        // Nothing changes when the layout has no reaction view, so a recycled row keeps whatever
        // visibility it had.
        if (reactionView != null && feed != null) {
            if (BinderUtil.isLocalAllowed()) {
                reactionView.setVisibility(View.VISIBLE);
                // Stores the feed on the view so the three reaction callbacks can report which
                // feed was tapped.
                reactionView.setTag(feed);
                reactionView.initWithReactions(feed.getAllReactions());
                reactionView.setOnNewReaction(this::onNewReactionClick);
                reactionView.setOnReactionClick(this::onReactionClick);
                reactionView.setOnReactionLongClick(this::onReactionLongClick);
            } else {
                reactionView.setVisibility(View.GONE);
            }
        }
    }

    // 110
    private void bindPlainText(Feed2 feed) {
        if (timeView != null) {
            timeView.setText(DateFormatUtils.formatTodayOrDate(feed.getTimestamp()));
        }

        if (commentView != null) {
            if (maxLines != 0) {
                commentView.setMaxLines(maxLines);
            }
            if (ellipsize != null) {
                commentView.setEllipsize(ellipsize);
            }

            commentView.setText(BinderFlowUtil.getFeedMessage(feed));
        }
    }

    /**
     * Maps the feed type to an icon, and tints only the meeting types and 240 and 270 with the
     * primary color. For example, 801 gets the tinted reschedule icon, while 606 gets the untinted
     * remove-attachment icon.
     */
    private void bindOperationIcon(Feed2 feed) {
        int resId = 0;
        boolean shouldTint = false;
        switch (feed.getFeedType()) {
            case 104:
            case 262:
            case 611:
                resId = R.drawable.ic_delete_msg;
                break;
            case 230:
            case 271:
                resId = R.drawable.ic_annotation;
                break;
            case 240:
            case 270:
                shouldTint = true;
                resId = R.drawable.ic_flow_modify;
                break;
            case 606:
            case 1206:
            case 1231:
                resId = R.drawable.ic_flow_remove_attachment;
                break;
            case 801:
                shouldTint = true;
                resId = R.drawable.ic_flow_reschedule_meeting;
                break;
            case 800:
            case 802:
                shouldTint = true;
                resId = R.drawable.ic_flow_start_meeting;
                break;
            case 803:
                shouldTint = true;
                resId = R.drawable.ic_flow_end_meeting;
                break;
            case 804:
                shouldTint = true;
                resId = R.drawable.ic_flow_meeting_recording;
                break;
            case 805:
                shouldTint = true;
                resId = R.drawable.ic_flow_canceled_meet;
                break;
            case 806:
                shouldTint = true;
                resId = R.drawable.ic_flow_rename_meeting;
                break;
        }

        // For a type not listed above, resId stays 0 and the icon view is left as it was.
        if (operationIcon != null && resId != 0) {
            operationIcon.setImageResource(resId);
            // Only the types marked shouldTint get a color filter here. Other types have the
            // filter cleared.
            if (shouldTint) {
                operationIcon.setColorFilter(ThemeColors.getColor(operationIcon, R.attr.colorPrimary));
            } else {
                operationIcon.clearColorFilter();
            }
        }
    }

    // bind info text, sub info, error info
    private void bindInfo(Feed2 feed) {
        if (feed == null) {
            return;
        }

        bindOperationIcon(feed);

        // Restores the layout's original colors first, so a row recycled from a type 610 feed does
        // not keep the error color.
        if (infoView != null && defaultInfoColors != null) {
            infoView.setTextColor(defaultInfoColors);
        }

        if (feed.getFeedType() == 610) {
            if (infoView != null) {
                infoView.setTextColor(ThemeColors.getColor(infoView, R.attr.colorError));
            }
        } else if (feed.getFeedType() == 1200) {
            SignatureFile signatureFile = feed.getFeedSignatureFile();
            // Returning here means a type 1200 feed without a signature file never gets its info
            // text set below.
            if (signatureFile == null) {
                return;
            }
            // For other statuses the sub-info view is not touched here; bind hides it before
            // calling this method.
            if (signatureFile.getStatus2() == 40) {
                SigningTask signee = feed.getFeedSignatureSignee();
                if (subInfoView != null && signee != null) {
                    String reason = signee.getMessage();
                    if (TextUtils.isEmpty(reason)) {
                        subInfoView.setVisibility(View.GONE);
                    } else {
                        // The reason is wrapped using the double_quotation string resource, and
                        // the view is shown only when the reason is not empty.
                        subInfoView.setText(ApplicationDelegate.getFormattedString(R.string.double_quotation, reason));
                        subInfoView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        String infoText = BinderFlowUtil.getFeedMessage(feed);
        if (infoView != null) {
            infoView.setText(infoText);
        }
    }

    /**
     * Types 1217 and 1239 build a sentence from the first action agent's rule list. All other
     * types show the display name of item, which bind passes as the feed's target folder.
     */
    private void bindRichText(Feed2 feed, Feed item) {
        bindSender(feed);

        if (feed.getFeedType() == 1217 || feed.getFeedType() == 1239) {
            List<Transaction.ActionAgent> actionAgents;

            // Type 1239 reads its agent configs from the activity transaction, and type 1217 reads
            // them from the signature file.
            if (feed.getFeedType() == 1239) {
                actionAgents = feed.getActivityTransaction().getActionAgentConfigs();
            } else {
                actionAgents = feed.getFeedSignatureFile().getActionAgentConfigs();
            }

            if (actionAgents != null && !actionAgents.isEmpty()) {


                List<String> stringList = new ArrayList<>();

                try {
                    // Only the first agent's config is parsed, as a JSON object holding a rules
                    // array of objects that each have a type.
                    JSONObject jsonObject = new JSONObject(actionAgents.get(0).getAgentConfig());
                    JSONArray rules = jsonObject.getJSONArray("rules");
                    for (int i = 0; i < rules.length(); i++) {
                        JSONObject rule = rules.getJSONObject(i);
                        String type = rule.getString("type");
                        // A rule type not listed below adds nothing, so a config made only of
                        // unknown rules leaves the comment text unchanged.
                        switch (type) {
                            case "SET_TITLE":
                                stringList.add(ApplicationDelegate.getString2(R.string.setting_the_action_title));
                                break;
                            case "SET_DESCRIPTION":
                                stringList.add(ApplicationDelegate.getString2(R.string.updating_the_action_description));
                                break;
                            case "ADD_ATTACHMENTS":
                                stringList.add(ApplicationDelegate.getString2(R.string.attaching_files));
                                break;
                            case "REPLACE_ESIGN_DOC":
                                stringList.add(ApplicationDelegate.getString2(R.string.replacing_the_e_sign_document));
                                break;
                            case "PREFILL_FORM":
                                stringList.add(ApplicationDelegate.getString2(R.string.pre_filling_form_fields));
                                break;
                        }
                    }
                } catch (JSONException e) {
                    // A config that cannot be parsed, or lacks "rules" or "type", is logged and
                    // the entries read so far are kept.
                    e.printStackTrace();
                }

                // For one entry A, the text is Prepared_with_A formatted with A. For two entries A
                // and B, beforeLast is A and last is B. For three entries A, B and C, beforeLast
                // becomes A, B followed by a comma and space, and last is C. With no entries, the
                // text is left as it was.
                if (stringList.size() == 1) {
                    commentView.setText(ApplicationDelegate.getFormattedString(R.string.Prepared_with_A, stringList.get(0)));
                } else if (stringList.size() > 1) {
                    String beforeLast = String.join(", ", stringList.subList(0, stringList.size() - 1));
                    if (stringList.size() > 2) {
                        beforeLast += ", ";
                    }
                    String last = stringList.get(stringList.size() - 1);
                    commentView.setText(ApplicationDelegate.getFormattedString(R.string.Prepared_with_A_and_B, beforeLast, last));
                }
            }
        } else {
            // Line limit and ellipsize are applied only on this branch, not to the 1217 and 1239
            // sentences.
            if (commentView != null && item != null) {
                if (maxLines != 0) {
                    commentView.setMaxLines(maxLines);
                }
                if (ellipsize != null) {
                    commentView.setEllipsize(ellipsize);
                }

                String content = FileUtils.getDisplayName(item);
                if (item.isModified()) {
                    // marker appended to edited content
                    content += "~!@#_EDIT_TAG_~!@#";
                }
                commentView.setText(content);
            }
        }
    }

    // 108
    private void bindSimpleText(Feed2 feed) {
        if (timeView != null) {
            timeView.setText(DateFormatUtils.formatTodayOrDate(feed.getTimestamp()));
        }

        if (commentView != null) {
            if (maxLines != 0) {
                commentView.setMaxLines(maxLines);
            }
            if (ellipsize != null) {
                commentView.setEllipsize(ellipsize);
            }

            commentView.setText(BinderFlowUtil.getFeedMessage(feed));
        }
    }

    // 107
    private void bindFormattedText(Feed2 feed) {
        if (timeView != null) {
            timeView.setText(DateFormatUtils.formatTodayOrDate(feed.getTimestamp()));
        }

        if (commentView != null) {
            if (maxLines != 0) {
                commentView.setMaxLines(maxLines);
            }
            if (ellipsize != null) {
                commentView.setEllipsize(ellipsize);
            }

            commentView.setText(BinderFlowUtil.getTransFeedContent(feed));
        }
    }

    /**
     * Sets the avatar and actor line here, and leaves the rest of the file or audio row to
     * actionBinder.
     */
    private void bindFileItem(DecoratedFeed decoratedFeed) {
        Feed2 feed = decoratedFeed.getFeed();

        bindSender(feed);

        if (actionBinder != null) {
            actionBinder.bind(decoratedFeed);
        }
    }

    private void bindAttachment(Feed2 feed) {
        bindSender(feed);

        BinderReference reference = null;
        // The reference comes from the to-do for 606, from the signature for 1206 and from the
        // transaction for 1231. Any other type leaves it null, so the name is untouched and the
        // row is treated as not deleted.
        if (feed.getFeedType() == 606) {
            reference = feed.getTodoReference();
        } else if (feed.getFeedType() == 1206) {
            reference = feed.getSignatureReference();
        } else if (feed.getFeedType() == 1231) {
            reference = feed.getTransactionReference();
        }

        boolean isDeleted = false;
        if (reference != null) {
            isDeleted = reference.isDeleted();
            String attachmentName = BinderItemChecks.getFirstTitle(reference);
            if (attachmentNameView != null) {
                // An empty title blanks the name.
                if (!TextUtils.isEmpty(attachmentName)) {
                    attachmentNameView.setText(attachmentName);
                } else {
                    attachmentNameView.setText("");
                }
            }
        }

        // isServerFeed picks the indicator: true shows the attachment icon, and false shows the
        // sending progress bar instead.
        if (feed.isServerFeed()) {
            if (attachmentIcon != null) {
                attachmentIcon.setVisibility(View.VISIBLE);
            }
            if (sendingProgress != null) {
                sendingProgress.setVisibility(View.GONE);
            }
        } else {
            if (attachmentIcon != null) {
                attachmentIcon.setVisibility(View.GONE);
            }
            if (sendingProgress != null) {
                sendingProgress.setVisibility(View.VISIBLE);
            }
        }

        // Hides reactions even though bindReactions showed them earlier in bind; this works only
        // because bind runs bindReactions before this method.
        if (isDeleted) {
            if (deleteInfoView != null) {
                deleteInfoView.setVisibility(View.VISIBLE);
            }
            if (attachmentNameView != null) {
                attachmentNameView.setTextColor(ThemeColors.getColor(attachmentNameView, R.attr.colorOnDisabled));
            }
            if (reactionView != null) {
                reactionView.setVisibility(View.GONE);
            }
        } else {
            if (deleteInfoView != null) {
                deleteInfoView.setVisibility(View.GONE);
            }
            if (attachmentNameView != null) {
                attachmentNameView.setTextColor(ThemeColors.getColor(attachmentNameView, R.attr.colorPrimary));
                // setForceDarkAllowed exists from API 29 (Q) on; turning it off keeps the system's
                // forced dark mode from altering the primary link color set just above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    attachmentNameView.setForceDarkAllowed(false);
                }
            }
        }
    }

    /**
     * Shows the actor's avatar, or their initials, and the actor line. Several binders call it, so
     * it may run more than once in a single bind, as with bindInfoAndAttachment.
     */
    private void bindSender(Feed2 feed) {
        BoardUserGroup group = feed.getActorId2();

        String url = null;
        if (group != null) {
            url = AvatarUtils.getAvatarPath(group);
        }

        if (externalIndicator != null) {
            externalIndicator.setVisibility(ChatIndicatorUtil.shouldShowExternalIndicator(group) ? View.VISIBLE : View.GONE);
        }

        // Example: binding feed A sets seq to 1 and starts a download. The row is then rebound to
        // B, which sets seq to 2, so A's later callback sees 1 differs from 2 and drops its
        // result.
        final int seq = ++avatarBindSeq;
        if (avatarView != null) {
            // Downloads only when no avatar path is known yet and there is a group to download
            // for; otherwise the known path, possibly null, is shown directly.
            if (TextUtils.isEmpty(url) && group != null) {
                AvatarUtils.downloadAvatar(group, new EntityBase.OnDownloadListener() {
                    @Override
                    public void onComplete2(String entityId, String localUri) {
                        if (seq != avatarBindSeq) {
                            return;
                        }
                        avatarView.showAvatar(localUri, UserNames.getUserInitials(group));
                    }

                    @Override
                    public void onProgress(String s, long progress, long total) {

                    }

                    @Override
                    public void onError10(String entityId, int errorCode, String errorMessage) {
                        if (seq != avatarBindSeq) {
                            return;
                        }
                        // On a download error, an empty path is shown so the avatar view falls
                        // back to the initials.
                        avatarView.showAvatar("", UserNames.getUserInitials(group));
                    }
                });
            } else {
                avatarView.showAvatar(url, UserNames.getUserInitials(group));
            }
        }

        if (actorNameView != null) {
            // The actor line uses the same ActivityTextFormatter.getFileName text that bind puts
            // into the name-and-time view.
            String fileOperationInfo = ActivityTextFormatter.getFileName(feed);
            actorNameView.setText(fileOperationInfo);
        }
    }

    // bind info text and attachment
    private void bindInfoAndAttachment(Feed2 feed) {
        if (feed == null) {
            return;
        }

        // Sets the info text first; bindAttachment then adds the sender, the attachment name and
        // the delete and sending state.
        String infoText = BinderFlowUtil.getFeedMessage(feed);
        if (infoView != null) {
            infoView.setText(infoText);
        }

        bindAttachment(feed);
    }

    /**
     * Takes effect on the next bind that reaches a comment binder, not on text already shown.
     */
    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    /**
     * Like setMaxLines, this is only read during later binds.
     */
    public void setEllipsize(TextUtils.TruncateAt ellipsize) {
        this.ellipsize = ellipsize;
    }

    @Override
    public void bind(int position) {
        DecoratedFeed decoratedFeed = dataSource.getItemAt(position);

        // The tag is set before the null feed check, so an attachment click always reports the
        // item at this position.
        if (attachmentNameView != null) {
            attachmentNameView.setTag(decoratedFeed);
        }

        Feed2 feed = decoratedFeed.getFeed();
        if (feed == null) {
            return;
        }

        // These shared parts are set for every feed type before the type switch below.
        setDateTime(feed.getTimestamp());
        if (nameAndTimeView != null) {
            String name = ActivityTextFormatter.getFileName(feed);
            nameAndTimeView.setNameAndTime(name, DateFormatUtils.formatTodayOrDate(feed.getTimestamp()));
        }

        //Signature reason
        if (declineReasonView != null) {
            declineReasonView.setVisibility(View.GONE);
        }

        // Must run before the type switch, because bindAttachment may hide the reactions again for
        // a deleted reference.
        bindReactions(feed);

        // Any view type not listed below binds only the shared parts above.
        int type = FlowAdapter.viewTypeOf(feed);
        switch (type) {
            case 102:
                bindRichText(feed, ActivityTextFormatter.getTargetFolder(feed));
                break;
            case 103:
                bindFileItem(decoratedFeed);
                break;
            case 104:
                bindAttachment(feed);
                break;
            case 105:
                // Hidden before bindInfo, so only a type 1200 feed with a non-empty decline reason
                // makes it visible again.
                if (subInfoView != null) {
                    subInfoView.setVisibility(View.GONE);
                }
                bindInfo(feed);
                break;
            case 106:
                bindInfoAndAttachment(feed);
                break;
            case 107:
                bindFormattedText(feed);
                break;
            case 108:
                bindSimpleText(feed);
                break;
            case 109:
                bindTextMessage(feed);
                break;
            case 110:
                bindPlainText(feed);
                break;
            default:
                break;
        }
    }

    /**
     * Static helper used as the comment view's long-click lambda; returning true marks the event
     * as handled.
     */
    private static boolean onCommentLongClick(View itemView, View v) {
        itemView.performLongClick();
        return true;
    }

    /**
     * Like the other reaction callbacks, this reports the feed stored as the reaction view's tag,
     * meaning the feed bound most recently, and returns null as its Unit result.
     */
    private Unit onNewReactionClick(String reaction) {
        if (reactionListener != null) {
            reactionListener.onNewReaction((Feed2) reactionView.getTag());
        }
        return null;
    }

    private Unit onReactionClick(String reaction, Boolean reacted) {
        if (reactionListener != null) {
            reactionListener.onReactionClicked((Feed2) reactionView.getTag(), reaction, reacted);
        }
        return null;
    }

    private Unit onReactionLongClick(String reaction, List<String> reactors) {
        if (reactionListener != null) {
            reactionListener.onReactionLongClicked((Feed2) reactionView.getTag(), reaction, reactors);
        }
        return null;
    }

    /**
     * Used as the attachment name's long-click lambda outside panel mode, with the same forwarding
     * as onCommentLongClick.
     */
    private static boolean onMessageLongClick(View itemView, View v) {
        itemView.performLongClick();
        return true;
    }

    @Override
    public void onItemClick(View view, int position) {
    }

    @Override
    public void onClick(View v) {
        // Reads the clicked view's tag; when that tag is not a DecoratedFeed, the listener
        // receives null.
        Object object = v.getTag();
        DecoratedFeed decoratedFeed = null;
        if (object instanceof DecoratedFeed) {
            decoratedFeed = (DecoratedFeed) object;
        }
        int id = v.getId();
        // Tells the two click sources apart by view id, and other ids are ignored.
        if (id == R.id.iv_play_btn) {
            if (listener != null) {
                listener.onPlayClick(v, decoratedFeed);
            }
        } else if (id == R.id.tv_attachment_name) {
            if (listener != null) {
                listener.onAttachmentClick(v, decoratedFeed);
            }
        }
    }

    /**
     * Implemented by the screen that applies reaction changes; every call carries the feed whose
     * reaction bar was touched.
     */
    public interface ReactionListener {
        void onNewReaction(Feed2 feed2);

        void onReactionClicked(Feed2 feed2, String emoji, boolean selected);

        void onReactionLongClicked(Feed2 feed2, String emoji, List<String> participateIds);
    }

    /**
     * Implemented by the screen that plays media and opens attachments for the tapped row.
     */
    public interface ItemClickListener {
        void onPlayClick(View view, DecoratedFeed decoratedFeed);

        void onAttachmentClick(View view, DecoratedFeed decoratedFeed);
    }
}
