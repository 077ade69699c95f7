/*
 * Binds a list of member items to participant rows, each showing a name, an avatar, an external
 * indicator and a role or attendance label. setItems keeps the list it is given, sorts it in place
 * with the shared comparator and redraws every row, so the caller's list and the adapter's list
 * are the same object. The label comes from the joined flag when one is set. Otherwise it comes
 * from the host flag and the RSVP code stored in the member's getSortOrder2. Tapping a row whose
 * user has a non-empty id opens that member's profile.
 */
package app.meet3;

import app.core2.ApplicationDelegate;

import app.common.MeetUiUtil;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;

import app.model.BoardUserGroup;
import app.model.User;

import app.meet.client.FeatureConfig;

import app.image.PhoneFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ParticipantAdapter extends RecyclerView.Adapter<ParticipantAdapter.ParticipantViewHolder> {
    /**
     * Hosts go first. For example, a host named Zed sorts before a non-host named Amy, while the
     * non-hosts Bob and amy sort as amy, Bob because case is ignored.
     */
    private static Comparator<MemberItem> sorter = new Comparator<MemberItem>() {
        @Override
        public int compare(MemberItem lhs, MemberItem rhs) {
            // When both sides are hosts, or neither is, the display name decides the order.
            boolean lhsHost = lhs.getUser() instanceof BoardUserGroup && ((BoardUserGroup) lhs.getUser()).isInheritedAccess();
            boolean rhsHost = rhs.getUser() instanceof BoardUserGroup && ((BoardUserGroup) rhs.getUser()).isInheritedAccess();
            if (lhsHost != rhsHost) {
                return lhsHost ? -1 : 1;
            }
            return lhs.getDisplayName().compareToIgnoreCase(rhs.getDisplayName());
        }
    };
    /**
     * setItems replaces this list. The fragment reads the same list through getItems to choose the
     * visible rows for presence queries.
     */
    List<MemberItem> items = new ArrayList<MemberItem>();
    protected Context context;

    public ParticipantAdapter(Context context) {
        this.context = context;
    }

    /**
     * A member counts as external when MeetUiUtil.isPresenting returns true for it. This only
     * decides whether the indicator icon is shown.
     */
    private boolean isExternalMember(User member) {
        return MeetUiUtil.isPresenting(member);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<MemberItem> getItems() {
        return items;
    }

    @Override
    public void onBindViewHolder(ParticipantViewHolder holder, int position) {
        MemberItem memberItem = items.get(position);
        final User user = memberItem.getUser();
        final String displayName;
        // The current user gets its display name inside the x_Me format string and never falls
        // back to email or phone.
        if (user.isMyself2()) {
            holder.nameView.setText(ApplicationDelegate.getFormattedString(R.string.x_Me, memberItem.getDisplayName()));
        } else {
            displayName = memberItem.getDisplayName();
            // The fallback order is display name, then email, then phone in international format.
            // If all three are empty the name text is cleared.
            if (!TextUtils.isEmpty(displayName)) {
                holder.nameView.setText(displayName);
            } else if (!TextUtils.isEmpty(user.getEmail())) {
                holder.nameView.setText(user.getEmail());
            } else if (!TextUtils.isEmpty(user.getPhoneNumber())) {
                holder.nameView.setText(PhoneFormatter.toInternationalFormat(user.getPhoneNumber()));
            } else {
                holder.nameView.setText("");
            }
        }
        // Rows whose layout has no indicator view get a null from findViewById, and this check
        // skips them.
        if (holder.externalIndicator != null) {
            holder.externalIndicator.setVisibility(isExternalMember(user) ? View.VISIBLE : View.GONE);
        }

        // The avatar shows presence only when presence is enabled and isShowOOOOnly is false.
        boolean shouldShowPresence = FeatureConfig.isUserPresenceEnabled();
        boolean onlyOOOShowed = FeatureConfig.isShowOOOOnly();
        CoverLoader.showUserAvatarFor(holder.avatar, user, shouldShowPresence && !onlyOOOShowed);
        // A non-null joined flag takes precedence. A host gets the Host string followed by Joined
        // or Did_not_join in parentheses, and any other member gets only the Joined or
        // Did_not_join text.
        if (memberItem.getJoined() != null) {
            if (user instanceof BoardUserGroup && ((BoardUserGroup) user).isInheritedAccess()) {
                holder.roleView.setText(String.format("%s(%s)",
                        ApplicationDelegate.getString2(R.string.Host),
                        ApplicationDelegate.getString2(memberItem.getJoined() ? R.string.Joined : R.string.Did_not_join)));
            } else {
                holder.roleView.setText(ApplicationDelegate.getString2(memberItem.getJoined() ? R.string.Joined : R.string.Did_not_join));
            }
        } else {
            // With no joined flag, a BoardUserGroup shows Host, or else its RSVP code from
            // getSortOrder2: 10 shows Accepted, 20 shows Declined and any other value shows
            // Pending. The presenter fills this code from countItemsByType. Each of these labels
            // ends in a space from the format string, and users that are not groups get an empty
            // role.
            if (user instanceof BoardUserGroup) {
                if (((BoardUserGroup) user).isInheritedAccess()) {
                    holder.roleView.setText(String.format("%s ", ApplicationDelegate.getString2(R.string.Host)));
                } else {
                    if (((BoardUserGroup) user).getSortOrder2() == 10) {
                        holder.roleView.setText(String.format("%s ", ApplicationDelegate.getString2(R.string.Accepted)));
                    } else if (((BoardUserGroup) user).getSortOrder2() == 20) {
                        holder.roleView.setText(String.format("%s ", ApplicationDelegate.getString2(R.string.Declined)));
                    } else {
                        holder.roleView.setText(String.format("%s ", ApplicationDelegate.getString2(R.string.Pending)));
                    }
                }
            } else {
                holder.roleView.setText("");
            }
        }
        // The listener is set again on every bind, so a recycled row always opens the user it
        // currently shows. A user with an empty id makes the tap do nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(user.getUserId())) {
                    context.startActivity(ProfileDetailsActivity.createIntent(context, user, true, true));
                }
            }
        });
    }

    @Override
    public ParticipantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_meet_details_participant, parent, false);
        return new ParticipantViewHolder(v);
    }

    /**
     * The list is not copied, so later changes the caller makes to it show up in this adapter, but
     * they are not drawn until the next notify.
     */
    public void setItems(List<MemberItem> items) {
        this.items = items;
        Collections.sort(this.items, sorter);
        notifyDataSetChanged();
    }

    /**
     * Looks up the row's four views once when the row is inflated, so binding does not search the
     * view tree again.
     */
    class ParticipantViewHolder extends RecyclerView.ViewHolder {
        public MXCoverView avatar;
        public TextView nameView;
        public TextView roleView;
        public ImageView externalIndicator;

        public ParticipantViewHolder(View v) {
            super(v);
            avatar = (MXCoverView) v.findViewById(R.id.iv_member_avatar);
            nameView = (TextView) v.findViewById(R.id.tv_member_name);
            roleView = (TextView) v.findViewById(R.id.tv_member_role);
            externalIndicator = (ImageView) v.findViewById(R.id.external_indicator);
        }

    }

}
