/*
 * Supplies the weekly list rows: each row shows a SelectableDay's value and shows its check image
 * only when the day is selected. newView inflates a row and tags it with a DayViewHolder, and
 * bindView reads that holder back to fill the row for the item at the given position.
 */
package repeat;

import app.mvp.ListAdapterBase;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.mepsdk.R;

public class WeeklyDayAdapter extends ListAdapterBase<RepeatFragment.SelectableDay> {

    public WeeklyDayAdapter(Context applicationContext) {
        super(applicationContext);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int type) {
        DayViewHolder holder = new DayViewHolder();
        View view = View.inflate(parent.getContext(), R.layout.layout_weekly, null);
        holder.titleTv = view.findViewById(R.id.title);
        holder.selectIv = view.findViewById(R.id.select_iv);
        view.setTag(holder);
        return view;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        RepeatFragment.SelectableDay day = getItem(position);
        DayViewHolder holder = (DayViewHolder) view.getTag();
        holder.titleTv.setText(day.value);
        holder.selectIv.setVisibility(day.selected ? View.VISIBLE : View.GONE);
    }

    /**
     * Holds the row's title and check image, so bindView avoids repeated findViewById calls.
     */
    public static class DayViewHolder {
        public TextView titleTv;

        public ImageView selectIv;
    }

}
