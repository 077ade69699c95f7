package map.place;

import app.core2.ApplicationDelegate;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import com.belrazo.binder.ui.common.BaseItemAdapter;
import com.belrazo.mepsdk.R;

/**
 * Row adapter for Place2 items, used by MapSearchFragment for both nearby places and search
 * results. createView inflates a row and stores a ViewHolder as its tag; bindView relies on that
 * tag to fill the row, so it needs rows made by createView.
 */
public class PlaceListAdapter extends BaseItemAdapter<Place2> {
    /**
     * Highlighted row index. MapSearchFragment sets it on a tap and resets it to 0 whenever the
     * list is replaced.
     */
    public int selectedPosition = 0;

    public PlaceListAdapter(Context ctx) {
        super(ctx);
    }

    @Override
    protected void bindView(View v, Context context, int position) {

        ViewHolder holder = (ViewHolder) v.getTag();
        Place2 item = super.getItem(position);
        holder.bind(context, item, position);
    }

    @Override
    protected View createView(Context context, int position, ViewGroup viewGroup, int type) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.map_place_list_item, null);
        inflate.setTag(new ViewHolder(inflate));
        return inflate;
    }

    public class ViewHolder {
        public TextView titleView;
        public TextView addressView;
        public ImageView selectIcon;
        public Space spacer;

        public ViewHolder(View view) {
            titleView = view.findViewById(R.id.map_title);
            addressView = view.findViewById(R.id.map_address);
            selectIcon = view.findViewById(R.id.map_select_iv);
            spacer = view.findViewById(R.id.map_space);
        }

        /**
         * Picks one of three layouts. With no title and no address, the title line shows the
         * formatted Location placeholder. With only an address such as "5 Elm St", that address
         * moves into the title line. In every other case both lines are shown, so a title with an
         * empty address shows an empty second line.
         */
        public void bind(Context mContext, Place2 place, int position) {
            String titleStr = place.getTitle();
            String addressStr = place.getAddress();
            if (TextUtils.isEmpty(titleStr) && TextUtils.isEmpty(addressStr)) {
                titleView.setText(
                        ApplicationDelegate.getFormattedString(R.string.square_brackets, R.string.Location));
                spacer.setVisibility(View.GONE);
                addressView.setVisibility(View.GONE);
            } else if (TextUtils.isEmpty(titleStr) && !TextUtils.isEmpty(addressStr)) {
                titleView.setText(addressStr);
                spacer.setVisibility(View.GONE);
                addressView.setVisibility(View.GONE);
            } else {
                titleView.setText(titleStr);
                addressView.setText(addressStr);
                spacer.setVisibility(View.VISIBLE);
                addressView.setVisibility(View.VISIBLE);
            }
            // INVISIBLE rather than GONE, so the icon keeps its space and rows stay aligned on
            // every bind.
            selectIcon.setVisibility(View.INVISIBLE);
        }
    }
}
