/*
 * RecyclerView adapter that shows team members as rows, with an optional trailing "view all" row.
 * setMembers stores the caller's list by reference and can append a shared placeholder entry to
 * it. getItemViewType tells that row apart by identity. onCreateViewHolder inflates a layout per
 * view type, and onBindViewHolder fills member rows with name, subtitle, badges, avatar and
 * presence. Clicks on member rows and on the view-all row go to an optional Listener, which may be
 * null.
 */
package contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.common.MeetUiUtil;
import app.core2.ApplicationDelegate;
import app.image.UserNames;
import app.meet.client.FeatureConfig;
import app.model.BizGroupMember;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.List;

public class MemberListAdapter extends RecyclerView.Adapter<MemberListAdapter.MemberViewHolder> {

    public static class MemberViewHolder extends RecyclerView.ViewHolder {

        ConstraintLayout rootView;
        TextView titleText;
        TextView subtitleText;
        ImageView externalIndicator;
        MXCoverView avatarView;
        TextView managerText;

        public MemberViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.rootview);
            externalIndicator = itemView.findViewById(R.id.external_indicator);
            titleText = itemView.findViewById(R.id.tv_title);
            subtitleText = itemView.findViewById(R.id.tv_subtitle);
            avatarView = itemView.findViewById(R.id.user_avatar);
            managerText = itemView.findViewById(R.id.tv_manager);
        }
    }

    public interface Listener {
        void onMemberSelected(@NonNull BizGroupMember member);

        void onViewAllSelected();
    }

    /**
     * The two view-type ids are only compared with each other and returned from getItemViewType;
     * they need to stay distinct.
     */
    private static final int VIEW_TYPE_VIEW_ALL = 1000;
    private static final int VIEW_TYPE_MEMBER = 1001;
    // Marker entry that is shown as the "view all" row.
    private static final BizGroupMember viewAllPlaceholder = new BizGroupMember();

    /**
     * Holds the list passed to setMembers itself, so later changes the caller makes to that list
     * show up after a notify call.
     */
    @NonNull
    private List<BizGroupMember> members = new ArrayList<>();
    private Listener listener;
    private Context context;

    /**
     * When false, the admin label is hidden even for group admins; it does not affect clicks.
     */
    public boolean actionsEnabled = true;

    public MemberListAdapter(Context context, @Nullable Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    private void onViewAllClicked(View view) {
        Listener l = listener;
        if (l != null) {
            l.onViewAllSelected();
        }
    }

    private void onMemberClicked(@NonNull BizGroupMember member, View view) {
        Listener l = listener;
        if (l != null) {
            l.onMemberSelected(member);
        }
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Compares by reference, so only the static placeholder counts as the view-all row, even
        // if another member has equal fields.
        if (members.get(position) == viewAllPlaceholder) {
            return VIEW_TYPE_VIEW_ALL;
        }
        return VIEW_TYPE_MEMBER;
    }

    @NonNull
    public List<BizGroupMember> getMembers() {
        return members;
    }

    @Override
    public void onBindViewHolder(MemberViewHolder holder, int position) {
        if (getItemViewType(position) == VIEW_TYPE_VIEW_ALL) {
            // The view-all layout may not contain the rootview id, so the click listener is
            // attached only when that view was found.
            if (holder.rootView != null) {
                holder.rootView.setOnClickListener(this::onViewAllClicked);
            }
            return;
        }

        BizGroupMember member = members.get(position);

        holder.titleText.setText(UserNames.getPlainContactName(member));
        // The current user's row shows the localized "You" instead of a display id; a deactivated
        // user's subtitle is replaced further down.
        if (member.isMyself2()) {
            holder.subtitleText.setText(ApplicationDelegate.getString2(R.string.You));
        } else {
            holder.subtitleText.setText(MeetUiUtil.getDisplayId(member));
        }

        holder.subtitleText.setVisibility(View.VISIBLE);
        holder.externalIndicator.setVisibility(MeetUiUtil.isPresenting(member) ? View.VISIBLE : View.GONE);
        // Example: with actionsEnabled true, an admin row shows the label and a non-admin row
        // hides it; with actionsEnabled false, every row hides it.
        holder.managerText.setVisibility(actionsEnabled && member.isGroupAdmin() ? View.VISIBLE : View.GONE);

        boolean isPresenting = FeatureConfig.isUserPresenceEnabled();
        boolean isOOOOnly = FeatureConfig.isShowOOOOnly();
        // Presence on the avatar needs the presence feature on, the out-of-office-only mode off,
        // and a member who is not a customer user; if any of these fails, the avatar is drawn
        // without presence.
        boolean showPresence = isPresenting && !isOOOOnly && !member.isCustomerUser();
        CoverLoader.showUserAvatarFor(holder.avatarView, member, showPresence);

        // The listener is set again on every bind, because recycled holders would otherwise keep
        // the click target of an earlier member.
        holder.rootView.setOnClickListener((v) -> onMemberClicked(member, v));

        // This runs after the subtitle is set, so the deactivated text wins over the "You" text
        // and the display id.
        if (member.isDisabled()) {
            holder.subtitleText.setText(ApplicationDelegate.getString2(R.string.User_Deactivated));
            holder.rootView.setAlpha(0.5f);
        } else {
            // Alpha is reset explicitly because a recycled holder may still be dimmed from a
            // deactivated member.
            holder.rootView.setAlpha(1.0f);
        }
    }

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MemberViewHolder(buildViewForViewType(parent, viewType));
    }

    private View buildViewForViewType(ViewGroup parent, int viewType) {
        return switch (viewType) {
            case VIEW_TYPE_VIEW_ALL ->
                LayoutInflater.from(context).inflate(R.layout.mep_team_member_list_item_view_all, parent, false);
            case VIEW_TYPE_MEMBER ->
                LayoutInflater.from(context).inflate(R.layout.mep_team_member_list_item, parent, false);
            // Unknown view types fall back to the ordinary member layout.
            default ->
                LayoutInflater.from(context).inflate(R.layout.mep_team_member_list_item, parent, false);
        };
    }

    /**
     * Only stores and possibly appends; callers must call notifyDataSetChanged. Calling it twice
     * with addViewAllItem true on the same list adds the placeholder twice.
     */
    public void setMembers(@NonNull List<BizGroupMember> members, boolean addViewAllItem) {
        this.members = members;
        if (addViewAllItem) {
            members.add(viewAllPlaceholder);
        }
    }
}
