/*
 * Binds a schedule entry's date into a list row's date and info views. A date that is today is
 * drawn in the primary color with a "Today" prefix. A future date uses the surface-variant color,
 * and a past date uses the disabled color. The info view is colored but then hidden.
 */
package app.call.ui;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import app.feed.model.ScheduleInfo;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.R;

import java.util.Calendar;
import java.util.Date;

import theme.ThemeColors;

public class DateItemBinder {
    private Context context;

    public DateItemBinder(Context context2) {
        this.context = context2;
    }

    /**
     * Does nothing for a null item. Each call builds a new holder, so the views are looked up on
     * every bind.
     */
    public void bindDate(View itemView, ScheduleInfo item, int pos) {
        if (item != null) {
            DateViewHolder holder = createViewHolder(itemView);
            Date startTime = item.getDate();
            Calendar startTimeCalendar = Calendar.getInstance();
            startTimeCalendar.setTime(startTime);
            int normalColor = ThemeColors.resolveColor(itemView, R.attr.colorOnSurfaceVariant);
            int disableColor = ThemeColors.resolveColor(itemView, R.attr.colorOnDisabled);
            if (DateUtils.isToday(startTime.getTime())) {
                int primaryColor = ThemeColors.resolveColor(itemView, R.attr.colorPrimary);
                holder.dateView.setTextColor(primaryColor);
                holder.infoView.setTextColor(primaryColor);
            } else if (startTime.getTime() > new Date().getTime()) {
                holder.dateView.setTextColor(normalColor);
                holder.infoView.setTextColor(normalColor);
            } else {
                holder.dateView.setTextColor(disableColor);
                holder.infoView.setTextColor(disableColor);
            }
            long dateTaken = startTime.getTime();
            String prefix = "";
            String formatTime = "";
            // The two format calls differ only by the extra 2, DateUtils.FORMAT_SHOW_WEEKDAY, so
            // dates other than today also show the weekday.
            if (DateUtils.isToday(dateTaken)) {
                prefix = this.context.getResources().getString(R.string.Today) + " ";
                formatTime = DateUtils.formatDateTime(this.context, dateTaken, AndroidUtils.getTimeFormatFlags(this.context) | 16 | 4 | 256);
            } else {
                formatTime = DateUtils.formatDateTime(this.context, dateTaken, AndroidUtils.getTimeFormatFlags(this.context) | 16 | 4 | 2 | 256);
            }
            holder.dateView.setText(prefix + formatTime);
            holder.infoView.setVisibility(View.GONE);
        }
    }

    public DateViewHolder createViewHolder(View itemView) {
        return new DateViewHolder(itemView);
    }

    static class DateViewHolder {
        TextView dateView;
        TextView infoView;

        public DateViewHolder(View itemView) {
            this.dateView = itemView.findViewById(R.id.tv_date);
            this.infoView = itemView.findViewById(R.id.tv_info);
        }
    }
}
