/*
 * A single-choice list of out-of-office messages, shown as radio rows. selectedIndex is the only
 * selection state: a row tap moves it, and setItems recomputes it when the list is replaced. Both
 * paths report the old and new index through OooMessageListener.onSelectionChanged. Rows whose
 * index is not 0 show an action button that opens an edit/delete popup, and delete is hidden for
 * messages that carry an index.
 */
package app.conversations;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.List;

class OutOfOfficeAdapter extends RecyclerView.Adapter<OutOfOfficeAdapter.OooMessageHolder> {
    private final List<PresenceMessage> messages = new ArrayList<>();

    private final OooMessageListener listener;
    /**
     * Stays -1 until setItems runs or a row is tapped.
     */
    private int selectedIndex = -1;

    OutOfOfficeAdapter(OooMessageListener listener) {
        this.listener = listener;
    }

    private boolean onMenuItemClicked(@NonNull PresenceMessage message, @NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.ooo_msg_edit) {
            listener.onEdit(message);
        } else if (id == R.id.ooo_msg_delete) {
            listener.onDelete(message);
        }
        // Returns true for every item, so each click is treated as handled.
        return true;
    }

    private void showItemMenu(@NonNull PresenceMessage message, View anchor) {
        PopupMenu menu = new PopupMenu(anchor.getContext(), anchor);
        menu.getMenuInflater().inflate(R.menu.menu_presence_customized_message_actions, menu.getMenu());
        // Messages with an index of 0 or more can be edited but not deleted.
        if (message.hasIndex()) {
            menu.getMenu().findItem(R.id.ooo_msg_delete).setVisible(false);
        }
        menu.show();
        menu.setOnMenuItemClickListener((item) -> this.onMenuItemClicked(message, item));
    }

    private void onItemClicked(@NonNull OutOfOfficeAdapter.OooMessageHolder holder, View view) {
        // The holder's position is read at click time, so it stays correct after rows shift.
        // Tapping the row that is already selected returns before any notification or callback.
        final int idx = holder.getAdapterPosition();
        final int previousSelection = this.selectedIndex;
        if (previousSelection == idx) {
            return;
        }

        this.selectedIndex = idx;
        // Notifying both rows redraws the old radio as unchecked and the new one as checked.
        notifyItemChanged(previousSelection);
        notifyItemChanged(idx);
        if (listener != null) {
            listener.onSelectionChanged(previousSelection, this.selectedIndex);
        }
    }

    @NonNull
    @Override
    public OutOfOfficeAdapter.OooMessageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View root = LayoutInflater.from(context).inflate(R.layout.mep_presence_edit_ooo_message_item, parent, false);
        return new OooMessageHolder(root);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    PresenceMessage getSelected() {
        return messages.get(selectedIndex);
    }

    @Override
    public void onBindViewHolder(@NonNull OooMessageHolder holder, int position) {
        PresenceMessage message = messages.get(position);
        holder.bottomBorder.setVisibility(View.VISIBLE);
        holder.radio.setChecked(position == selectedIndex);
        holder.title.setText(message.title);
        holder.content.setText(message.content);
        // The row with index 0 has no action button, so it offers neither edit nor delete.
        holder.action.setVisibility(message.index == 0 ? View.GONE : View.VISIBLE);

        holder.action.setOnClickListener((view) -> showItemMenu(message, view));
        holder.itemView.setOnClickListener(view -> onItemClicked(holder, view));
    }

    /**
     * Replaces the contents and picks a selection. An explicit selectedIndex of 0 or more wins.
     * Otherwise the previously selected message is looked up by equal title and content, and if
     * there was no previous selection the index becomes 0. When the lookup finds no match, the old
     * index is kept. The result is then clamped: 5 with 3 items becomes 2, and an empty list gives
     * -1.
     */
    void setItems(List<PresenceMessage> items, int selectedIndex) {
        PresenceMessage selectedItem = null;
        final int previousSelectedIndex = this.selectedIndex;
        if (this.selectedIndex >= 0) {
            // The previously selected message must be read before messages.clear, because it comes
            // from the old list.
            selectedItem = messages.get(this.selectedIndex);
        }
        messages.clear();
        messages.addAll(items);

        if (selectedIndex >= 0) {
            this.selectedIndex = selectedIndex;
        } else if (selectedItem != null) {
            int i = 0;
            for (PresenceMessage msg : items) {
                if (msg.title.equals(selectedItem.title) && msg.content.equals(selectedItem.content)) {
                    this.selectedIndex = i;
                    break;
                }

                ++i;
            }
        } else {
            this.selectedIndex = 0;
        }

        if (this.selectedIndex < 0) {
            this.selectedIndex = 0;
        } else if (this.selectedIndex >= items.size()) {
            this.selectedIndex = items.size() - 1;
        }

        // The whole list is rebound because every item was replaced. The listener is called even
        // when the index did not change.
        notifyDataSetChanged();

        if (listener != null) {
            listener.onSelectionChanged(previousSelectedIndex, this.selectedIndex);
        }
    }

    interface OooMessageListener {
        void onSelectionChanged(int oldIdx, int newIdx);

        void onDelete(PresenceMessage message);

        void onEdit(PresenceMessage message);
    }

    class OooMessageHolder extends RecyclerView.ViewHolder {
        private View bottomBorder;
        private RadioButton radio;
        private TextView title;
        private TextView content;
        private ImageView action;

        public OooMessageHolder(@NonNull View itemView) {
            super(itemView);
            bottomBorder = itemView.findViewById(R.id.ooo_msg_bottom_border);
            radio = itemView.findViewById(R.id.ooo_msg_radio_button);
            title = itemView.findViewById(R.id.ooo_msg_title);
            content = itemView.findViewById(R.id.ooo_msg_content);
            action = itemView.findViewById(R.id.ooo_msg_action);
        }
    }
}
