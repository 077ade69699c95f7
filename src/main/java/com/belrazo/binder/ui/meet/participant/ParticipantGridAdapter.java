/*
 * Shows meeting participants as square grid tiles, with an extra tile for inviting attendees that
 * is a single shared SessionRoster recognised by reference. getItemViewType maps that tile to type
 * 0 and every other item to type 1. createView inflates the matching layout, stores a view holder
 * in the view's tag and sizes the tile, and bindView then fills the holder for the item at that
 * position. Tile and avatar sizes are worked out once from the screen metrics and cached in
 * fields. The constructor and clear both call updateInviteItem, which adds the invite tile when
 * the user's role and settings allow it.
 */
package com.belrazo.binder.ui.meet.participant;

import app.core2.ApplicationDelegate;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.CoverLoader;

import app.collab.MepCoreManager;

import app.model.SessionRoster;

import app.image.ImageRecycler;

import app.meet.client.MEPClientInternal;

import meet.config.MeetFeatureConfig;

import theme.ThemeColors;

import java.util.Comparator;

public class ParticipantGridAdapter extends ParticipantAdapter {

    /**
     * Child views are looked up once in createView. For the invite layout only inviteIcon and
     * subtitleText are filled and the rest stay null, so bindView reads the other fields only for
     * type-1 views.
     */
    private static class ParticipantViewHolder {
        public View bottomBar;
        public MXCoverView avatar;
        public ImageView audioIcon;
        public ImageView inviteIcon;
        public TextView nameText;
        public TextView subtitleText;
        public ImageView indicatorIcon;
        public ImageView avatarBackground;
    }
    /**
     * Edge length in pixels of a square tile, where 0 means it has not been computed yet. Nothing
     * in this class resets it, so every tile keeps the size measured for the first one.
     */
    private int columnSize = 0;
    /**
     * Edge length in pixels of the square avatar, computed once in the same way as columnSize.
     */
    private int itemSize = 0;

    // The invite item always sorts after every participant.
    private static Comparator<SessionRoster> participantOrder =
            new Comparator<SessionRoster>() {
                @Override
                public int compare(final SessionRoster item1,
                                   final SessionRoster item2) {
                    // A reference comparison is enough because only one invite instance exists.
                    // When both arguments are the invite item, the call falls through to
                    // compareParticipants.
                    if (item1 == inviteItem && item2 != inviteItem) {
                        return 1;
                    } else if (item1 != inviteItem && item2 == inviteItem) {
                        return -1;
                    }
                    return compareParticipants(item1, item2);
                }
            };
    /**
     * Built with null constructor arguments and with only getSsrc overridden, returning -1.
     * Because the field is static, every grid adapter adds this same instance.
     */
    public static final SessionRoster inviteItem = new SessionRoster(null, null, null) {
        @Override
        public long getSsrc() {
            return -1;
        }
    };

    public ParticipantGridAdapter(final Context context) {
        super(context);
        updateInviteItem();
    }

    private void sizeCover(final Context context, final ParticipantViewHolder viewHolder) {
        if (itemSize == 0) {
            // The avatar takes 58% of the height left after the bottom bar and is capped at 128dp.
            // For example, a columnSize of 510 and a bar height of 90 give (420 * 0.58) = 243px,
            // which is used whenever 128dp converts to more than that.
            itemSize = Math.min((int)((columnSize - viewHolder.bottomBar.getHeight()) * 0.58), UIDeviceHelper.dpToPx(context, 128.0f));
        }
        if (viewHolder.avatar != null) {
            final ConstraintLayout.LayoutParams layoutParam =
                    (ConstraintLayout.LayoutParams)viewHolder.avatar.getLayoutParams();
            layoutParam.width = itemSize;
            layoutParam.height = itemSize;
        }
    }

    private void sizeRow(final Context context, final View row) {
        // For example, a phone in portrait with widthPixels 1080, where 10dp converts to 30px,
        // gets 1080 / 2 - 30 = 510px per tile. In landscape the display height is divided instead
        // of the width.
        if (columnSize == 0) {
            // Tablets show three columns, phones two.
            if (AndroidUtils.isTablet(context)) {
                if (ApplicationDelegate.getContext().getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE) {
                    columnSize = ApplicationDelegate.getContext().getResources()
                            .getDisplayMetrics().heightPixels / 3 - UIDeviceHelper.dpToPx(ApplicationDelegate.getContext(), 10.0f);
                } else {
                    columnSize = ApplicationDelegate.getContext().getResources()
                            .getDisplayMetrics().widthPixels / 3 - UIDeviceHelper.dpToPx(ApplicationDelegate.getContext(), 10.0f);
                }
            } else {
                if (ApplicationDelegate.getContext().getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE) {
                    columnSize = ApplicationDelegate.getContext().getResources()
                            .getDisplayMetrics().heightPixels / 2 - UIDeviceHelper.dpToPx(ApplicationDelegate.getContext(), 10.0f);
                } else {
                    columnSize = ApplicationDelegate.getContext().getResources()
                            .getDisplayMetrics().widthPixels / 2 - UIDeviceHelper.dpToPx(ApplicationDelegate.getContext(), 10.0f);
                }
            }
        }
        // The layout params are replaced on every created view, so each grid cell is columnSize
        // square whatever the inflated layout declared.
        row.setLayoutParams(new AbsListView.LayoutParams(columnSize, columnSize));
    }

    @Override
    public void clear() {
        super.clear();
        // Re-adds the invite tile after the list is emptied, so a cleared grid still offers it
        // when inviting is allowed.
        updateInviteItem();
    }

    @Override
    protected void bindView(View convertView, Context context, int position) {
        SessionRoster item = super.getItem(position);
        ParticipantViewHolder viewHolder = (ParticipantViewHolder)convertView.getTag();
        int type = this.getItemViewType(position);

        // The avatar background is cleared first because recycled views can still carry one from
        // an earlier bind.
        if (viewHolder.avatar != null) {
            viewHolder.avatar.setBackground(null);
        }
        // Invite tile: only its icon, label and alpha are set. Alpha is assigned in both branches
        // because a recycled invite view keeps whatever alpha it had before.
        if (type == 0) {
            viewHolder.inviteIcon.setImageResource(R.drawable.liveshare_invite_attendee);
            viewHolder.subtitleText.setText(R.string.Invite_Attendees);
            if (isInviteEnabled()) {
                convertView.setAlpha(0.2f);
            } else {
                convertView.setAlpha(1.0f);
            }
        } else {
            convertView.setBackgroundResource(R.drawable.bg_attendee_panel);

            viewHolder.bottomBar.setBackgroundColor(ApplicationDelegate.getColor2(R.color.translucent_black));
            viewHolder.nameText.setTextColor(ApplicationDelegate.getColor2(R.color.mxWhite));
            String name = item.getDisplayName();
            // A null or empty name shows Unknown and leaves the subtitle as it was. The user's own
            // tile gets the x_Me format, and host and presenter roles go into the subtitle as
            // Host, Presenter or both. Everyone else is shown as Joined, which the invite-state
            // checks below may overwrite.
            if (TextUtils.isEmpty(name)) {
                viewHolder.nameText.setText(R.string.Unknown);
            } else if (item.isPresenter() || item.isHost()) {
                if (item.isMe()) {
                    viewHolder.nameText.setText(ApplicationDelegate.getFormattedString(R.string.x_Me, name));
                    if (item.isHost() && item.isPresenter()) {
                        viewHolder.subtitleText.setText(String.format("%s, %s", ApplicationDelegate.getString2(R.string.Host), ApplicationDelegate.getString2(R.string.Presenter)));
                    } else {
                        viewHolder.subtitleText.setText(String.format("%s", ApplicationDelegate.getString2(item.isHost() ? R.string.Host : R.string.Presenter)));
                    }
                    viewHolder.subtitleText.setVisibility(View.VISIBLE);
                } else {
                    if (item.isHost()) {
                        viewHolder.nameText.setText(name);
                        if (!item.isPresenter()) {
                            viewHolder.subtitleText.setText(String.format("%s", ApplicationDelegate.getString2(R.string.Host)));
                        } else {
                            viewHolder.subtitleText.setText(String.format("%s, %s", ApplicationDelegate.getString2(R.string.Host), ApplicationDelegate.getString2(R.string.Presenter)));
                        }
                        viewHolder.subtitleText.setVisibility(View.VISIBLE);
                    } else if (item.isPresenter()) {
                        viewHolder.nameText.setText(name);
                        viewHolder.subtitleText.setText(String.format("%s", ApplicationDelegate.getString2(R.string.Presenter)));
                        viewHolder.subtitleText.setVisibility(View.VISIBLE);
                    }
                }
            } else if (item.isMe()) {
                viewHolder.nameText.setText(ApplicationDelegate.getFormattedString(R.string.x_Me, name));
                viewHolder.subtitleText.setText(ApplicationDelegate.getString2(R.string.Joined));
                viewHolder.subtitleText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.nameText.setText(name);
                viewHolder.subtitleText.setText(ApplicationDelegate.getString2(R.string.Joined));
                viewHolder.subtitleText.setVisibility(View.VISIBLE);
            }

            // The audio icon starts out visible and the invite state then decides. Waiting for a
            // response hides it, no response or having left shows a close icon, and otherwise the
            // participant's VoIP or phone state picks the icon.
            viewHolder.audioIcon.setVisibility(View.VISIBLE);
            SessionRoster.InviteState inviteState = item.getInviteState();
            CoverLoader.showUserAvatarStyled(viewHolder.avatar, item);
            if(inviteState == SessionRoster.InviteState.WAIT_FOR_RESPONSE) {
                viewHolder.avatarBackground.setVisibility(View.VISIBLE);

                viewHolder.audioIcon.setVisibility(View.INVISIBLE);

                // An order value of 20 shows Declined; any other value shows Invited.
                if (item.getOrder() == 20) {
                    viewHolder.subtitleText.setText(R.string.Declined);
                } else {
                    viewHolder.subtitleText.setText(R.string.Invited);
                }
            } else if (inviteState == SessionRoster.InviteState.NO_RESPONSE
                    || inviteState == SessionRoster.InviteState.LEFT) {
                viewHolder.avatarBackground.setVisibility(View.VISIBLE);
                // Visibility is not changed here, so the icon stays visible from the earlier
                // assignment and shows the close drawable.
                viewHolder.audioIcon.setImageResource(R.drawable.livemeet_close);
                if (inviteState == SessionRoster.InviteState.NO_RESPONSE) {
                    if (item.getOrder() == 20) {
                        viewHolder.subtitleText.setText(R.string.Declined);
                    } else {
                        viewHolder.subtitleText.setText(R.string.Invited);
                    }
                } else {
                    viewHolder.subtitleText.setText(R.string.Left);
                }
            } else {
                viewHolder.avatarBackground.setVisibility(View.GONE);
                // A result of -1 means there is no audio state to show, so the icon is hidden
                // instead of being given an invalid resource id.
                if(getAudioIconRes(item, true) != -1) {
                    viewHolder.audioIcon.setVisibility(View.VISIBLE);
                    viewHolder.audioIcon.setColorFilter(ApplicationDelegate.getColor2(R.color.mxWhite));
                    viewHolder.audioIcon.setImageResource(getAudioIconRes(item, true));
                } else {
                    viewHolder.audioIcon.setVisibility(View.INVISIBLE);
                }
            }
            // Only presenters show the indicator, tinted with the theme's primary color. The cast
            // means the indicator's drawable must be a GradientDrawable or a ClassCastException is
            // thrown; a null drawable just skips the tint.
            final boolean isActive = item.isPresenter();
            viewHolder.indicatorIcon.setVisibility(isActive ? View.VISIBLE : View.INVISIBLE);
            final GradientDrawable indicatorIconDrawable = (GradientDrawable) viewHolder.indicatorIcon.getDrawable();
            if (indicatorIconDrawable != null) {
                indicatorIconDrawable.setColor(ThemeColors.getColor(convertView, R.attr.colorPrimary, 0));
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // This is an identity check against the shared instance, so a distinct SessionRoster with
        // the same content counts as a participant.
        if (super.getItem(position) == inviteItem) {
            return 0;
        }
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        // Two types match the two layouts inflated in createView, so the list recycles invite
        // views and participant views separately.
        return 2;
    }

    @Override
    protected View createView(Context context, int position, ViewGroup parent, int type) {
        View view;
        ParticipantViewHolder viewHolder = new ParticipantViewHolder();
        // The view type is worked out from the position again and matches what getItemViewType
        // returns.
        int viewType = this.getItemViewType(position);
        if (viewType == 0) {
            // Inflated without a parent, so sizeRow below supplies the row's layout params.
            view = LayoutInflater.from(context).inflate(R.layout.row_participant_invite, null);
            viewHolder.inviteIcon = view.findViewById(R.id.iv_invite);
            viewHolder.subtitleText = view.findViewById(R.id.tv_subtitle);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.row_participant_grid, null);
            viewHolder.bottomBar = view.findViewById(R.id.bottom_bar);
            viewHolder.avatar = view.findViewById(R.id.iv_avatar);
            viewHolder.audioIcon = view.findViewById(R.id.iv_audio_state);
            viewHolder.nameText = view.findViewById(R.id.tv_username);
            viewHolder.subtitleText = view.findViewById(R.id.tv_subtitle);
            viewHolder.indicatorIcon = view.findViewById(R.id.iv_indicator);
            viewHolder.avatarBackground = view.findViewById(R.id.iv_avatar_bg);
        }
        view.setTag(viewHolder);
        ImageRecycler.addRecyclableView(this, view);

        // sizeRow runs for both types so the invite tile matches the participant tiles. sizeCover
        // needs bottomBar and avatar, which only the participant layout provides.
        sizeRow(context, view);
        if (viewType != 0) {
            sizeCover(context, viewHolder);
        }

        return view;
    }

    @Override
    public void sort() {
        // Uses the comparator that puts the invite tile last, rather than the base class ordering
        // alone.
        super.sort(participantOrder);
    }

    /**
     * Offers the invite tile when meetings are enabled and the user is either a host under
     * attendee restriction or a non-host who can present. Inside the Belrazo SDK it also needs a
     * meet callback holder or security flag 16.
     */
    public void updateInviteItem() {
        LiveMeetManager meetManager = LiveMeetManager.getInstance();
        boolean isHost = meetManager.isHost();
        boolean isMeetEnabled = MepCoreManager.getInstance().getUserManager().getOrgConfig().isMeetEnabled();
        boolean canInvite = isMeetEnabled && ((MeetFeatureConfig.isInviteAllowed() && isHost) || (MeetFeatureConfig.canAttendeeInvite() && !isHost));
        final boolean isBelrazoSdk = AndroidUtils.isBelrazoSdk();
        if (canInvite) {
            if (!isBelrazoSdk || LiveMeetManager.getMeetCallbackHolder() != null || MEPClientInternal.hasSecurityFlagE(16)) {
                // No check is made for a tile that is already present, so this method is only
                // called when the list starts empty, from the constructor and from clear. Calling
                // it at any other time could add a second invite tile.
                super.add(inviteItem);
            }
        }
    }

}
