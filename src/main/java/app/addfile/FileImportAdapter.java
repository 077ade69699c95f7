/*
 * Shows an array of add-file entries as cells. Each cell's layout is chosen by whether
 * AddFileHelper restricts the entry's id. The icon comes either from a resource id or from a logo
 * that is looked up by token through SessionManager and loaded with Glide. setItems keeps the
 * caller's array, and sortItems reorders it in place. Neither call notifies the RecyclerView, so
 * the caller must call notifyDataSetChanged afterwards.
 */
package app.addfile;

import app.core2.ApplicationDelegate;
import app.binder.ResultCallback2;
import app.binder.SessionManager;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.belrazo.mepsdk.R;

import java.util.Arrays;
import java.util.Comparator;

class FileImportAdapter extends RecyclerView.Adapter<EntryViewHolder> {
    /**
     * Starts empty so getItemCount is 0 before setItems. The array is stored by reference, so
     * sortItems reorders the caller's own array.
     */
    private AddFileEntry[] items = new AddFileEntry[0];
    private final Context context;
    private final Comparator<AddFileEntry> itemComparator = (o1, o2) -> compareItems(o1, o2);

    public FileImportAdapter(Context context) {
        this.context = context;
    }

    @Override
    public EntryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v;
        // The viewType comes from getItemViewType: 0 for restricted ids uses the colour-filtered
        // cell, and 1 uses the cell without the filter.
        if (viewType == 0) {
            v = inflater.inflate(R.layout.layout_file_import_recycleview_cell, parent, false);
        } else {
            v = inflater.inflate(R.layout.layout_file_import_recycleview_cell_no_colorfilter, parent, false);
        }
        return new EntryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(EntryViewHolder holder, int position) {
        AddFileEntry entry = items[position];
        // A non-zero count is used directly as a drawable resource id. Zero means the icon has to
        // come from the entry's logo path.
        if (entry.getCount() != 0) {
            holder.icon.setImageResource(entry.getCount());
        } else {
            Resources r = context.getResources();
            int px = r.getDimensionPixelSize(R.dimen.file_import_item_radius);
            // The same rounded-corner options are used for the placeholder load and for the later
            // remote load, so both look alike.
            final RequestOptions requestOptions = RequestOptions.bitmapTransform(new RoundedCorners(px));
            // Loads the placeholder first so a reused holder does not keep the previous item's
            // icon while the lookup runs.
            Glide.with(ApplicationDelegate.getContext())
                    .load(R.drawable.quick_link_placeholder)
                    .apply(requestOptions)
                    .placeholder(R.drawable.quick_link_placeholder)
                    .error(R.drawable.quick_link_placeholder)
                    .into(holder.icon);
            String logoPath = entry.getSummary();
            if (!TextUtils.isEmpty(logoPath)) {
                // The token is the text after the last slash, so "a/b/xyz" gives "xyz". A path
                // with no slash is skipped and the placeholder stays.
                int index = logoPath.lastIndexOf("/");
                if (index >= 0) {
                    String fileToken = logoPath.substring(index + 1);

                    SessionManager.getInstance().fetchTagValue(fileToken, new ResultCallback2<String>() {
                        @Override
                        public void onResult(String path) {
                            // The result can arrive after the holder was reused or the array was
                            // replaced. It is applied only if the holder still shows this same
                            // entry object, so a late result never lands on another item's icon.
                            int pos = holder.getAdapterPosition();
                            if (pos == RecyclerView.NO_POSITION || pos >= items.length || items[pos] != entry) {
                                return;
                            }
                            if (!TextUtils.isEmpty(path)) {
                                Glide.with(ApplicationDelegate.getContext())
                                        .load(path)
                                        .apply(requestOptions)
                                        .placeholder(R.drawable.quick_link_placeholder)
                                        .error(R.drawable.quick_link_placeholder)
                                        .into(holder.icon);
                            }
                        }

                        // On failure the placeholder stays.
                        @Override
                        public void onError(int errorCode, String errorMsg) {

                        }
                    });
                }
            }
        }

        holder.text.setText(entry.getLabel());
        // Set on every bind because holders are reused for different entries.
        holder.itemView.setOnClickListener(entry.getListener());
    }

    public void setItems(AddFileEntry[] items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    /**
     * Sorts in place without notifying the RecyclerView. Arrays.sort on objects is stable, so
     * entries of equal rank keep their current order.
     */
    public void sortItems() {
        if (items != null && items.length > 0) {
            Arrays.sort(items, itemComparator);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (AddFileHelper.isRestricted(items[position].getId())) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Order rule: 24 goes first, then 180, then 40. Equal ids and all other ids compare as 0.
     */
    private static int compareItems(AddFileEntry o1, AddFileEntry o2) {
        // In effect this ranks id 24 first, then 180, then 40, then every other id. For example,
        // ids [99, 40, 24, 7, 180] sort to [24, 180, 40, 99, 7].
        if (o1.getId() == o2.getId()) {
            return 0;
        } else if (o1.getId() == 24) {
            return -1;
        } else if (o2.getId() == 24) {
            return 1;
        } else if (o1.getId() == 180) {
            return -1;
        } else if (o2.getId() == 180) {
            return 1;
        } else if (o1.getId() == 40) {
            return -1;
        } else if (o2.getId() == 40) {
            return 1;
        }

        return 0;
    }
}
