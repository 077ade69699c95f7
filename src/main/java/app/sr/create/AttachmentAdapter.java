/*
 * Shows a list of File2 attachments, one row each with a size-based icon, the file name and a
 * modified date, and opens a file's page view when its row is tapped. The list starts empty.
 * addItems and removeItems change it in place, setItems replaces it, and each of these redraws the
 * whole list.
 */
package app.sr.create;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.core2.ApplicationDelegate;
import app.image.DateTextFormatter;
import app.model.Board;
import app.model.File2;
import app.util2.CoreFileUtils;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.List;

public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentHolder> {

    private List<File2> items;
    /**
     * Kept only for starting navigation from a row click.
     */
    private Context context;

    public AttachmentAdapter(Context context) {
        this.items = new ArrayList<>();
        this.context = context;
    }

    @Override
    public void onBindViewHolder(AttachmentHolder holder, int position) {
        final File2 file = items.get(position);
        holder.thumbnailView.setImageResource(CoreFileUtils.getFileIconResourceForSize(file, false));

        // Rows are recycled, so a missing name or date is set to empty text rather than left over
        // from an earlier file.
        if (!TextUtils.isEmpty(file.getName())) {
            holder.infoView.setText(file.getName());
        } else {
            holder.infoView.setText("");
        }
        final long timestampUpdate = file.getUpdatedTime();
        // A timestamp of 0 or less leaves the date empty. Any positive value is formatted and
        // placed into the Modified string.
        if (timestampUpdate > 0) {
            StringBuffer dateTime = new StringBuffer();
            dateTime.append(ApplicationDelegate.getFormattedString(R.string.Modified,
                    DateTextFormatter.formatTime(timestampUpdate)));
            holder.dateTimeView.setText(dateTime.toString());
        } else {
            holder.dateTimeView.setText("");
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new Board carries just the file's binder id as its object id, and it goes with
                // the file to the page view.
                Board meet = new Board();
                meet.setObjectId(file.getBinderId());
                Navigator.navigateToPageView2(context, meet, file);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public AttachmentHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mx_item_sr_attachments, parent, false);
        return new AttachmentHolder(itemView);
    }

    public void addItems(List<File2> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void removeItems(List<File2> items) {
        // removeAll drops every stored file that equals any of the given ones.
        this.items.removeAll(items);
        notifyDataSetChanged();
    }

    public void setItems(List<File2> files) {
        // Stores the caller's list itself, so later addItems and removeItems calls change that
        // same list.
        this.items = files;
        notifyDataSetChanged();
    }

    class AttachmentHolder extends RecyclerView.ViewHolder {

        private ImageView thumbnailView;
        private TextView infoView;
        private TextView dateTimeView;

        public AttachmentHolder(@NonNull View itemView) {
            super(itemView);
            thumbnailView = itemView.findViewById(R.id.iv_thumbnail);
            infoView = itemView.findViewById(R.id.tv_info);
            dateTimeView = itemView.findViewById(R.id.tv_date_time);
        }
    }
}
