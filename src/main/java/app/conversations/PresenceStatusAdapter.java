/*
 * Shows a list of presence messages as radio rows, checks the row that matches the current
 * presence, and passes row taps and edit or delete menu choices to a listener. Both setItems and
 * setPresence replace the adapter's state, recompute selectedPosition through refreshSelection,
 * and redraw the whole list. The checked row therefore follows the latest items and presence
 * together. Binding reads currentPresence to decide whether rows are enabled and whether icons are
 * dimmed. Matching compares status first, then type, and in one case title and text.
 */
package app.conversations;

import app.binder.PresenceInteractor;
import app.core2.ApplicationDelegate;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.MXPresenceImageView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

class PresenceStatusAdapter extends RecyclerView.Adapter<PresenceStatusAdapter.PresenceStatusViewHolder> {
    private static final String TAG = "PresenceStatusAdapter";
    private final PresenceActionListener listener;
    private final List<PresenceMessage> items = new ArrayList<>();
    private PresenceInteractor.PresenceData currentPresence;

    /**
     * Index into items of the checked row. It is -1 when no row matches, when there is no
     * presence, or when the presence is a bad request.
     */
    private int selectedPosition = -1;

    static class PresenceStatusViewHolder extends RecyclerView.ViewHolder {
        private View topBorder;
        private RadioButton radioButton;
        private MXPresenceImageView presenceIcon;
        private TextView titleOnly;
        private TextView title;
        private TextView message;
        private ImageView actionBtn;

        public PresenceStatusViewHolder(View view) {
            super(view);
            topBorder = view.findViewById(R.id.presence_status_item_top_border);
            radioButton = view.findViewById(R.id.presence_status_item_radio_button);
            presenceIcon = view.findViewById(R.id.presence_status_item_icon);
            titleOnly = view.findViewById(R.id.presence_status_item_title_only);
            title = view.findViewById(R.id.presence_status_item_title);
            message = view.findViewById(R.id.presence_status_item_msg);
            actionBtn = view.findViewById(R.id.presence_status_item_action);
        }
    }

    PresenceStatusAdapter(PresenceActionListener listener) {
        this.listener = listener;
    }

    /**
     * Expects currentPresence to be non-null; refreshSelection checks this before calling. A
     * different status never matches. When both types are empty, a customized current presence
     * that has a title or message matches only an item without an index whose title and content
     * are exactly equal to it. Otherwise any item with an index matches. When either type is set,
     * the two types must be equal. Example: the current status equals an item's status, both types
     * are empty and the presence is not customized, so the first indexed item with that status is
     * checked.
     */
    private boolean matches(PresenceMessage presence) {
        Log.v(TAG, "isMatch() Current presence ={}, status={}", currentPresence, presence);
        if (presence.status != currentPresence.status) {
            return false;
        }
        if (TextUtils.isEmpty(currentPresence.type) && TextUtils.isEmpty(presence.type)) {
            if (currentPresence.customized && (!TextUtils.isEmpty(currentPresence.title) || !TextUtils.isEmpty(currentPresence.message))) {
                if (presence.hasIndex()) {
                    return false;
                }
                return presence.title.equals(currentPresence.title) && presence.content.equals(currentPresence.message);
            } else {
                return presence.hasIndex();
            }
        }
        return TextUtils.equals(presence.type, currentPresence.type);
    }

    /**
     * A null presence, a bad request, or status 200 without customization all give false. Any
     * other status counts as editable. When this is false, rows cannot be tapped and icons are
     * dimmed.
     */
    private static boolean isPresenceEditable(PresenceInteractor.PresenceData presence) {
        if (presence == null) return false;
        if (presence.isBadRequest()) return false;
        if (presence.status == 200 && !presence.customized)
            return false;
        return true;
    }

    /**
     * The position is read when the tap happens, not when the row was bound. Tapping the row that
     * is already checked does nothing, so onSelect is called only when the selection changes.
     */
    private void onItemClick(PresenceStatusViewHolder holder, PresenceMessage presence, View v) {
        if(holder.getAdapterPosition() == selectedPosition) {
            return;
        }
        listener.onSelect(presence);
    }

    /**
     * Returns true for every item, so the popup treats the click as handled, even for ids other
     * than edit and delete.
     */
    private boolean onMenuItemClick(PresenceMessage presence, MenuItem item) {
        if (item.getItemId() == R.id.ooo_msg_edit) {
            listener.onEdit(presence);
        } else if (item.getItemId() == R.id.ooo_msg_delete) {
            listener.onDelete(presence);
        }
        return true;
    }

    private void showPopupMenu(PresenceMessage presence, View view) {
        final PopupMenu popup = new PopupMenu(view.getContext(), view);
        final MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_presence_customized_message_actions, popup.getMenu());
        popup.show();
        popup.setOnMenuItemClickListener(item -> onMenuItemClick(presence, item));
    }

    /**
     * Keeps the current index if that row still matches. Otherwise it scans from the top and takes
     * the first match. Example: items are [A, B, C], B and C both match, and selectedPosition is
     * 2, so it stays 2. If selectedPosition were 0 and A stopped matching, the scan would pick 1.
     */
    private void refreshSelection() {
        if (currentPresence == null) {
            selectedPosition = -1;
        } else if(currentPresence.isBadRequest()) {
            selectedPosition = -1;
        } else if(selectedPosition >= 0 && selectedPosition < items.size() && matches(items.get(selectedPosition))){
            return;
        } else {
            selectedPosition = -1;
            int index = 0;
            for(PresenceMessage item: items) {
                if(matches(item)) {
                    selectedPosition = index;
                    break;
                }
                index ++;
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(PresenceStatusViewHolder holder, int position) {
        PresenceMessage item = items.get(position);
        boolean isPresenceEditable = isPresenceEditable(currentPresence);
        // The first row has no top border, so borders appear only between rows.
        holder.topBorder.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        holder.radioButton.setChecked(selectedPosition == position);
        holder.radioButton.setEnabled(isPresenceEditable(currentPresence));
        holder.presenceIcon.setStatus(item.status);
        // An alpha of 51 out of 255 leaves the icon at roughly one fifth opacity.
        holder.presenceIcon.setAlpha(isPresenceEditable ? 255 : 51);
        // An item with no content, or of type "away", shows only its title in a single view. Other
        // items show the title plus the content wrapped by the double_quotation format string.
        if(TextUtils.isEmpty(item.content) || "away".equals(item.type)) {
            holder.titleOnly.setVisibility(View.VISIBLE);
            holder.titleOnly.setText(item.title);
            holder.title.setVisibility(View.GONE);
            holder.message.setVisibility(View.GONE);
        } else {
            holder.titleOnly.setVisibility(View.GONE);
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(item.title);
            holder.message.setVisibility(View.VISIBLE);
            holder.message.setText(ApplicationDelegate.getFormattedString(R.string.double_quotation, item.content));
        }
        // A null click listener stops taps from reaching onSelect while the presence is not
        // editable.
        holder.itemView.setOnClickListener(isPresenceEditable ? v -> onItemClick(holder, item, v): null);
        // Only items without an index get the action button that opens the edit/delete popup.
        holder.actionBtn.setVisibility(item.hasIndex() ? View.GONE : View.VISIBLE);
        holder.actionBtn.setOnClickListener(v -> showPopupMenu(item, v));
    }

    @Override
    public PresenceStatusViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mep_presence_edit_status_item, parent, false);
        final PresenceStatusViewHolder holder = new PresenceStatusViewHolder(view);
        // Holders are marked as not recyclable, so RecyclerView does not reuse them for other
        // positions.
        holder.setIsRecyclable(false);
        return holder;
    }

    /**
     * Call this whenever the presence changes. Which row is checked and which rows are enabled
     * both depend on it, so every row is redrawn.
     */
    void setPresence(PresenceInteractor.PresenceData presence) {
        currentPresence = presence;
        refreshSelection();
        notifyDataSetChanged();
    }

    /**
     * Copies the elements into the adapter's own list. Later adds or removals on the caller's list
     * do not change what is shown.
     */
    void setItems(List<PresenceMessage> items) {
        this.items.clear();
        this.items.addAll(items);

        refreshSelection();
        notifyDataSetChanged();
    }

    /**
     * Each callback receives the PresenceMessage bound to the row that was tapped.
     */
    interface PresenceActionListener {
        void onSelect(PresenceMessage presence);

        void onEdit(PresenceMessage presence);

        void onDelete(PresenceMessage presence);
    }
}
