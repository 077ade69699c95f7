/*
 * Shows the contacts picked so far as rows, each with an avatar, a name, an optional subtitle and
 * a remove button. addMember appends a row. removeMember drops one row, and each change redraws
 * the whole list with notifyDataSetChanged. A row's remove button first tells the
 * ContactListContract listener, then removes the contact here, then clears its selected flag.
 * getTotalMemberCount sums a per-row weight instead of counting rows.
 */
package app.invite2;

import app.common.MeetUiUtil;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;

import app.model.User;
import app.model.UserTeam;
import app.feed.model.ContactInfo;
import app.image.PhoneFormatter;
import app.invite.ContactListContract;
import meet.config.MeetFeatureConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AddedMembersAdapter extends RecyclerView.Adapter<AddedMembersAdapter.AddedMemberViewHolder> {
    private Context context;
    /**
     * Backing rows in insertion order; addMember does no duplicate check, so adding the same
     * contact twice shows it twice.
     */
    private List<ContactInfo> members = new ArrayList<>();
    /**
     * Optional; set through setListener and used only when a row's remove button is clicked.
     */
    private ContactListContract listener;

    public AddedMembersAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    /**
     * Appends at the end and redraws every row, not just the new one.
     */
    public void addMember(ContactInfo contact) {
        members.add(contact);
        notifyDataSetChanged();
    }

    /**
     * For example, rows whose getUserType returns 1 and 5 give 6; an empty list gives 0.
     */
    public int getTotalMemberCount() {
        int memberCount = 0;
        for (ContactInfo user : members) {
            // getUserType gives a team's member count and 1 for a single contact, so the sum
            // counts members rather than rows.
            memberCount += user.getUserType();
        }
        return memberCount;
    }

    @Override
    public void onBindViewHolder(AddedMemberViewHolder holder, int position) {
        holder.bind(members.get(position));
    }

    @Override
    public AddedMemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.added_member_item, parent, false);
        return new AddedMemberViewHolder(view);
    }

    /**
     * List.remove matches by equals first; the scan below runs only when that finds nothing.
     */
    public void removeMember(ContactInfo member) {
        if (!members.remove(member)) {
            // If removal by reference failed, match by item or user id
            Iterator<ContactInfo> iterator = members.iterator();
            while (iterator.hasNext()) {
                ContactInfo current = iterator.next();
                // A row matches if it wraps the very same item object, or, when the given member
                // has a user id, if both user ids are equal.
                if (current.getItem() == member.getItem() || (member.getUserId2() != null && TextUtils.equals(member.getUserId2(), current.getUserId2()))) {
                    iterator.remove();
                    // Stops at the first match, so at most one row is removed per call.
                    break;
                }
            }
        }
        // Redraws even when nothing matched.
        notifyDataSetChanged();
    }

    public void setListener(ContactListContract listener) {
        this.listener = listener;
    }

    /**
     * Keeps the contact it was last bound to, so a click acts on whatever this recycled row shows
     * now.
     */
    class AddedMemberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private MXCoverView avatar;
        private TextView nameText;
        private TextView subtitleText;
        private ImageView removeButton;
        private ContactInfo contact;

        public AddedMemberViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.iv_avatar);
            nameText = itemView.findViewById(R.id.tv_name);
            subtitleText = itemView.findViewById(R.id.tv_subtitle);
            removeButton = itemView.findViewById(R.id.btn_remove);
            removeButton.setOnClickListener(this);
        }

        /**
         * A recycled holder keeps its old subtitle and badge, so both are reset before the
         * branches below set them again.
         */
        public void bind(ContactInfo contact) {
            this.contact = contact;

            User user = contact.getUserObject();
            // Subtitle stays hidden unless a user or team sets it below
            subtitleText.setVisibility(View.GONE); 
            nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            if (user != null) {
                nameText.setText(contact.getDisplayName());
                if (MeetUiUtil.isPresenting(user)) {
                    nameText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_external_badge, 0, 0, 0);
                } else {
                    nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                
                // The avatar's third argument is true only when the user is suspended and branding
                // is active.
                CoverLoader.showUserAvatarFor(avatar, user, user.isSuspended() && MeetFeatureConfig.isBrandingActive());
                
                subtitleText.setText(MeetUiUtil.getDisplayId(user));
                subtitleText.setVisibility(View.VISIBLE);
            } else {
                // With no user object, the row is drawn from the type of the wrapped item; other
                // item types leave the name and avatar as they are.
                Object item = contact.getItem();
                if (item instanceof GoogleContact) {
                    nameText.setText(contact.getEmail());
                    CoverLoader.showUserAvatarFromUri(avatar, null);
                } else if (item instanceof LocalContact) {
                    nameText.setText(PhoneFormatter.getContactPhone(contact));
                    CoverLoader.showUserAvatarFromUri(avatar, null);
                } else if (item instanceof UserTeam) {
                    final UserTeam team = (UserTeam) item;
                    nameText.setText(team.getGroupName());
                    CoverLoader.showClientCover(avatar, team);
                    // Group type 20 uses the group_members_x plural and every other type uses
                    // x_Members; the member count is both the quantity and the format argument,
                    // e.g. 3 gives getQuantityString(plural, 3, 3).
                    int plural = (team.getGroupType() == 20) ? R.plurals.group_members_x : R.plurals.x_Members;
                    subtitleText.setText(context.getResources().getQuantityString(plural, team.getMembersCount(), team.getMembersCount()));
                    subtitleText.setVisibility(View.VISIBLE);
                    if (MeetUiUtil.isTypeEnabled(team)) {
                        nameText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_external_badge, 0, 0, 0);
                    } else {
                        nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                }
            }
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onContactRemoved(contact);
            }
            removeMember(contact);
            contact.setSelected(false);
        }
    }
}
