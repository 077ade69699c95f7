/*
 * Shows each key/value item as a list row whose text is the item value, taken as a location. A
 * select icon appears only on the row whose value and key both equal the location and number given
 * at construction. createView inflates the row and stores its views in a ViewHolder kept as the
 * view tag, and bindView reads that tag back to fill the row for its position.
 */
package ixvalor;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.ui.common.BaseItemAdapter;
import com.belrazo.mepsdk.R;

import app.model.KeyValueItem;

public class IxvaLorAdapter extends BaseItemAdapter<KeyValueItem> {
    /**
     * Fixed for the adapter's life and compared with each item value, while selectedNumber is
     * compared with each item key.
     */
    private String selectedLocation;
    private String selectedNumber;


    public IxvaLorAdapter(Context context, String location, String number) {
        super(context);
        this.selectedLocation = location;
        this.selectedNumber = number;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        KeyValueItem keyValueItem = getItem(position);
        // Relies on the tag set in createView, so every view passed here must have been made by
        // createView.
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.bind(keyValueItem);
    }

    @Override
    protected View createView(Context context, int position, ViewGroup parent, int type) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dial_in_item, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.locationText = view.findViewById(R.id.tv_location);
        holder.selectIcon = view.findViewById(R.id.iv_select);
        view.setTag(holder);
        return view;
    }

    private class ViewHolder {
        public TextView locationText;
        public ImageView selectIcon;

        public void bind(KeyValueItem keyValueItem) {
            locationText.setText(keyValueItem.getValue());
            // Both fields must match, so a row with the right location but a different number
            // stays unmarked and two numbers for one location are told apart.
            selectIcon.setVisibility((TextUtils.equals(keyValueItem.getValue(), selectedLocation) && TextUtils.equals(keyValueItem.getKey(), selectedNumber)) ? View.VISIBLE : View.GONE);
        }
    }
}
