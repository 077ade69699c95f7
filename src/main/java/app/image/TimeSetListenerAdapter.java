package app.image;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

/**
 * Turns a plain (hour, minute, second) listener into the time picker's OnTimeSetListener.
 */
public final class TimeSetListenerAdapter {

    /** Told the time the user set. */
    public interface Listener {
        void onTimeSet(int hourOfDay, int minute, int second);
    }

    private TimeSetListenerAdapter() {
    }

    /** A TimePickerDialog.OnTimeSetListener that hands the picked time on to the listener. */
    public static TimePickerDialog.OnTimeSetListener wrap(final Listener listener) {
        return new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                if (listener != null) {
                    listener.onTimeSet(hourOfDay, minute, second);
                }
            }
        };
    }
}
