/*
 * Edits when a repeating meeting's series ends. The RepeatEntity, start time and time zone come
 * from the fragment arguments. Choosing "never" clears the end date, and picking a date sets an
 * end at the close of that day. Both choices return the entity through finishWithResult, which
 * also closes the activity. The toolbar's back arrow just goes back and returns no result.
 */
package repeat;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.mepsdk.R;

import java.util.Calendar;
import java.util.TimeZone;

import app.mvp.MxFragment;
import parcel.ParcelUtils;

/**
 * The "End Repeat" page of a repeating meeting: the series ends never, or on a date picked no
 * earlier than the meeting's start (in the meeting's time zone; the series runs through that whole
 * day). The edited RepeatEntity goes back to the calling activity under "RepeatEntity" with
 * RESULT_OK; Back leaves it unchanged.
 */
public class RepeatEndFragment extends MxFragment {
    private RepeatEntity repeatEntity;
    private long startTime;
    private TimeZone timeZone;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments fall back to a new entity, the current time as start and the device
        // time zone, so the page still opens.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        repeatEntity = ParcelUtils.unmarshal(args.getParcelable(RepeatEntity.NAME));
        if (repeatEntity == null) {
            repeatEntity = new RepeatEntity();
        }
        startTime = args.getLong("extra_schedule_meet_start_time", System.currentTimeMillis());
        Object tz = args.getSerializable("extra_timezone");
        // The zone arrives as a Serializable. Anything that is not a TimeZone, including null, is
        // replaced by the default zone.
        timeZone = tz instanceof TimeZone ? (TimeZone) tz : TimeZone.getDefault();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_repeat_end, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar_repeat_end);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(v -> requireActivity().onBackPressed());
        view.findViewById(R.id.tv_repeat_end_never).setOnClickListener(v -> {
            repeatEntity.setEndType(RepeatEntity.END_TYPE_NEVER);
            repeatEntity.setEndDate(null);
            finishWithResult();
        });
        view.findViewById(R.id.tv_repeat_end_on_date).setOnClickListener(v -> pickEndDate());
    }

    private void pickEndDate() {
        Calendar initial = Calendar.getInstance(timeZone);
        // The picker opens on the saved end date when the entity already ends on a date, otherwise
        // on the meeting start.
        initial.setTimeInMillis(repeatEntity.getEndType() == RepeatEntity.END_TYPE_ON_DATE
                && repeatEntity.getEndDate() != null ? repeatEntity.getEndDate().getTime() : startTime);
        DatePickerDialog dialog = new DatePickerDialog(requireContext(), (picker, year, month, day) -> {
            Calendar end = Calendar.getInstance(timeZone);
            // clear() resets milliseconds and every other field before set. The end is therefore
            // exactly 23:59:59 of the picked day in the meeting's zone. The month from the picker
            // is zero-based, as Calendar.set expects, so it passes through unchanged.
            end.clear();
            end.set(year, month, day, 23, 59, 59);
            repeatEntity.setEndType(RepeatEntity.END_TYPE_ON_DATE);
            repeatEntity.setEndDate(end.getTime());
            finishWithResult();
        }, initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH));
        // Days before the meeting start cannot be chosen. startTime is used directly as the
        // minimum instant.
        dialog.getDatePicker().setMinDate(startTime);
        dialog.show();
    }

    private void finishWithResult() {
        Activity activity = getActivity();
        // When the fragment is no longer attached, the choice is not returned.
        if (activity == null) {
            return;
        }
        Intent data = new Intent();
        // Wrapped with ParcelUtils so the caller can unwrap the same entity under
        // RepeatEntity.NAME.
        data.putExtra(RepeatEntity.NAME, ParcelUtils.marshal(repeatEntity));
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }
}
