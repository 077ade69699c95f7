/*
 * RecyclerView adapter that lists conversation members, showing each row's avatar, name, subtitle,
 * presenting badge and owner mark. Individual members and org/team entries take separate branches
 * in onBindViewHolder. setMembers replaces the list and refreshes every row. A listener registered
 * through setOnMemberClickListener receives clicks and long clicks with the row's member. The
 * optional binder decides the inbox-only system-user and manage rules.
 */
package com.belrazo.mepsdk.calendar;

import app.core2.ApplicationDelegate;

import app.common.MeetUiUtil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;

import app.model.BoardUserGroup;
import app.model.UserBinder;

import java.util.ArrayList;
import java.util.List;

import app.binder.MyProfileInteractorImpl;

import app.image.UserNames;

import app.collab.MepCoreManager;

/**
 * 动态成员界面列表适配器
 *
 */
public class MemberListAdapter extends RecyclerView.Adapter<MemberListAdapter.MemberViewHolder> {

    /**
     * Holds the adapter's own copy of the members; it is never null and starts empty.
     */
    private List<BoardUserGroup> members = new ArrayList<>(0);
    private MemberClickListener listener;

    private final Context context;
    private final UserBinder binder;

    public MemberListAdapter(Context context, UserBinder binder) {
        this.context = context;
        this.binder = binder;
    }

    @NonNull
    @Override
    public MemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mep_conversation_member_info, parent, false);
        MemberViewHolder holder = new MemberViewHolder(view);
        return holder ;
    }

    @Override
    public void onBindViewHolder(MemberViewHolder holder, @SuppressLint("RecyclerView") int position) {
        final BoardUserGroup member = members.get(position);

        if (!member.isOrgType()) {

            holder.badgeView.setVisibility(MeetUiUtil.isPresenting(member) ? View.VISIBLE : View.GONE);

            // In an inbox binder, an inherited-and-shared member stands for the system user: the
            // row shows the current user's name and avatar.
            boolean isSystemUser = binder != null && binder.isInbox() && member.isInheritedAndShared();
            if (isSystemUser) {
                holder.nameView.setText(MepCoreManager.getInstance().getUserManager().getCurrentUser().getDisplayName());
            } else {
                holder.nameView.setText(UserNames.getTeamOrUserName(member));
            }
            String desc;

            // Subtitle priority: "You" for the current user, then the system-user label, then the
            // member's display id.
            if (member.isMyself2()) {
                desc = ApplicationDelegate.getString2(R.string.You);
            } else if (isSystemUser) {
                desc = ApplicationDelegate.getString2(R.string.system_user);
            } else {
                desc = MeetUiUtil.getDisplayId(member);
            }
            holder.titleView.setText(desc);

            // 用户删除, 用户或者声明为不活动的用户
            if (member.isDeletedUser() || member.isBoardUserDeleted()) {
                // Only a deleted user whose board entry is intact shows Deactivated, and one
                // deleted in both ways shows Deleted. A board-only deletion keeps the earlier
                // subtitle. Either case dims the row to half alpha.
                if (!member.isBoardUserDeleted()) {
                    holder.titleView.setText(R.string.User_Deactivated);
                } else if (member.isDeletedUser()) {
                    holder.titleView.setText(R.string.User_Deleted);
                }
                holder.itemView.setAlpha(0.5f);
            } else {
                // Alpha is reset explicitly because a recycled holder may still be dimmed from a
                // previous member.
                holder.itemView.setAlpha(1f);
            }

            boolean canManage = binder != null && binder.isInbox() && MyProfileInteractorImpl.getInstance().getPermissions().canInviteMembers();

            // Because && binds tighter than ||, the owner mark shows only when the member has
            // inherited access, the current user cannot manage, and the member is not
            // board-deleted while still an active user.
            boolean showOwner = !(member.isBoardUserDeleted() && !member.isDeletedUser() || !member.isInheritedAccess() || canManage);
            holder.ownerView.setVisibility(showOwner ? View.VISIBLE : View.GONE);
            holder.statusView.setVisibility(View.GONE);

            if (isSystemUser) {
                CoverLoader.showMyAvatar(holder.avatarView, true);
            } else {
                CoverLoader.showUserAvatarFor(holder.avatarView, member, true);
            }
        } else {
            holder.badgeView.setVisibility(MeetUiUtil.isTypeEnabled(member.getMembership()) ? View.VISIBLE : View.GONE);
            holder.nameView.setText(member.getTeamName());
            // Membership type 20 selects the group plural. getMembershipStatus supplies both the
            // plural quantity and the number in the text.
            int resId = member.getMembership().getType() == 20 ?
                    R.plurals.group_members_x : R.plurals.x_Members;

            String subTitle = context.getResources().getQuantityString(resId,
                    member.getMembershipStatus(), member.getMembershipStatus());
            holder.titleView.setText(subTitle);

            CoverLoader.showChatCover(holder.avatarView, member);
            holder.itemView.setAlpha(1f);
            holder.ownerView.setVisibility(View.GONE);
            holder.statusView.setVisibility(View.GONE);
        }

        // Both handlers capture this row's member, and they are attached only if a listener is
        // already set when the row binds.
        if (listener != null) {
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    listener.onItemLongClick(view, member);
                    // Returning true consumes the long press, so no click is delivered after it.
                    return true;
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(member);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    /**
     * 设置会话成员
     */
    public void setMembers(List<BoardUserGroup> list) {
        // Contents are copied rather than keeping the caller's list, and a null list leaves the
        // adapter empty.
        members.clear();
        if (list != null) {
            members.addAll(list);
        }
        notifyDataSetChanged();
    }

    void setOnMemberClickListener(MemberClickListener listener) {
        this.listener = listener;
    }

    class MemberViewHolder extends RecyclerView.ViewHolder {
        private MXCoverView avatarView;
        private TextView nameView;
        private TextView titleView;
        private ImageView badgeView;
        private TextView statusView;
        private TextView ownerView;

        /**
         * The six child views are looked up once here and reused on every bind.
         */
        public MemberViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.conversation_member_avatar);
            badgeView = itemView.findViewById(R.id.conversation_member_badge);
            nameView = itemView.findViewById(R.id.conversation_member_name);
            titleView = itemView.findViewById(R.id.conversation_member_title);
            statusView = itemView.findViewById(R.id.conversation_member_status);
            ownerView = itemView.findViewById(R.id.conversation_member_owner);
        }
    }

    /**
     * onItemClick receives a non-null member, while onItemLongClick also gets the pressed view.
     */
    public interface MemberClickListener {
        void onItemLongClick(View v, BoardUserGroup member);

        void onItemClick(@NonNull BoardUserGroup member);
    }
}
