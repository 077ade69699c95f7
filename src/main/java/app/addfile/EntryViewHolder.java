/*
 * Holds the icon and text views of one list row, looked up once from the row layout when the
 * holder is created so binding needs no further lookups.
 */
package app.addfile;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;

public class EntryViewHolder extends RecyclerView.ViewHolder {
    final ImageView icon;
    final TextView text;

    public EntryViewHolder(View itemView) {
        super(itemView);
        text = itemView.findViewById(R.id.item_text);
        icon = itemView.findViewById(R.id.item_icon);
    }
}
