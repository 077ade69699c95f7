/*
 * Lets the user pick a time zone from a list loaded from a bundled JSON asset, and hands the
 * choice back to the caller as a Serializable "data" extra with RESULT_OK. onCreate loads and
 * sorts every zone into allZones. The adapter's filter then copies allZones under a lock, keeps
 * the zones matching the current query, and publishes them into visibleZones, which the rows bind
 * from. The search menu drives the query: expanding it searches for the device's current zone,
 * clearing the text returns to that zone, and collapsing it shows the whole list.
 */
package com.belrazo.mepsdk.calendar;

import app.call.ui.TimeZoneInfo;
import app.common.ActivityWindowKt;
import app.common.AssetReader;
import app.common.TimeZoneUtils;
import app.common.ViewMarginUtils;
import app.core2.ApplicationDelegate;
import app.mvp.BaseActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewKt;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.belrazo.mepsdk.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class TimeZoneActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set by a row tap. The add action returns a result only when this is non-null, and bind
     * highlights the row holding this same instance.
     */
    private TimeZoneInfo selectedZone = null;
    private RecyclerView recyclerView;
    private Toolbar toolbar;
    /**
     * Epoch millis taken from the "startTime" extra, or 0 when the extra is absent.
     */
    private long startTime;

    private TimeZoneAdapter adapter;
    /**
     * The filtered list the adapter reads. publishResults replaces it wholesale, so it stays empty
     * until the first filter pass finishes.
     */
    private List<TimeZoneInfo> visibleZones = new ArrayList<>();
    /**
     * The full sorted list from the asset; the filter copies it under the adapter's lock before
     * scanning.
     */
    private ArrayList<TimeZoneInfo> allZones = new ArrayList<>();
    /**
     * Orders zones by their offset at this moment: a fixed hour (3600000 ms) is added to the raw
     * offset when the zone is in daylight time now. For example, a +1h zone in daylight time
     * compares as 7200000 and ties with a +2h zone outside daylight time. Equal offsets fall back
     * to a case-insensitive comparison of display names.
     */
    private final Comparator<TimeZoneInfo> zoneComparator = new Comparator<TimeZoneInfo>() {
        @Override
        public int compare(TimeZoneInfo zone1, TimeZoneInfo zone2) {
            long rawOffset1 = zone1.getTimeZone().getRawOffset();
            long rawOffset2 = zone2.getTimeZone().getRawOffset();
            Calendar calendar = Calendar.getInstance();
            int rawOffset3 = 3600000;
            if (zone1.getTimeZone().inDaylightTime(calendar.getTime())) {
                rawOffset1 += rawOffset3;
            }
            if (zone2.getTimeZone().inDaylightTime(calendar.getTime())) {
                rawOffset2 += rawOffset3;
            }
            if (rawOffset1 < rawOffset2) {
                return -1;
            } else if (rawOffset1 > rawOffset2) {
                return 1;
            } else {
                return zone1.getDisplayName().compareToIgnoreCase(zone2.getDisplayName());
            }
        }
    };

    private long getStartTime() {
        return getIntent().getLongExtra("startTime", 0);
    }

    /**
     * Inset callback for setTransparentSystemBars. The top inset becomes the toolbar's top margin
     * and the bottom inset becomes the list's bottom margin; all other margins are kept.
     */
    private void applyInsets(int top, int bottom) {
        ViewMarginUtils.setMargins(
                toolbar,
                ViewKt.getMarginLeft(toolbar),
                top,
                ViewKt.getMarginRight(toolbar),
                ViewKt.getMarginBottom(toolbar)
        );
        ViewMarginUtils.setMargins(
                recyclerView,
                ViewKt.getMarginLeft(recyclerView),
                ViewKt.getMarginTop(recyclerView),
                ViewKt.getMarginRight(recyclerView),
                bottom
        );
    }

    /**
     * Builds a search string from the default zone ID in the shape matchesQuery splits on; for
     * example, "America/New_York" becomes "America - New York". Does nothing before the adapter
     * exists.
     */
    private void setQueryToCurrentZone() {
        Calendar calendar = Calendar.getInstance();
        if (adapter != null) {
            adapter.setQuery(calendar.getTimeZone().getID().replace("_", " ").replace("/", " - "));
        }
    }

    @Override
    public void onClick(View v) {
        // Returns the selected zone under the "data" key. With nothing selected, the tap is
        // ignored and the activity stays open.
        if (v.getId() == R.id.action_view_add) {
            if (selectedZone == null) {
                return;
            }

            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", selectedZone);
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_time_zone);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.Time_Zone);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // applyInsets touches toolbar and recyclerView, so both are looked up before it is
        // registered.
        ActivityWindowKt.setTransparentSystemBars(TimeZoneActivity.this, this::applyInsets);
        startTime = getStartTime();
        // Zones are loaded before the adapter is created, so the first filter pass, started by
        // setQuery("") below, copies a populated allZones.
        loadTimeZones();

        adapter = new TimeZoneAdapter();
        recyclerView.setAdapter(adapter);

        // An empty query publishes a copy of the full list.
        adapter.setQuery("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);

        MenuItem searchItem = menu.findItem(R.id.menu_item_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        View plate = searchView.findViewById(androidx.appcompat.R.id.search_plate);
        if (plate != null) {
            plate.setBackground(null);
        }

        searchView.setQueryHint(getString(R.string.Search_for_time_zone));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (adapter != null) {
                    // Clearing the field after a non-empty query falls back to the current-zone
                    // search rather than the full list. For example, deleting the last letter of
                    // "t" searches for the device zone again.
                    if (TextUtils.isEmpty(newText) && !TextUtils.isEmpty(adapter.getQuery())) {
                        setQueryToCurrentZone();
                    } else {
                        adapter.setQuery(newText);
                    }
                }
                return false;
            }
        });

        MenuItem.OnActionExpandListener listener = new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Opening search starts with the device's current zone as the filter.
                setQueryToCurrentZone();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Closing search drops the filter, so the full list returns.
                if (adapter != null) {
                    adapter.setQuery("");
                }
                return true;
            }
        };
        searchItem.setOnActionExpandListener(listener);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    public void loadTimeZones() {
        // Cleared first, so calling this again replaces the zones instead of duplicating them.
        allZones.clear();

        String text = AssetReader.readAsset(ApplicationDelegate.getContext(), "time_zone_data.json");
        JsonParser parser = new JsonParser();

        // The asset must hold a top-level JSON array. Each element is deserialized into a
        // TimeZoneInfo and passed through TimeZoneUtils.fillZoneInfo before it is added.
        JsonArray array = parser.parse(text).getAsJsonArray();
        Gson gson = new Gson();
        for (JsonElement element : array) {
            TimeZoneInfo timeZoneInfo = gson.fromJson(element, TimeZoneInfo.class);
            TimeZoneUtils.fillZoneInfo(timeZoneInfo);
            allZones.add(timeZoneInfo);
        }
        Collections.sort(allZones, zoneComparator);
    }

    private class TimeZoneAdapter extends RecyclerView.Adapter<TimeZoneActivity.TimeZoneViewHolder> {

        /**
         * The last query given to setQuery. matchesQuery reads this field rather than the filter
         * constraint.
         */
        protected String query;
        protected Filter filter;
        /**
         * Guards the copying of allZones, since performFiltering runs on the Filter's worker
         * thread.
         */
        protected final Object lock = new Object();

        private class TimeZoneFilter extends Filter {
            public TimeZoneFilter() {
                super();
            }

            @NonNull
            @Override
            public CharSequence convertResultToString(@Nullable Object resultValue) {
                return (String) resultValue;
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A non-empty constraint keeps only the zones accepted by matchesQuery, in sorted
                // order. An empty or null constraint publishes a copy of every zone.
                if (constraint != null && constraint.length() != 0) {
                    ArrayList<TimeZoneInfo> zoneList;

                    // make a copy of the original list so that we don't modify the list while iterating it
                    synchronized (lock) {
                        zoneList = new ArrayList<TimeZoneInfo>(allZones);
                    }

                    final int count = zoneList.size();
                    final ArrayList<TimeZoneInfo> newValues = new ArrayList<TimeZoneInfo>();

                    for (int i = 0; i < count; i++) {
                        final TimeZoneInfo zone = zoneList.get(i);
                        if (matchesQuery(zone)) {
                            newValues.add(zone);
                        }
                    }

                    results.values = newValues;
                    results.count = newValues.size();
                } else {
                    synchronized (lock) {
                        ArrayList<TimeZoneInfo> list = new ArrayList<>(allZones);
                        results.values = list;
                        results.count = list.size();
                    }
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread after filtering. It swaps the list and redraws every
                // row, which also refreshes the selection highlight.
                visibleZones = (List<TimeZoneInfo>) results.values;
                notifyDataSetChanged();
            }
        }

        /**
         * Returns the shared filter, creating it on first use.
         *
         * @return the filter used by this adapter
         */
        public Filter getFilter() {
            if (filter == null) {
                filter = new TimeZoneFilter();
            }

            return filter;
        }

        @Override
        public int getItemCount() {
            return visibleZones.size();
        }

        /**
         * The query is stored before filtering starts, so matchesQuery sees it when the worker
         * runs. Results arrive asynchronously.
         */
        public void setQuery(String query) {
            this.query = query;
            Filter filter = getFilter();
            if (filter != null) {
                filter.filter(this.query);
            }
        }

        public String getQuery() {
            return query;
        }

        /**
         * Does a case-insensitive substring match against the display name, the zone ID, and the
         * optional display and daylight display strings. If none match and the query contains " -
         * ", only the part after the last separator is tried against the display name. For
         * example, "america - new york" then tries "new york".
         */
        protected boolean matchesQuery(TimeZoneInfo zone) {
            boolean result = false;
            // An empty or null query accepts every zone.
            if (TextUtils.isEmpty(query)) {
                result = true;
            } else {
                String query = this.query.toLowerCase(Locale.ENGLISH);
                if (zone.getDisplayName().toLowerCase(Locale.ENGLISH).contains(query)
                        || zone.getZoneId().toLowerCase(Locale.ENGLISH).contains(query)
                        || (zone.getDisplay() != null && zone.getDisplay().toLowerCase(Locale.ENGLISH).contains(query))
                        || (zone.getDisplayDst() != null && zone.getDisplayDst().toLowerCase(Locale.ENGLISH).contains(query))) {
                    result = true;
                }
                if (!result) {
                    String[] queryList = query.split(" - ");
                    if (queryList.length > 1) {
                        query = queryList[queryList.length - 1];
                        result = zone.getDisplayName().toLowerCase(Locale.ENGLISH).contains(query);
                    }
                }
            }
            return result;
        }

        @Override
        public void onBindViewHolder(@NonNull TimeZoneActivity.TimeZoneViewHolder viewHolder, int index) {
            viewHolder.bind(index);
        }

        @NonNull
        @Override
        public TimeZoneActivity.TimeZoneViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View convertView = LayoutInflater.from(TimeZoneActivity.this).inflate(R.layout.item_time_zone, null);
            return new TimeZoneActivity.TimeZoneViewHolder(convertView);
        }

    }

    /**
     * Row view showing a zone's display name and ID. A tap selects the zone and finishes the
     * activity with it.
     */
    private class TimeZoneViewHolder extends RecyclerView.ViewHolder {
        TextView infoView;
        TextView offsetView;

        public TimeZoneViewHolder(@NonNull View itemView) {
            super(itemView);
            infoView = itemView.findViewById(R.id.tv_info);
            offsetView = itemView.findViewById(R.id.tv_offset);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds the position set in bind, which is used to look the zone up in
                    // visibleZones.
                    int index = (int) v.getTag();
                    selectedZone = visibleZones.get(index);
                    adapter.notifyDataSetChanged();
                    // A tap returns the zone at once with RESULT_OK, the same result the add
                    // action produces.
                    if (selectedZone != null) {
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("data", selectedZone);
                        intent.putExtras(bundle);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }
            });
        }

        public void bind(int index) {
            // Tagging the view with its position lets the click listener find the right zone after
            // the view is recycled.
            itemView.setTag(index);
            TimeZoneInfo zone = visibleZones.get(index);

            infoView.setText(zone.getDisplayName());

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(startTime);
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm a");
            timeFormat.setTimeZone(zone.getTimeZone());

            offsetView.setText(zone.getZoneId());

            // Compared by reference, so only the exact instance that was tapped is highlighted.
            // Other rows clear any tint left over from recycling.
            if (zone == selectedZone) {
                itemView.setBackgroundColor(com.google.android.material.elevation.SurfaceColors.SURFACE_2.getColor(TimeZoneActivity.this));
            } else {
                itemView.setBackground(null);
            }
        }
    }
}
