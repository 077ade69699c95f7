/*
 * Grid adapter for picking days of the month. Each cell is a TextView inflated from
 * layout_monthly_day and sized itemWidth by itemWidth. It shows the day's value and is marked
 * selected through the view's selected state.
 */
package repeat;

import app.mvp.ListAdapterBase;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.belrazo.mepsdk.R;

/**
 * Shows the days of the month as square grid cells of the given width; a selected day is
 * highlighted.
 */
public class MonthlyDayAdapter extends ListAdapterBase<RepeatFragment.SelectableDay> {

    private final int itemWidth;

    public MonthlyDayAdapter(Context context, int itemWidth) {
        super(context);
        this.itemWidth = itemWidth;
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int type) {
        TextView view = (TextView) View.inflate(parent.getContext(), R.layout.layout_monthly_day, null);
        // AbsListView params are used because the parent is a list-type grid. The minimum height
        // keeps the cell square even when its text measures shorter.
        view.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemWidth));
        view.setMinHeight(itemWidth);
        return view;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        RepeatFragment.SelectableDay day = getItem(position);
        TextView titleTv = (TextView) view;
        titleTv.setText(day.value);
        titleTv.setSelected(day.selected);
    }
}
