/*
 * Backs the create-conversation list. Row 0 is a topic field, row 1 is an add-members button, and
 * each later row is one entry of the member list given to the constructor. The adapter keeps that
 * list itself rather than a copy, so the caller sees every add, sort and remove. Topic edits are
 * stored in topic and reported to the topic listener. Add and remove clicks go to
 * OnMembersChangeListener. The enabled flag gates the topic field, the add button and the remove
 * buttons.
 */
package app.invite2;

import app.common.MeetUiUtil;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import app.feed.model.ContactInfo;
import app.model.User;
import app.model.UserTeam;
import app.binder.SessionManager;
import app.core2.ApplicationDelegate;
import app.image.UserNames;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;

import dialog.AlertDialogBuilder;
import app.config.FeatureFlags;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class CreateProjectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row types depend only on position (see getItemViewType), never on the data; their values
     * only need to differ.
     */
    private static final int VIEW_TYPE_CONTENT = 3;
    private static final int VIEW_TYPE_ADD_MEMBER = 2;
    private static final int VIEW_TYPE_TOPIC = 1;
    
    protected List<ContactInfo> members;
    protected Context context;
    
    private OnMembersChangeListener memberListener;
    private ContactPickerHost.OnTopicChangedListener topicListener;

    private String topic;
    private boolean enabled = true;
    /**
     * One-shot request: the next topic bind takes focus and clears it, so later rebinds don't pull
     * focus back.
     */
    private boolean focusTopic;

    /**
     * Flagged contacts sort ahead of everyone else, the rest by lower-cased display name. If both
     * contacts are flagged, they are ordered by lower-cased display name as well.
     */
    private Comparator<ContactInfo> memberComparator = (c1, c2) -> {
        if (c1.hasFlag() != c2.hasFlag()) {
            return c1.hasFlag() ? -1 : 1;
        }
        // For example, unflagged "bob" and "Alice" compare as "bob" against "alice", so Alice
        // comes first.
        return c1.getDisplayName().toLowerCase().compareTo(c2.getDisplayName().toLowerCase());
    };

    public CreateProjectAdapter(Context context, List<ContactInfo> list) {
        this.context = context;
        this.members = list;
    }

    @Override
    public int getItemCount() {
        // Starts at 2 for the topic and add rows, so a null or empty member list still shows both;
        // 3 members give 5 rows.
        int count = 2;
        if (members != null) {
            count += members.size();
        }
        return count;
    }
    
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return VIEW_TYPE_TOPIC;
        } else if (position == 1) {
            return VIEW_TYPE_ADD_MEMBER;
        }
        return VIEW_TYPE_CONTENT;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TopicViewHolder) {
            bindTopicHolder((TopicViewHolder) holder);
        } else if (holder instanceof AddMemberViewHolder) {
            updateAddMemberState((AddMemberViewHolder) holder);
        } else if (holder instanceof MemberViewHolder) {
            // Adjust position: 0 is Topic, 1 is Add Member.
            // Members start at index 2 in adapter, but index 0 in list.
            int memberIndex = position - 2;
            ContactInfo member = members.get(memberIndex);
            ((MemberViewHolder) holder).bind(member, memberIndex);
        }
    }

    /**
     * When disabled the button is both disabled and unclickable, so onAddMembersClick can't fire.
     */
    private void updateAddMemberState(AddMemberViewHolder holder) {
        holder.addMembersView.setEnabled(enabled);
        holder.addMembersView.setClickable(enabled);
    }

    private void bindTopicHolder(TopicViewHolder holder) {
        // The hint is R.string.Topic when the session permissions report a guest, otherwise
        // conversation_topic.
        holder.topicLayout.setHint(ApplicationDelegate.getString2((SessionManager.getInstance().getPermissions().isGuest() ? R.string.Topic : R.string.conversation_topic)));
        
        // An empty topic leaves the field's current text alone. setText here runs while the
        // previous watcher is still attached, so it rewrites topic with the same text and fires
        // onTopicChanged again. The cursor is then put at the end.
        if (!TextUtils.isEmpty(topic)) {
            holder.topicInput.setText(topic);
            holder.topicInput.setSelection(topic.length());
        }
        if (focusTopic) {
            holder.topicInput.requestFocus();
            focusTopic = false;
        }
        // Each bind replaces the previous watcher on the same field, so a rebound holder reports
        // each edit once.
        if (holder.topicWatcher != null) {
            holder.topicInput.removeTextChangedListener(holder.topicWatcher);
        }
        // Stores the raw text but reports hasTopic from the trimmed text, so "  " is kept in topic
        // yet reported as false.
        holder.topicWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                topic = editable.toString();
                if (topicListener != null) {
                    topicListener.onTopicChanged(editable.toString().trim().length() > 0);
                }
            }
        };
        holder.topicInput.addTextChangedListener(holder.topicWatcher);
        holder.topicLayout.setEnabled(enabled);
    }

    /**
     * Rebinds row 0 so the field shows the new text, then reports true to the topic listener
     * without checking the value.
     */
    public void setTopic(String topic) {
        this.topic = topic;
        notifyItemChanged(0);
        if (topicListener != null) {
            topicListener.onTopicChanged(true);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than topic or add-member gets a member row.
        if (viewType == VIEW_TYPE_TOPIC) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.create_project_topic_item_layout, parent, false);
            return new TopicViewHolder(view);
        } else if (viewType == VIEW_TYPE_ADD_MEMBER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.create_project_add_member_item_layout, parent, false);
            return new AddMemberViewHolder(view);
        }
        
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.create_project_list_item, parent, false);
        return new MemberViewHolder(view);
    }

    /**
     * Appends without a duplicate check and re-sorts the whole list with memberComparator. With a
     * null list nothing is added, but the list still redraws.
     */
    public void addMembers(List<ContactInfo> addedMembers) {
        if (members != null) {
            members.addAll(addedMembers);
            Collections.sort(members, memberComparator);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    public List<ContactInfo> getMembers() {
        return members;
    }

    public String getTopic() {
        return topic;
    }

    /**
     * True if any member wraps a User whose isMyself2 is true; teams and other item types are
     * skipped; a null list gives false.
     */
    public boolean containsSelf() {
        if (members != null) {
            for (ContactInfo member : members) {
                Object item = member.getItem();
                if (item instanceof User) {
                    if (((User) item).isMyself2()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Rebinds every row, including the topic and add rows, so each one reads the new flag.
     */
    public void setMembersEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyItemRangeChanged(0, getItemCount());
    }

    public void setMemberListener(OnMembersChangeListener listener) {
        this.memberListener = listener;
    }

    public void setTopicListener(ContactPickerHost.OnTopicChangedListener listener) {
        this.topicListener = listener;
    }

    public void setFocusTopic(boolean focus) {
        this.focusTopic = focus;
    }

    public interface OnMembersChangeListener {
        void onAddMembers(List<ContactInfo> members);
        void onRemoveMember(ContactInfo member);
    }

    /**
     * The one-argument constructor, which onCreateViewHolder uses, leaves selectable and
     * canRemoveSelf false.
     */
    public class MemberViewHolder extends RecyclerView.ViewHolder {

        MXCoverView avatar;
        TextView nameText;
        TextView subtitleText;
        ImageView externalIndicator;
        ImageView removeButton;
        View separator;

        private boolean selectable;
        private boolean canRemoveSelf;

        public MemberViewHolder(View itemView) {
            this(itemView, false, false);
        }

        public MemberViewHolder(View itemView, boolean selectable, boolean canRemoveSelf) {
            super(itemView);
            this.selectable = selectable;
            avatar = itemView.findViewById(R.id.user_avatar);
            nameText = itemView.findViewById(R.id.tv_title);
            subtitleText = itemView.findViewById(R.id.tv_subtitle);
            externalIndicator = itemView.findViewById(R.id.external_indicator);
            removeButton = itemView.findViewById(R.id.iv_remove);
            this.canRemoveSelf = canRemoveSelf;
            separator = itemView.findViewById(R.id.separator);
        }

        private void removeMember(ContactInfo member) {
            // A flagged member is kept, and a dialog shown instead, unless this holder was built
            // with canRemoveSelf.
            if (member.hasFlag() && !canRemoveSelf) {
                showSelfRemovalError();
            } else {
                // The member leaves the shared list and the list redraws before the listener hears
                // of it, so the listener already sees the list without it.
                members.remove(member);
                notifyDataSetChanged();
                if (memberListener != null) {
                    memberListener.onRemoveMember(member);
                }
            }
        }

        private void onRemoveClick(ContactInfo member, View view) {
            removeMember(member);
        }
        
        private void showSelfRemovalError() {
            AlertDialogBuilder builder = new AlertDialogBuilder(context);
            builder.setMessageRes(R.string.You_Cannot_Remove_Yourself_From_The_Conversation)
                    .setNegativeButton(R.string.Dismiss, null);
            builder.showDialog();
        }

        public void bind(ContactInfo member, int position) {
            bindContact(member, position, false);
        }

        /**
         * searchMode only decides whether the separator shows.
         */
        public void bindContact(ContactInfo contact, int position, boolean searchMode) {
            Object item = contact.getItem();
            if (item instanceof User) {
                User user = (User) item;
                // Binding also writes the contact's position into the user's sort order.
                user.setSortOrder(contact.getPosition());
                
                CoverLoader.showUserAvatarFor(avatar, user, true);
                nameText.setText(UserNames.getPlainContactName(user));
                
                if (MeetUiUtil.isPresenting(user)) {
                    nameText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_external_badge, 0, 0, 0);
                    nameText.setCompoundDrawablePadding(UIDeviceHelper.dpToPx(context, 4.0f));
                } else {
                    nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    nameText.setCompoundDrawablePadding(0);
                }
                
                // The current user's subtitle is "You". Other users get their display id, or no
                // subtitle when it is empty.
                if (user.isMyself2()) {
                    subtitleText.setVisibility(View.VISIBLE);
                    subtitleText.setText(R.string.You);
                } else {
                    String idLabel = MeetUiUtil.getDisplayId(user);
                    if (!TextUtils.isEmpty(idLabel)) {
                        subtitleText.setVisibility(View.VISIBLE);
                        subtitleText.setText(idLabel);
                    } else {
                        subtitleText.setVisibility(View.GONE);
                    }
                }

                // The external indicator shows only when the session is verified, the user's group
                // id differs from the session value, and the feature flag is on.
                if (SessionManager.getInstance().isVerified() && !Objects.equals(user.getUserGroupId(), SessionManager.getInstance().getAvatarUrl()) && FeatureFlags.getInstance().getBoolean(R.bool.enable_external_indicator)) {
                    if (externalIndicator != null) {
                        externalIndicator.setVisibility(View.VISIBLE);
                    }
                } else if (externalIndicator != null) {
                    externalIndicator.setVisibility(View.GONE);
                }
            } else if (item instanceof UserTeam) {
                UserTeam team = (UserTeam) item;
                CoverLoader.showClientCover(avatar, team);
                nameText.setText(team.getGroupName());
                
                if (MeetUiUtil.isTypeEnabled(team)) {
                    nameText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_external_badge, 0, 0, 0);
                    nameText.setCompoundDrawablePadding(UIDeviceHelper.dpToPx(context, 4.0f));
                } else {
                    nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    nameText.setCompoundDrawablePadding(0);
                }
                
                if (externalIndicator != null) {
                    externalIndicator.setVisibility(View.GONE);
                }
                
                subtitleText.setVisibility(View.VISIBLE);
                int pluralRes = team.getGroupType() == 20 ? R.plurals.group_members_x : R.plurals.x_Members;
                String countStr = context.getResources().getQuantityString(pluralRes, team.getMembersCount(), team.getMembersCount());
                subtitleText.setText(countStr);
            }

            // The remove button works when the adapter is enabled or the holder is selectable.
            // Otherwise it is made unclickable and dimmed to alpha 102 out of 255.
            if (enabled || selectable) {
                removeButton.setImageAlpha(255);
                removeButton.setClickable(true);
                // A new listener on each bind captures this bind's contact, replacing the recycled
                // one.
                removeButton.setOnClickListener(v -> onRemoveClick(contact, v));
            } else {
                removeButton.setClickable(false);
                removeButton.setImageAlpha(102);
            }
            
            separator.setVisibility(searchMode ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Holds the current watcher so the next bind can detach it before adding a new one.
     */
    class TopicViewHolder extends RecyclerView.ViewHolder {
        private TextInputLayout topicLayout;
        private TextInputEditText topicInput;
        private TextWatcher topicWatcher;

        public TopicViewHolder(View itemView) {
            super(itemView);
            topicLayout = itemView.findViewById(R.id.input_topic);
            topicInput = itemView.findViewById(R.id.et_topic);
        }
    }
    
    class AddMemberViewHolder extends RecyclerView.ViewHolder {
        private AppCompatTextView addMembersView;

        public AddMemberViewHolder(View itemView) {
            super(itemView);
            addMembersView = itemView.findViewById(R.id.tv_addMembers);
            // The click passes the adapter's live member list, not a copy.
            addMembersView.setOnClickListener(this::onAddMembersClick);
        }

        private void onAddMembersClick(View view) {
            if (memberListener != null) {
                memberListener.onAddMembers(members);
            }
        }
    }
}
