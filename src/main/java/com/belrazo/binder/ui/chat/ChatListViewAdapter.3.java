package com.belrazo.binder.ui.chat;

import app.branding.BrandingManager;
import app.core2.ApplicationDelegate;
import app.core2.CodecHolder;
import app.feed.filerequest.FeedItemFactory;
import app.feed.filerequest.IconType;
import app.feed.model.DecoratedFeed;
import app.image.ActivityTextFormatter;
import app.image.BinderActionUtil;
import app.image.BinderUtil;
import app.image.DateFormatUtils;
import app.image.DateTextFormatter;
import app.image.DurationFormatter;
import app.model.BinderReference;
import app.model.Feed2;
import app.model.Transaction;
import app.model.UserBinder;
import app.mvp.BaseFeedAdapter;
import app.signing.model.DocumentListResponse;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.gson.Gson;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.mepsdk.R;
import theme.ThemeColors;
import feature.FeatureFlags;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import style.ChatFeed;

/**
 * Chat feed adapter. Row views are recycled, so each bind method first resets the views it may
 * later show or hide, and then applies the state of the current item.
 */
public class ChatListViewAdapter extends BaseFeedAdapter<DecoratedFeed> implements View.OnClickListener, View.OnLongClickListener {
    private ChatFeed avatarLoader;
    private ColorFilter colorFilter;
    protected ChatTextFormatter chatHelper;
    private BitmapDrawable audioDrawable;
    private Bitmap cachedBitmap, cachedBitmap2;
    private BitmapDrawable cachedDrawable2, cachedDrawable3;
    private Context context;
    private int imageMaxHeight = BrandingManager.getInstance().getImageMaxHeight();
    private int outgoingTitleColor = 0;
    private int outgoingBodyColor = 0;
    private int outgoingTextColor = 0;
    private int outgoingSubtitleColor = 0;
    private int outgoingDetailColor = 0;
    private int outgoingAccentColor = 0;
    private int incomingTitleColor = 0;
    private int incomingBodyColor = 0;
    private int incomingTextColor = 0;
    private int incomingSubtitleColor = 0;
    private int incomingDetailColor = 0;
    private int actionMode = 0;
    private int lastRowType = 0;
    private int bubbleColor = 0;
    private int highlightColor = 0;
    private List<Boolean> continuationFlags;

    enum BadgeKind { QUOTE, FILE, MEET, TODO, TRANSACTION }

    /**
     * Binds an action card: title and subtitle, type icon and name, then either the signed
     * document summary (type 75) or the participant row, and finally the due date. When the
     * transaction is null, only the title and subtitle step has run.
     */
    private void bindActionCard(ViewHolder holder, DecoratedFeed item, Context context) {
        bindTitleAndSubtitle(holder, item, context);
        Transaction transaction = item.getFeed().getTransaction();
        if (transaction == null) return;
        bindTransactionHeader(holder, item);
        // Integration transactions load their own icon. All other transactions use a local
        // resource, which Glide also applies as the placeholder and the error image.
        if (FeedItemFactory.isIntegration(transaction)) {
            FeedItemFactory.loadIcon(this.context, transaction, holder.actionIcon, IconType.ACTION_ICON);
        } else {
            int iconRes = BinderActionUtil.getTransactionIconRes(transaction);
            RequestBuilder req = (RequestBuilder) Glide.with(context).load(iconRes).e0(iconRes);
            ((RequestBuilder) req.l(iconRes)).into(holder.actionIcon);
        }
        holder.createdText.setText(BinderActionUtil.getTransactionTypeName(transaction, true));
        int type = transaction.getType();
        // Type 75 reads its document list from the attached JSON and not from transaction
        // references.
        if (type == 75) {
            JSONObject docuSignData = transaction.getDocuSignData();
            if (docuSignData != null) {
                try {
                    JSONArray documentsArray = docuSignData.optJSONArray("documents");
                    // The "documents" array is wrapped under "data" so that Gson can map it onto
                    // DocumentListResponse. Any exception during this parse hides the whole
                    // document section.
                    JSONObject json = new JSONObject();
                    json.putOpt("data", documentsArray);
                    DocumentListResponse response = new Gson().fromJson(json.toString(), DocumentListResponse.class);
                    if (response != null && response.getDocuments() != null && response.getDocuments().size() > 0) {
                        holder.documentContainer.setVisibility(View.VISIBLE);
                        holder.documentName.setVisibility(View.VISIBLE);
                        holder.documentName.setText(response.getDocuments().get(0).getName());
                        // The first name is shown, and the count covers the rest. For example, 5
                        // documents show "+4" and exactly 10 show "+9". Anything above 10 shows
                        // "9+".
                        if (response.getDocuments().size() > 1) {
                            holder.documentCount.setVisibility(View.VISIBLE);
                            if (response.getDocuments().size() > 10) {
                                holder.documentCount.setText("9+");
                            } else {
                                holder.documentCount.setText(String.format("+%d", response.getDocuments().size() - 1));
                            }
                        } else {
                            holder.documentCount.setVisibility(View.GONE);
                        }
                    } else {
                        holder.documentContainer.setVisibility(View.GONE);
                        holder.documentName.setVisibility(View.GONE);
                        holder.documentCount.setVisibility(View.GONE);
                        holder.attachmentRow.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    holder.documentContainer.setVisibility(View.GONE);
                    holder.documentName.setVisibility(View.GONE);
                    holder.documentCount.setVisibility(View.GONE);
                    holder.attachmentRow.setVisibility(View.GONE);
                }
            } else {
                holder.documentContainer.setVisibility(View.GONE);
                holder.documentName.setVisibility(View.GONE);
                holder.documentCount.setVisibility(View.GONE);
                holder.attachmentRow.setVisibility(View.GONE);
            }
        } else {
            List<BinderReference> participants;
            // Type 30 keeps only the references accepted by isStatusFive. Type 50 never shows a
            // participant row, and every other type lists all references.
            if (type == 30) {
                participants = transaction.getTransactions(reference -> isStatusFive(reference));
            } else if (type != 50) {
                participants = transaction.getTransactions(null);
            } else {
                participants = null;
            }
            // An empty or null list hides both the participant row and the document views, so no
            // state is left over from a recycled row.
            if ((participants != null) && !participants.isEmpty()) {
                holder.attachmentRow.setVisibility(View.VISIBLE);
                bindParticipants(holder, participants);
            } else {
                holder.documentContainer.setVisibility(View.GONE);
                holder.documentName.setVisibility(View.GONE);
                holder.documentCount.setVisibility(View.GONE);
                holder.attachmentRow.setVisibility(View.GONE);
            }
        }
        int status = transaction.getStatus();
        long expirationDate = transaction.getExpirationDate();
        if (holder.dueDateText != null) {
            // The due date is visible only when an expiration is set and the status is below 30.
            // Its text and color are still refreshed whenever an expiration exists.
            holder.dueDateText.setVisibility((expirationDate > 0 && status < 30) ? View.VISIBLE : View.GONE);
        }
        if (expirationDate > 0 && holder.dueDateText != null) {
            holder.dueDateText.setTextColor(ThemeColors.getColor(this.context, R.attr.colorOnSurfaceVariant, 0));
            holder.dueDateText.setText(DateFormatUtils.formatDueDate(this.context, expirationDate, status >= 30));
        }
    }

    /**
     * Appends " - " plus the local timestamp to the formatted message. The link movement method
     * makes spans in the text clickable.
     */
    private void bindTitleLine(ViewHolder holder, DecoratedFeed item, Context context) {
        Feed2 feed = item.getFeed();
        String txtDate = " - " + DateTextFormatter.formatDateTimeLocal(item.getFeed().getTimestamp());
        SpannableStringBuilder builder = chatHelper.buildSpannable(context, item).append(txtDate);
        final int status = feed.getStatus();
        if (status == 10 || status == 20 || status == 30) {
            if (holder.messageText != null) {
                holder.messageText.setText(builder);
                holder.messageText.setMovementMethod(LinkMovementMethod.getInstance());
            }
        } else {
            holder.messageText.setText(builder);
            holder.messageText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * The quote block is bound only when the feed carries a transaction reference. Its deleted
     * flag and the item's restricted flag decide how it renders.
     */
    private void bindQuoteSection(ViewHolder holder, DecoratedFeed item) {
        if (item == null) return;
        BinderReference quote = item.getFeed().getTransactionReference();
        if (quote != null) {
            bindQuoteContent(holder, quote, quote.isDeleted(), item.isRestricted());
        }
    }

    /**
     * Puts the task-related views back to their defaults. Unlike bindTitleAndSubtitle, this leaves
     * the status view visible.
     */
    private static void resetViewHolder(ViewHolder holder) {
        if (holder.stepsView != null) holder.stepsView.setVisibility(View.GONE);
        if (holder.assigneeView != null) holder.assigneeView.setVisibility(View.GONE);
        if (holder.dueDateText != null) holder.dueDateText.setVisibility(View.GONE);
        if (holder.progressView != null) holder.progressView.setVisibility(View.GONE);
        if (holder.statusView != null) holder.statusView.setVisibility(View.VISIBLE);
        if (holder.reminderView != null) holder.reminderView.setVisibility(View.GONE);
    }

    /**
     * Binds a meeting card. The first block restores defaults for every view this method may
     * change, because a recycled row can carry any earlier meeting state.
     */
    private void bindMeetingCard(ViewHolder holder, DecoratedFeed item, Context context) {
        if (item == null) return;
        if (holder.repeatText != null) {
            holder.repeatText.setVisibility(View.GONE);
        }
        if (holder.messageText != null) {
            holder.messageText.setVisibility(View.GONE);
            holder.messageText.setMaxLines(1);
            holder.messageText.setTypeface(holder.messageText.getTypeface(), Typeface.ITALIC);
        }
        if (holder.titleText != null) {
            holder.titleText.setVisibility(View.GONE);
            holder.titleText.setTextColor(ThemeColors.getViewColor(holder.titleText, R.attr.colorOnSurface));
        }
        if (holder.recordingButton != null) {
            holder.recordingButton.setVisibility(View.GONE);
        }
        if (holder.infoContainer != null) holder.infoContainer.setVisibility(View.VISIBLE);
        if (holder.joinContainer != null) holder.joinContainer.setVisibility(View.GONE);
        if (holder.scheduleContainer != null) {
            holder.scheduleContainer.setVisibility(View.VISIBLE);
        }
        if (holder.deletedBadge != null) {
            holder.deletedBadge.setVisibility(View.GONE);
        }
        if (holder.dateTimeText != null) holder.dateTimeText.setVisibility(View.GONE);
        if (holder.meetActionContainer != null) holder.meetActionContainer.setVisibility(View.VISIBLE);
        if (holder.meetIcon != null) holder.meetIcon.clearColorFilter();

        Feed2 feed = item.getFeed();
        UserBinder meet = feed.getMeet();
        // When the meeting has no display name, the feed's topic is used instead.
        String meetName = (meet != null) ? meet.getDisplayName() : null;
        if (TextUtils.isEmpty(meetName)) {
            meetName = feed.getMeetTopic();
        }
        // A deleted meeting shows only the badge and the greyed topic, then returns early. The
        // type-specific text, date and icon steps below do not run for it.
        if (feed.isMeetDeleted()) {
            String desc = feed.getMeetTopic();
            if (holder.deletedBadge != null) {
                holder.deletedBadge.setVisibility(View.VISIBLE);
            }
            if (holder.titleText != null) {
                holder.titleText.setText(desc);
                holder.titleText.setTextColor(ThemeColors.getViewColor(holder.titleText, R.attr.colorOnDisabled));
                holder.titleText.setVisibility(View.VISIBLE);
            }
            holder.meetIcon.setImageResource(R.drawable.ic_meet_cancel_badge);
            holder.meetIcon.setVisibility(View.GONE);
            if (holder.meetActionContainer != null) {
                holder.meetActionContainer.setVisibility(View.GONE);
            }
            return;
        }
        holder.deletedBadge.setVisibility(View.GONE);

        int incomingTitle, incomingDesc, iconTint;
        // Restricted items are drawn with the outgoing palette, and other items with the incoming
        // palette. A value of 0 means no color was configured, and later steps keep the theme
        // color in that case.
        if (item.isRestricted()) {
            incomingTitle = outgoingTitleColor;
            iconTint = outgoingTextColor;
            incomingDesc = outgoingBodyColor;
        } else {
            incomingTitle = incomingTitleColor;
            iconTint = incomingTextColor;
            incomingDesc = incomingBodyColor;
        }

        int msgId;
        boolean showInfo;
        boolean showDateTime;
        boolean showStartDate;
        int feedType = feed.getFeedType();
        // Feed type 802 shows the Join button only when the last status is 20 and the meeting
        // started no earlier than its scheduled start. Otherwise it falls back to a "started" info
        // line.
        if (feedType == 802) {
            if ((feed.getMeetLastStatus() != 20) || (feed.getMeetStartedTime() < meet.getMeetStartTime())) {
                if (holder.infoContainer != null) {
                    holder.infoContainer.setVisibility(View.VISIBLE);
                }
                if (holder.joinContainer != null) {
                    holder.joinContainer.setVisibility(View.GONE);
                }
                msgId = R.string.Stared_x;
                showInfo = true;
                showStartDate = true;
            } else {
                if (holder.infoContainer != null) holder.infoContainer.setVisibility(View.GONE);
                if (holder.joinContainer != null) holder.joinContainer.setVisibility(View.VISIBLE);
                if (holder.joinButton != null) {
                    holder.joinButton.setTag(item);
                    // When the meeting session is the one already running, the button reads
                    // Rejoin.
                    if (LiveMeetManager.isCurrentMeet(meet.getMeetSessionKey())) {
                        holder.joinButton.setText(R.string.Rejoin);
                    } else {
                        holder.joinButton.setText(R.string.Join);
                    }
                }
                if (holder.startedText != null) {
                    holder.startedText.setText(ApplicationDelegate.getFormattedString(R.string.x_has_started, meetName));
                }
                msgId = 0;
                showInfo = false;
                showStartDate = false;
            }
            showDateTime = true;
        } else if (feedType == 803) {
            msgId = R.string.Ended_x;
            showInfo = true;
            showStartDate = true;
            showDateTime = true;
        } else if (feedType == 800) {
            msgId = 0;
            showInfo = false;
            showStartDate = false;
            showDateTime = true;
        } else if (feedType == 804) {
            // Recording feeds swap the schedule block for the recording button, allow two message
            // lines and show no date line.
            msgId = R.string.flow_available_recording_for;
            if (holder.scheduleContainer != null) {
                holder.scheduleContainer.setVisibility(View.GONE);
            }
            if (holder.recordingButton != null) {
                holder.recordingButton.setVisibility(View.VISIBLE);
                holder.recordingButton.setTag(item);
            }
            if (holder.recordingLabel != null) {
                holder.recordingLabel.setText(R.string.meeting_recording);
            }
            if (holder.messageText != null) {
                holder.messageText.setMaxLines(2);
            }
            showInfo = true;
            showStartDate = true;
            showDateTime = false;
        } else if (feedType == 805) {
            msgId = R.string.Removed_x;
            showInfo = true;
            showStartDate = true;
            showDateTime = true;
        } else if (feedType == 806) {
            msgId = R.string.Renamed_x;
            showInfo = true;
            showStartDate = true;
            showDateTime = true;
        } else if (feedType == 801) {
            msgId = R.string.Rescheduled_x;
            showInfo = true;
            showStartDate = true;
            showDateTime = true;
        } else {
            msgId = 0;
            showInfo = false;
            showStartDate = true;
            showDateTime = true;
        }

        if (holder.titleText != null && incomingTitle != 0) {
            holder.titleText.setTextColor(incomingTitle);
        }
        if (holder.messageText != null && iconTint != 0) {
            holder.messageText.setTextColor(iconTint);
        }
        if (showInfo && holder.messageText != null) {
            boolean notFound = TextUtils.isEmpty(meetName);
            // "[ICONTAG]" is a 9-character placeholder that the image span below covers with the
            // meeting badge. The color span starts right after it, so only the meeting name is
            // tinted.
            String txt = ApplicationDelegate.getFormattedString(msgId, " [ICONTAG] " + meetName);
            SpannableString str = new SpannableString(txt);
            ImageSpan prefix = createBadgeSpan(item, BadgeKind.MEET);
            str.setSpan(prefix, txt.indexOf("[ICONTAG]"), txt.indexOf("[ICONTAG]") + 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // color the meeting name only when there is one
            if (!notFound) {
                if (incomingDesc != 0) {
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(incomingDesc);
                    str.setSpan(colorSpan, txt.indexOf("[ICONTAG]") + 9, txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if ((feedType == 804) || (feedType == 801)) {
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(ThemeColors.getColor(this.context, R.attr.colorOnSurfaceVariant, 0));
                    str.setSpan(colorSpan, txt.indexOf("[ICONTAG]") + 9, txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            holder.messageText.setText(str);
            holder.messageText.setVisibility(View.VISIBLE);
        } else if (holder.titleText != null) {
            holder.titleText.setText(meetName);
            holder.titleText.setVisibility(View.VISIBLE);
        }
        if (showDateTime){
            if (holder.dateTimeText!=null) {
                holder.dateTimeText.setVisibility(View.VISIBLE);

                // Started and ended feeds show the actual start or end moment. Other feeds show
                // the scheduled start followed by the duration.
                if ((feedType == 802) || (feedType == 803)) {
                    if (feedType == 802) {
                        final String readableStartTime = DateUtils.formatDateTime(getAdapterContext(), feed.getMeetStartedTime(),
                                (0x00000015 | AndroidUtils.getTimeFormatFlags(getAdapterContext())));
                        holder.dateTimeText.setText(readableStartTime);
                    } else {
                        final String readableStartTime = DateUtils.formatDateTime(getAdapterContext(), feed.getMeetEndedTime(),
                                (0x00000015 | AndroidUtils.getTimeFormatFlags(getAdapterContext())));
                        holder.dateTimeText.setText(readableStartTime);
                    }

                } else {
                    final String readableStartTime = DateUtils.formatDateTime(getAdapterContext(), feed.getMeetScheduleStartTime(),
                            (0x00000015 | AndroidUtils.getTimeFormatFlags(getAdapterContext())));
                    // The duration is the scheduled end minus the scheduled start in milliseconds.
                    // For example, 3,600,000 ms is formatted as one hour.
                    final String readableDuration = DurationFormatter.formatDuration(getAdapterContext(),
                            feed.getMeetScheduleEndTime() - feed.getMeetScheduleStartTime());

                    final String txtDateTime = String.format("%s - %s", readableStartTime, readableDuration);
                    holder.dateTimeText.setText(txtDateTime);
                }
            }
        } else {
            if (holder.dateTimeText != null) holder.dateTimeText.setVisibility(View.GONE);
        }
        if (showDateTime) {
            if (holder.repeatText != null) {
                holder.repeatText.setVisibility(View.GONE);
                // Repeat text applies only to scheduled meetings. It needs both a codec and the
                // meeting, and a null parse leaves the view hidden.
                if ((feedType != 802) && (feedType != 803)) {
                    final CodecHolder codecHolder = ApplicationDelegate.getInstance().getCodecHolder();
                    if (codecHolder != null && meet != null) {
                        RepeatEntity repeat = codecHolder.getCodec().parseRepeat(meet.getRrule());
                        if (repeat != null) {
                            String repeatText = ApplicationDelegate.getString2(R.string.Repeat) + " ";
                            // A frequency type of 0 still sets the text but keeps the view hidden.
                            if (repeat.getFreqType() != 0) {
                                repeatText += BinderUtil.getRepeatText(repeat);
                                holder.repeatText.setVisibility(View.VISIBLE);
                            }
                            String endDate;
                            // End type 4 shows the "Never" string. Every other end type formats
                            // the repeat end date with the abbreviated weekday and month plus the
                            // year.
                            if (repeat.getEndType() != 4) {
                                endDate = DateUtils.formatDateTime(this.context, repeat.getEndDate().getTime(),
                                        DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH);
                            } else {
                                endDate = this.context.getString(R.string.Never);
                            }
                            final String fullEndDateDes = repeatText + " \n" + this.context.getString(R.string.End_Repeat) + ": " + endDate;
                            holder.repeatText.setText(fullEndDateDes);
                        }
                    }
                }
            }
        } else if (holder.repeatText != null) {
            holder.repeatText.setVisibility(View.GONE);
        }

        if (holder.meetIcon != null) {
            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int color;
            // Cards that show a start date use the due-date icon aligned to the top. Other cards
            // use the meeting icon, centered vertically.
            if (showStartDate) {
                holder.meetIcon.setImageResource(R.drawable.ic_flow_due_date);
                holder.meetIcon.setColorFilter(ThemeColors.getViewColor(holder.meetIcon, R.attr.colorOnSurfaceVariant));
                imageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                // From here on, incomingTitle is reused as the repeat-text color. In this branch
                // it falls back to the surface color when no title color was configured.
                color = incomingTitle == 0 ? ThemeColors.getColor(this.context, R.attr.colorOnSurface, 0) : incomingTitle;
                if (incomingTitle == 0) {
                    incomingTitle = ThemeColors.getColor(this.context, R.attr.colorOnSurface, 0);
                }
            } else {
                holder.meetIcon.setImageResource(R.drawable.ic_meet);
                holder.meetIcon.setColorFilter(colorFilter);
                imageParams.addRule(RelativeLayout.CENTER_VERTICAL);

                color = incomingDesc == 0 ? ThemeColors.getColor(this.context, R.attr.colorOnSurfaceVariant, 0) : incomingDesc;
                // Without a start date, the repeat text takes the description color, or the
                // variant color when none is set.
                incomingTitle = incomingDesc == 0 ? ThemeColors.getColor(this.context, R.attr.colorOnSurfaceVariant, 0) : incomingDesc;
            }
            holder.meetIcon.setLayoutParams(imageParams);
            holder.meetIcon.setVisibility(View.VISIBLE);

            if (iconTint != 0) {
                // The multiply value 0xFF000000 zeroes the RGB channels, and the add value puts in
                // the tint. The icon's pixels therefore take the configured color while keeping
                // their own alpha.
                holder.meetIcon.setColorFilter(new LightingColorFilter(0xFF000000, iconTint));
            }
            if (holder.dateTimeText != null) {
                holder.dateTimeText.setTextColor(color);
            }
            if (holder.repeatText != null) {
                holder.repeatText.setTextColor(incomingTitle);
            }
        }
    }

    /**
     * Hides the task extras and sets the title and subtitle from the transaction. The subtitle
     * view is hidden when the subtitle is null or empty.
     */
    private void bindTitleAndSubtitle(ViewHolder holder, DecoratedFeed item, Context context) {
        Transaction trans = item.getFeed().getTransaction();
        if (holder.stepsView != null) holder.stepsView.setVisibility(View.GONE);
        if (holder.assigneeView != null) holder.assigneeView.setVisibility(View.GONE);
        if (holder.dueDateText != null) holder.dueDateText.setVisibility(View.GONE);
        if (holder.progressView != null) holder.progressView.setVisibility(View.GONE);
        if (holder.statusView != null) holder.statusView.setVisibility(View.GONE);
        if (trans != null) {
            if (holder.titleText != null) {
                holder.titleText.setText(trans.getTitle());
            }
            String subtitle = trans.getSubTitle();
            if (TextUtils.isEmpty(subtitle)) {
                if (holder.subtitleText != null) holder.subtitleText.setVisibility(View.GONE);
            } else {
                if (holder.subtitleText != null) {
                    holder.subtitleText.setVisibility(View.VISIBLE);
                    holder.subtitleText.setText(subtitle);
                }
            }
        }
    }

    /**
     * Loads the colors from the chat feed style, where every incoming slot and every outgoing slot
     * shares one color. When the feature flag is enabled, the outgoing text slots are then
     * overridden with the configured resource color, while the accent color is kept.
     */
    private void initIcons() {
        ChatFeed loader = this.avatarLoader;
        if (loader != null) {
            bubbleColor = loader.getBubbleColor();
            lastRowType = loader.getLastRowType();
            incomingTitleColor = loader.getIncomingTextColor();
            incomingBodyColor = loader.getIncomingTextColor();
            incomingTextColor = loader.getIncomingTextColor();
            incomingSubtitleColor = loader.getIncomingTextColor();
            incomingDetailColor = loader.getIncomingTextColor();
            actionMode = loader.getActionMode();
            outgoingTitleColor = loader.getOutgoingTextColor();
            outgoingBodyColor = loader.getOutgoingTextColor();
            outgoingTextColor = loader.getOutgoingTextColor();
            outgoingSubtitleColor = loader.getOutgoingTextColor();
            outgoingDetailColor = loader.getOutgoingTextColor();
            outgoingAccentColor = loader.getOutgoingAccentColor();
        }

        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_chat_feed_outgoing_text_color_config)) {
            int colorRes = R.color.mx_chat_feed_outgoing_text_color;
            outgoingTitleColor = ApplicationDelegate.getColor2(colorRes);
            outgoingBodyColor = ApplicationDelegate.getColor2(colorRes);
            outgoingTextColor = ApplicationDelegate.getColor2(colorRes);
            outgoingSubtitleColor = ApplicationDelegate.getColor2(colorRes);
            outgoingDetailColor = ApplicationDelegate.getColor2(colorRes);
        }
    }

    private void bindPlainText(ViewHolder holder, DecoratedFeed item, Context context) {
        item.getFeed();
        SpannableStringBuilder builder = chatHelper.buildSpannable(context, item);
        if (holder.messageText != null) {
            // Removes any line limit a recycled meeting row may have set.
            holder.messageText.setMaxLines(Integer.MAX_VALUE);
            holder.messageText.setText(builder);
            holder.messageText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private void bindHeader(ViewHolder holder, DecoratedFeed item) {
        bindPageHeader(holder, item);
        bindQuoteSection(holder, item);
    }

    /**
     * Positions 0 and 1, and any position at or beyond the count, always start a group.
     * continuationFlags must hold an entry for every position checked here.
     */
    private boolean isFirstInGroup(int position) {
        if (position > 1 && position < getCount()) {
            int prevPosition = position - 1;
            Feed2 prevFeed = getItem(prevPosition).getFeed();
            Feed2 currentFeed = getItem(position).getFeed();
            int prevType = getItem(prevPosition).getType();
            // a row continues the group when the previous row is an ordinary post by the same actor
            if (prevType != 17 && prevType != 18 && prevType != 3 && prevType != 26 && prevType != 29
                    && prevType != 30 && prevType != 31 && prevType != 33
                    && TextUtils.equals(prevFeed.getActor2().getUserId(), currentFeed.getActor2().getUserId())
                    && !continuationFlags.get(position)) {
                return false;
            }
        }
        return true;
    }

    private void bindFileMessage(ViewHolder holder, DecoratedFeed item, Context context) {
        Feed2 feed = item.getFeed();
        // A file attachment that is not highlighted only posts a state reset to run after the
        // current pass. The rest of the binding is skipped, as long as a progress bar exists.
        if (ActivityTextFormatter.isFileAttachment(feed) && !item.isHighlighted()) {
            if (holder.progressBar != null) {
                holder.progressBar.post(() -> resetItemState(item));
                return;
            }
        }

        boolean needsAction = item.needsAction();
        if (holder.actionView != null) {
            // The action view is hidden exactly when the item needs an action.
            holder.actionView.setVisibility(needsAction ? View.GONE : View.VISIBLE);
        }
        if (holder.downloadIcon != null) {
            holder.downloadIcon.setVisibility(item.isDownloadable() ? View.VISIBLE : View.GONE);
        }
        if (holder.progressBar != null) {
            holder.progressBar.setVisibility(item.isDownloadable() ? View.VISIBLE : View.GONE);
            // The progress percent is truncated to an int, so 42.9 is shown as 42.
            holder.progressBar.setProgress((int) feed.getProgressPercent());
        }
        applyHighlight(holder, item, true);
        bindContentExtras(holder, item, context);
        updateActionVisibility(holder, feed);
    }

    /**
     * Rebinds only the page header and the page content. The quote section and the other views
     * keep their current state.
     */
    private void bindPartialUpdate(ViewHolder holder, DecoratedFeed item, Context context) {
        bindPageHeader(holder, item);
        bindPageContent(holder, item);
    }
}
