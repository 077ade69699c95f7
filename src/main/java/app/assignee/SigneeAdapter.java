/*
 * Shows a row for each signing task, with an avatar or role cover, a name, a completed badge and a
 * ring whose color cycles by row position. Selection lives in selectedPosition. The listener is
 * not called at click time but when the selected row is bound, so any rebind of that row can
 * notify it again. Two flags shape that call: selectionChanged is passed through as the click
 * flag, and skipCallback suppresses one call. The data setters do not refresh the list.
 */
package app.assignee;

import app.config.AppConfig;
import app.core2.ApplicationDelegate;
import app.annotation.SvgElement;
import app.common.MeetUiUtil;
import app.image.UserNames;
import app.media.MediaUtils;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.SigningTask;
import app.model.User;
import app.model.WorkflowRole;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.List;

public class SigneeAdapter extends RecyclerView.Adapter<SigneeAdapter.SigneeViewHolder> {

    /**
     * Replaced by setSignees without any notify call, so the caller has to refresh the list.
     */
    private List<SigningTask> signees = new ArrayList<>();

    private OnSigneeSelectedListener listener;

    public interface OnSigneeSelectedListener {
        void onSigneeSelected(SigningTask signee, int position, boolean isChangedByClick);
    }

    /**
     * Can become -1 through setSelectedSignee, and then no row is drawn as selected.
     */
    private int selectedPosition = 0;
    /**
     * Passed to the listener as isChangedByClick. onSigneeSelected(SvgElement) sets it to false,
     * and it returns to true after one delivered callback.
     */
    private boolean selectionChanged = true;
    /**
     * Set by markSkipNextCallback and cleared the next time the selected row is bound, so it
     * suppresses one listener call.
     */
    private boolean skipCallback = false;

    private String eventKey;
    private List<WorkflowRole> fields = new ArrayList<>();
    /**
     * Loaded once when the adapter is built; each entry is parsed with Color.parseColor at bind
     * time.
     */
    private String[] signerColors = ApplicationDelegate.getContext().getResources().getStringArray(R.array.signer_color);

    class SigneeViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout layout;
        private MXCoverView coverView;
        private ImageView completedBadge;
        private TextView nameView;
        private AppCompatImageView indicator;

        public SigneeViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.signee_layout);
            coverView = itemView.findViewById(R.id.signee_icon);
            completedBadge = itemView.findViewById(R.id.signee_completed_badge);
            nameView = itemView.findViewById(R.id.signee_name);
            indicator = itemView.findViewById(R.id.iv_indicator);
        }
    }

    /**
     * Returns the first role whose role name equals the key, or null when there is none, including
     * when the list is empty.
     */
    private WorkflowRole findFieldByKey(String key) {
        for (WorkflowRole field : fields) {
            if (field.getRoleName().equals(key)) {
                return field;
            }
        }
        return null;
    }

    /**
     * The full rebind lets onBindViewHolder notify the listener for the new row. Clicking the row
     * that is already selected notifies it again.
     */
    private void onItemClicked(int position, View view) {
        selectedPosition = position;
        notifyItemRangeChanged(0, getItemCount());
    }

    @Override
    public int getItemCount() {
        return signees.size();
    }

    /**
     * Maps the element's unique id to an entity and selects the first signee equal to it. Nothing
     * happens when no entity is found, no signee matches, or the match is already selected. The
     * listener then gets isChangedByClick false.
     */
    public void onSigneeSelected(SvgElement element) {
        EntityBase owner = AppConfig.getInstance().findEntityById(element.getUniqueIdValue());
        if (owner != null) {
            for (int i = 0; i < signees.size(); i++) {
                SigningTask cur = signees.get(i);
                if (owner.equals(cur) && i != selectedPosition) {
                    selectedPosition = i;
                    selectionChanged = false;
                    notifyItemRangeChanged(0, signees.size());
                    return;
                }
            }
        }
    }

    /**
     * The rebind clears the flag when the selected row is bound. If that row is never bound, for
     * example when selectedPosition is -1, the flag stays set.
     */
    public void markSkipNextCallback() {
        skipCallback = true;
        notifyItemRangeChanged(0, signees.size());
    }

    @Override
    public SigneeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.signee_list_item, parent, false);
        return new SigneeViewHolder(v);
    }

    /**
     * Returns null for an index out of range instead of throwing.
     */
    public SigningTask getSignee(int position) {
        return position >= 0 && position < signees.size() ? signees.get(position) : null;
    }

    /**
     * indexOf matches with equals and gives -1 when the signee is absent. Unlike
     * setSelectedPosition, this does not rebind.
     */
    public int setSelectedSignee(SigningTask signee) {
        return selectedPosition = signees.indexOf(signee);
    }

    @Override
    @SuppressLint("RecyclerView")
    public void onBindViewHolder(SigneeViewHolder holder,
                                 final int position) {
        // A null entry or a missing actor returns before anything is set, so a recycled holder
        // keeps its old content and its click listener.
        SigningTask signee = signees.get(position);
        if (signee == null) {
            return;
        }
        User getUser = signee.getActor();
        if (getUser == null) {
            return;
        }
        // Colors cycle by position: with four colors, position 5 uses index 1. The cover
        // background must be a GradientDrawable for the cast to succeed.
        int signerColor = Color.parseColor(signerColors[position % signerColors.length]);
        ((GradientDrawable) holder.coverView.getBackground()).setStroke(ApplicationDelegate.getDimensionPixelSize2(R.dimen.dimen_2), signerColor);
        // Placeholder users are shown as the workflow role matched by user id; with no match the
        // name is empty and the indicator is hidden.
        if (getUser.isPlaceholder()) {
            WorkflowRole field = findFieldByKey(getUser.getUserId());
            CoverLoader.showUserCover(holder.coverView, field);
            holder.nameView.setText(field == null? "" : field.getName());
            holder.indicator.setVisibility(View.GONE);
        } else {
            // Real users are looked up with the key from setKey. Org-type groups get a chat cover
            // and an indicator based on membership; everyone else gets an avatar and a presenting
            // indicator.
            User contact = MediaUtils.findContactByName(eventKey, getUser);
            holder.nameView.setText(UserNames.getPlainContactName(contact));
            if (contact instanceof BoardUserGroup) {
                BoardUserGroup owner = (BoardUserGroup) contact;
                if (owner.isOrgType()) {
                    CoverLoader.showChatCover(holder.coverView, owner);
                    holder.indicator.setVisibility(MeetUiUtil.isTypeEnabled(owner.getMembership()) ? View.VISIBLE : View.GONE);
                } else {
                    CoverLoader.showUserAvatarFor(holder.coverView, contact, false);
                    holder.indicator.setVisibility(MeetUiUtil.isPresenting(contact) ? View.VISIBLE : View.GONE);
                }
            } else {
                CoverLoader.showUserAvatarFor(holder.coverView, contact, false);
                holder.indicator.setVisibility(MeetUiUtil.isPresenting(contact) ? View.VISIBLE : View.GONE);
            }
        }
        // The badge shows when the task has at least one element, and its drawable is rebuilt in
        // the signer color on each bind.
        holder.completedBadge.setVisibility(signee.getElementsCount() > 0 ? View.VISIBLE : View.GONE);
        holder.completedBadge.setImageDrawable(new InitialsDrawable(signerColor, R.drawable.checkmark_icon));
        if (position == selectedPosition) {
            holder.layout.setBackgroundResource(com.belrazo.mepsdk.R.drawable.signee_selected_bg);
            if (listener != null && !skipCallback) {
                listener.onSigneeSelected(signee, position, selectionChanged);
                selectionChanged = true;
            }
            // Cleared even when no listener is set, so one skip never reaches a later bind.
            skipCallback = false;
        } else {
            holder.layout.setBackgroundResource(com.belrazo.mepsdk.R.drawable.signee_normal_bg);
        }
        // The lambda captures the position the row had when it was bound.
        holder.itemView.setOnClickListener(v -> {
            onItemClicked(position, v);
        });
    }

    /**
     * Takes the caller's list as it is and does not notify.
     */
    public void setSignees(List<SigningTask> signees) {
        this.signees = signees;
    }

    public void setOnSigneeSelectedListener(OnSigneeSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Used as the first argument to MediaUtils.findContactByName when a real user's row is bound.
     */
    public void setKey(String key) {
        this.eventKey = key;
    }

    /**
     * Not searched until rows are rebound; no notify happens here.
     */
    public void setFields(List<WorkflowRole> value) {
        this.fields = value;
    }

    /**
     * Rebinding every row makes the listener fire for the new selected row with the current
     * selectionChanged value.
     */
    public void setSelectedPosition(int positionVal) {
        this.selectedPosition = positionVal;
        notifyItemRangeChanged(0, getItemCount());
    }
}
