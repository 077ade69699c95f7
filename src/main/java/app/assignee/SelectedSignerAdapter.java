/*
 * Shows an ordered list of signers in a RecyclerView, each row with a name, a second line, a
 * 1-based order badge, a colored avatar ring and team or presence indicators. Each row is matched
 * to a contact looked up on the board given to setSession, so setSession must run before setItems
 * or any binding, since both read it. While binding, rows whose contact is deleted, deactivated or
 * a deleted org team are greyed out and their ids are recorded in disabledIds, which hasDisabled
 * reports. moveItem reorders rows for dragging, and removeItem keeps disabledIds in step with the
 * list.
 */
package app.assignee;

import app.core2.ApplicationDelegate;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.contact.TeamMemberListActivity;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import app.model.Board;
import app.model.BoardUserGroup;
import app.model.User;
import app.model.Workflow;

import app.common.MeetUiUtil;
import app.media.MediaUtils;
import app.image.InputValidator;
import app.image.PhoneFormatter;
import app.image.UserNames;
import app.image.WorkflowUtil;

import theme.ThemeColors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SelectedSignerAdapter extends RecyclerView.Adapter<SelectedSignerAdapter.SignerViewHolder> {

    /**
     * getItems hands out this same list, so changes a caller makes to it reach the adapter without
     * any notify call.
     */
    private List<User> items = new ArrayList<>();
    /**
     * Color strings loaded once; rows cycle through them by position.
     */
    private String[] signerColors;

    /**
     * Workflow used to resolve names and avatars for placeholder signers.
     */
    private Workflow listener;
    private Board session;
    /**
     * Controls both the drag handle and the order badge.
     */
    private boolean orderVisible = false;

    /**
     * Keyed by contact user id, and the value is always true, so it works as a set. It only holds
     * ids from rows bound since the last clear.
     */
    private HashMap<String, Boolean> disabledIds = new HashMap<>();

    /**
     * Reads the color array through the application context, so the adapter needs no Context
     * argument.
     */
    public SelectedSignerAdapter() {
        this.signerColors = ApplicationDelegate.getContext().getResources().getStringArray(R.array.signer_color);
    }

    public void setListener(Workflow listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Appends without the placeholder filtering that setItems applies. Clearing disabledIds and
     * rebinding lets the greyed-out record refill from the rows that get bound again.
     */
    public void addItem(User user) {
        items.add(user);
        disabledIds.clear();
        notifyDataSetChanged();
    }

    /**
     * Filtering reads session, so setSession must have been called first. The adapter keeps its
     * own list, separate from the caller's.
     */
    public void setItems(List<User> users) {
        items.clear();
        items.addAll(excludeSelf(users));

        disabledIds.clear();
        notifyDataSetChanged();
    }

    public List<User> getItems() {
        return items;
    }

    public boolean hasDisabled() {
        return !disabledIds.isEmpty();
    }

    /**
     * Shifts the item one step at a time with adjacent swaps, so the items in between each move by
     * one. For example, moving index 0 to 2 turns [A,B,C] into [B,C,A]. An exception during the
     * swaps is logged, and the move notification is still sent.
     */
    public void moveItem(int fromPosition, int toPosition) {
        try {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(items, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(items, i, i - 1);
                }
            }
        } catch (Exception e) {
            Log.w("SelectedSignerAdapter", "", e);
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onBindViewHolder(SignerViewHolder holder, int position) {
        User item = items.get(position);
        // A null entry returns early and leaves the holder's recycled content as it was.
        if (null == item) {
            return;
        }

        // May return null, and later steps then fall back to the item itself.
        User contactUser = MediaUtils.findContactByName(session.getId2(), item);

        holder.reorderHandle.setVisibility(orderVisible ? View.VISIBLE : View.GONE);

        bindTexts(holder, item, contactUser);

        holder.orderNumber.setVisibility(orderVisible ? View.VISIBLE : View.GONE);
        // Positions are 0-based, while the badge shows 1-based numbers.
        holder.orderNumber.setText(String.valueOf(position + 1));
        // Colors wrap by position. With 4 colors, position 5 uses index 1.
        String colorStr = signerColors[position % signerColors.length];
        int color = Color.parseColor(colorStr);

        // The stroke cast requires the avatar's background to be a GradientDrawable.
        holder.avatar.setTag(item.getUserId());
        ((GradientDrawable) holder.avatar.getBackground()).setStroke(ApplicationDelegate.getDimensionPixelSize2(R.dimen.dimen_3), color);

        bindAvatar(holder, item, contactUser);
    }

    /**
     * Placeholder rows show the workflow's assignee name with a role label. Other rows show a
     * status, a member count or a display id on the second line, and the text colors are applied
     * at the end.
     */
    private void bindTexts(SignerViewHolder holder, User item, User contactUser) {
        if (item.isPlaceholder()) {
            holder.nameView.setText(WorkflowUtil.getAssigneeName(holder.nameView.getContext(), listener, item.getUserId()));
            holder.emailView.setText(holder.emailView.getResources().getText(R.string.Role_placeholder));
        } else {
            holder.nameView.setText(getDisplayName(item, contactUser));

            // isLocked is tested first, so a user who is both locked and disabled shows the
            // deleted string.
            if (contactUser != null && (contactUser.isLocked() || contactUser.isDisabled())) {
                // For a deleted or deactivated user, display their status string
                holder.emailView.setText(contactUser.isLocked() ? R.string.User_Deleted : R.string.User_Deactivated);
            } else if (contactUser instanceof BoardUserGroup) {
                BoardUserGroup group = (BoardUserGroup) contactUser;

                // Groups that are not org type fall through to the display id like ordinary users.
                if (group.isOrgType()) {
                    if (group.isBoardUserDeleted()) {
                        // Team is deleted, so disable the team indicator
                        holder.teamIndicator.setEnabled(false);
                        // Client groups and teams use different deleted labels.
                        boolean hasRole = group.getMembership().isClientGroup();
                        holder.emailView.setText(hasRole ? R.string.Client_Group_Deleted : R.string.Team_Deleted);
                    } else {
                        holder.teamIndicator.setEnabled(true);
                        // The count serves both to pick the plural form and to fill the
                        // placeholder. For example, 3 shows the "3 members" style text.
                        int memberCount = group.getMembershipStatus();
                        boolean hasRole = group.getMembership().isClientGroup();
                        holder.emailView.setText(
                                holder.emailView.getResources().getQuantityString(hasRole ?
                                                R.plurals.group_members_x : R.plurals.x_Members,
                                        memberCount, memberCount));
                    }
                } else {
                    holder.emailView.setText(MeetUiUtil.getDisplayId(contactUser != null ? contactUser : item));
                }
            } else {
                holder.emailView.setText(MeetUiUtil.getDisplayId(contactUser != null ? contactUser : item));
            }
        }
        applyTextColors(holder, contactUser);
    }

    /**
     * Returns a copy of the list without the placeholder entries flagged for the current board.
     */
    private List<User> excludeSelf(List<User> users) {
        // Works on a copy so that removing entries never touches the caller's list.
        List<User> list = new ArrayList<>(users);
        Iterator<User> it = list.iterator();
        while (it.hasNext()) {
            User user = it.next();
            // Only placeholders that MediaUtils reports as unresolved for this board are dropped.
            // Non-placeholder users are always kept.
            if (user.isPlaceholder() && MediaUtils.hasUnresolvedPlaceholder(session.getId2(), user.getUserId())) {
                it.remove();
            }
        }
        return list;
    }

    /**
     * Uses the contact's name when there is one. Entries without a user id fall back to the local
     * part of the email, then the phone number in international format, then the first name.
     * Entries with an id use the fallback user name.
     */
    private String getDisplayName(User item, User contactUser) {
        if (contactUser != null) {
            return UserNames.getPlainContactName(contactUser);
        }
        if (TextUtils.isEmpty(item.getUserId())) {
            String email = MeetUiUtil.getDisplayEmail(item);
            String phoneNumber = MeetUiUtil.getPhoneNumber(item);
            if (!TextUtils.isEmpty(email)) {
                return InputValidator.getUserPart(email);
            } else if (!TextUtils.isEmpty(phoneNumber)) {
                return PhoneFormatter.toInternationalFormat(phoneNumber);
            } else {
                return item.getFirstName();
            }
        } else {
            return UserNames.getFallbackUserName(item);
        }
    }

    /**
     * Placeholders use the workflow variable's cover. Org groups show a chat cover and a clickable
     * team indicator. All other rows show a user avatar with a presence indicator.
     */
    private void bindAvatar(SignerViewHolder holder, User item, User contactUser) {
        if (item.isPlaceholder()) {
            // Both indicators are hidden because a recycled holder may still show them from an
            // earlier row.
            holder.teamIndicator.setVisibility(View.GONE);
            holder.iconIndicator.setVisibility(View.GONE);

            CoverLoader.showUserCover(holder.avatar, WorkflowUtil.findVariable(listener, item.getUserId()));

        } else {
            if (contactUser instanceof BoardUserGroup && ((BoardUserGroup) contactUser).isOrgType()) {
                BoardUserGroup group = (BoardUserGroup) contactUser;
                holder.iconIndicator.setVisibility(MeetUiUtil.isTypeEnabled(group.getMembership()) ? View.VISIBLE : View.GONE);
                holder.teamIndicator.setVisibility(View.VISIBLE);
                // A new listener is set on every bind and replaces the one left from the holder's
                // earlier row.
                holder.teamIndicator.setOnClickListener(_v -> openTeamMembers(holder, contactUser, _v));

                CoverLoader.showChatCover(holder.avatar, group);
            } else {
                holder.iconIndicator.setVisibility(MeetUiUtil.isPresenting(contactUser) ? View.VISIBLE : View.GONE);
                holder.teamIndicator.setVisibility(View.GONE);
                CoverLoader.showUserAvatarFor(holder.avatar, contactUser != null ? contactUser : item, false);
            }
        }
    }

    /**
     * The cast relies on the caller having already checked that contactUser is a BoardUserGroup.
     */
    private static void openTeamMembers(SignerViewHolder holder, User contactUser, View v) {
        Intent intent = TeamMemberListActivity.createIntent(holder.teamIndicator.getContext(),
                ((BoardUserGroup) contactUser).getMembership());
        holder.teamIndicator.getContext().startActivity(intent);
    }

    /**
     * Every branch sets both colors, because recycled TextViews keep whatever color an earlier row
     * gave them.
     */
    private void applyTextColors(SignerViewHolder holder, User contactUser) {
        // Deleted or deactivated users and deleted teams are greyed out and recorded
        if (contactUser != null) {
            boolean disabled = false;
            if (contactUser.isLocked() || contactUser.isDisabled()) {
                disabled = true;
            } else {
                if (contactUser instanceof BoardUserGroup) {
                    BoardUserGroup group = (BoardUserGroup) contactUser;
                    if (group.isOrgType() && group.isBoardUserDeleted()) {
                        disabled = true;
                    }
                }
            }
            if (disabled) {
                // This is the only place ids are added, so hasDisabled depends on rows having been
                // bound.
                disabledIds.put(contactUser.getUserId(), true);
                holder.nameView.setTextColor(ThemeColors.getColor(holder.nameView, R.attr.colorOnDisabled));
                holder.emailView.setTextColor(ThemeColors.getColor(holder.nameView, R.attr.colorOnDisabled));
            } else {
                holder.nameView.setTextColor(ThemeColors.getColor(holder.nameView, R.attr.colorOnSurface));
                holder.emailView.setTextColor(ThemeColors.getColor(holder.nameView, R.attr.colorOnSurfaceVariant));
            }
        } else {
            holder.nameView.setTextColor(ThemeColors.getColor(holder.nameView, R.attr.colorOnSurface));
            holder.emailView.setTextColor(ThemeColors.getColor(holder.nameView, R.attr.colorOnSurfaceVariant));
        }
    }


    /**
     * There is only one view type, so viewType is ignored.
     */
    @Override
    public SignerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.row_select_signer_item, parent, false);

        return new SignerViewHolder(view);
    }

    /**
     * Out-of-range positions are ignored. Dropping the id lets hasDisabled turn false once the
     * last greyed-out row is removed.
     */
    public void removeItem(int position) {
        if (position >= 0 && position < items.size()) {
            User user = items.get(position);
            if (disabledIds.containsKey(user.getUserId())) {
                disabledIds.remove(user.getUserId());
            }
            items.remove(position);
            notifyDataSetChanged();
        }
    }

    /**
     * Sends no notification, so the change shows on the next bind.
     */
    public void setOrderVisible(boolean visible) {
        orderVisible = visible;
    }

    /**
     * Caches the row's child views so binding skips repeated findViewById calls.
     */
    class SignerViewHolder extends RecyclerView.ViewHolder {
        private ImageView reorderHandle;
        private MXCoverView avatar;
        private AppCompatImageView iconIndicator;
        private AppCompatImageView teamIndicator;
        private TextView nameView;
        private TextView emailView;
        private TextView orderNumber;

        public SignerViewHolder(View view) {
            super(view);
            reorderHandle = view.findViewById(R.id.reorder_handler);
            avatar = view.findViewById(R.id.user_avatar);
            nameView = view.findViewById(R.id.user_name);
            emailView = view.findViewById(R.id.user_email);
            orderNumber = view.findViewById(R.id.order_number);
            teamIndicator = view.findViewById(R.id.team_indicator);
            iconIndicator = view.findViewById(R.id.iv_indicator);
        }
    }

    /**
     * Supplies the board whose id drives contact lookup and placeholder filtering.
     */
    public void setSession(Board session) {
        this.session = session;
    }
}
