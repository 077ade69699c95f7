/*
 * Lists the org's office hours, read once in onCreate from the user manager: a row for each weekly
 * entry, then, only if there are any, a heading row followed by a row for each special day. Each
 * row shows either the closed label or a time range. An empty label shows only when both lists are
 * empty.
 */
package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.appbar.MaterialToolbar;

import app.collab.MepCoreManager;
import app.mvp.MxActivity;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.List;

import flow.AttachmentFolder;
import flow.OfficeHour;

/**
 * The org's office hours, opened from a live-chat (ACD) channel while the office is closed
 * (AcdStatusController): one row a weekday with its opening times or "Closed", then the special
 * days. The channel's routing sequence comes in the "channelId" extra.
 */
public class OfficeHoursActivity extends MxActivity {
    private static final String TAG = "OfficeHoursActivity";

    public static Intent createIntent(Context context) {
        return new Intent(context, OfficeHoursActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_office_hours);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        // The channel id is only logged; it reads as 0 when the extra is absent, as with an intent
        // from createIntent, which adds no extras.
        Log.d(TAG, "onCreate: channelId={}", getIntent().getLongExtra("channelId", 0L));
        LinearLayout hoursLayout = findViewById(R.id.layout_hours);
        List<OfficeHour> officeHours = MepCoreManager.getInstance().getUserManager().getOfficeHours();
        for (OfficeHour hour : officeHours) {
            // A closed entry shows the closed label; otherwise office_hours_range is filled with
            // the entry's start time and then its end time.
            addRow(hoursLayout, hour.getDayOfWeek(),
                    hour.isClose() ? getString(R.string.Closed) : getString(R.string.office_hours_range, hour.getStartTime(), hour.getEndTime()));
        }
        List<AttachmentFolder> specialHours = MepCoreManager.getInstance().getUserManager().getSpecialHours();
        if (!specialHours.isEmpty()) {
            // Heading row with an empty hours column, placed between the weekly rows and the
            // special days.
            addRow(hoursLayout, getString(R.string.Special_Hours), "");
            for (AttachmentFolder day : specialHours) {
                addRow(hoursLayout, day.getDate(),
                        day.isClose() ? getString(R.string.Closed) : getString(R.string.office_hours_range, day.getStartTime(), day.getEndTime()));
            }
        }
        findViewById(R.id.tv_empty).setVisibility(officeHours.isEmpty() && specialHours.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void addRow(ViewGroup parent, String day, String hours) {
        // Inflated against the parent without attaching so it takes the parent's layout params,
        // then appended; rows keep the order they are added in.
        View row = LayoutInflater.from(this).inflate(R.layout.item_office_hour, parent, false);
        ((TextView) row.findViewById(R.id.tv_day)).setText(day);
        ((TextView) row.findViewById(R.id.tv_hours)).setText(hours);
        parent.addView(row);
    }
}
