/*
 * Lets the user pick a reminder offset in milliseconds from a fixed list, or None, and returns it
 * to the calling activity as the remind_me_offset extra. The starting offset from the arguments
 * selects its matching option, or is inserted in order as an extra option, and -1 starts with
 * None. selectedIndex is shared by the None row, the option rows and the result: -1 stands for
 * None, and any other value is an index into offsets. The choice is returned with RESULT_OK when
 * the user presses back or the up button.
 */
package app.meet3;

import app.common.TimeUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.image.ImePadding;

import app.mvp.MxActivity;
import app.mvp.MxFragment;

public class RemindMeFragment extends MxFragment implements View.OnClickListener, MxActivity.BackPressHandler {
    private ImageView noneCheck;
    private RecyclerView recyclerView;
    private ReminderOptionAdapter adapter;
    /**
     * Offsets in ascending order, in milliseconds. onViewCreated may add one custom entry, which
     * the adapter shows like any other option.
     */
    private List<Long> offsets = new ArrayList<>();
    /**
     * -1 means None; any other value is an index into offsets.
     */
    private int selectedIndex = 0;
    /**
     * Stays 0 when no argument is given, which selects the first option, whose offset is 0.
     */
    private long initialOffset = 0;
    private Toolbar toolbar;

    /**
     * Returns -1 for None, otherwise the offset at the selected index. For example, index 2 gives
     * 600000, which is ten minutes.
     */
    private long getSelectedOffset() {
        return (selectedIndex == -1) ? -1 : offsets.get(selectedIndex);
    }

    /**
     * Back and up both end here, so leaving the screen either way reports the current choice with
     * RESULT_OK.
     */
    private void finishWithSelection() {
        Intent data = new Intent();
        long offset = getSelectedOffset();
        Log.i("RemindMeFragment", "onOptionsItemSelected: selected reminder <" + offset + ">");
        data.putExtra("remind_me_offset", offset);
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }

    /**
     * The None row clears the option selection: rebinding hides every option's check mark and the
     * None check is shown.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_type_none) {
            selectedIndex = -1;
            adapter.notifyDataSetChanged();
            noneCheck.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey("remind_me_offset")) {
            initialOffset = getArguments().getLong("remind_me_offset", 0);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_remind_me, container, false);
        return rootView;
    }

    /**
     * The up button finishes with the current selection, and super is still called after that.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishWithSelection();
        } else {
            Log.w("RemindMeFragment", "onOptionsItemSelected: unknown id!");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImePadding.padTopForIme(view.findViewById(R.id.app_bar_layout));
        ImePadding.padBottomForIme(rootView);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        view.findViewById(R.id.layout_type_none).setOnClickListener(this);
        noneCheck = view.findViewById(R.id.iv_check_none);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The values must stay in ascending order, because the insertion loop below stops at the
        // first larger entry.
        offsets.add((long) 0);
        offsets.add((long) (5 * 60 * 1000));
        offsets.add((long) (10 * 60 * 1000));
        offsets.add((long) (15 * 60 * 1000));
        offsets.add((long) (30 * 60 * 1000));
        offsets.add((long) (45 * 60 * 1000));

        offsets.add((long) (1 * 60 * 60 * 1000));
        offsets.add((long) (2 * 60 * 60 * 1000));
        offsets.add((long) (3 * 60 * 60 * 1000));
        offsets.add((long) (6 * 60 * 60 * 1000));
        offsets.add((long) (12 * 60 * 60 * 1000));

        offsets.add((long) (1 * 24 * 60 * 60 * 1000));
        offsets.add((long) (2 * 24 * 60 * 60 * 1000));
        offsets.add((long) (3 * 24 * 60 * 60 * 1000));

        offsets.add((long) (7 * 24 * 60 * 60 * 1000));
        offsets.add((long) (14 * 24 * 60 * 60 * 1000));
        offsets.add((long) (30L * 24 * 60 * 60 * 1000));

        // An initialOffset of 600000 matches index 2 and ends the loop without inserting anything.
        if (initialOffset != -1) {
            // Select the matching option, or insert the custom offset before the first larger one.
            for (int i = 0; i < offsets.size(); i++) {
                long offset = offsets.get(i);
                if (initialOffset == offset) {
                    selectedIndex = i;
                    break;
                }
                if (offset > initialOffset) {
                    selectedIndex = i;
                    // A custom offset, for example 20 minutes, is inserted before 30 minutes and
                    // becomes selected. An offset larger than 30 days is appended below and
                    // selected there.
                    offsets.add(i, initialOffset);
                    break;
                }
            }
            // Compared with the last entry after the loop. A match or an insert leaves that entry
            // at least as large as initialOffset, so this branch runs only when nothing was
            // larger.
            if (initialOffset > offsets.get(offsets.size() - 1)) {
                offsets.add(initialOffset);
                selectedIndex = offsets.size() - 1;
            }
        } else {
            // An initial offset of -1 starts with None checked and no option selected.
            selectedIndex = -1;
            noneCheck.setVisibility(View.VISIBLE);
        }
        adapter = new ReminderOptionAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean handleBackPress() {
        finishWithSelection();
        return true;
    }

    class ReminderOptionViewHolder extends RecyclerView.ViewHolder {
        private TextView label;
        private ImageView check;
        private View divider;

        public ReminderOptionViewHolder(View item) {
            super(item);
            label = (TextView) item.findViewById(R.id.tv_type);
            check = (ImageView) item.findViewById(R.id.iv_check);
            divider = item.findViewById(R.id.view_divide_line);
        }
    }

    class ReminderOptionAdapter extends RecyclerView.Adapter<ReminderOptionViewHolder> {
        @Override
        public int getItemCount() {
            return offsets.size();
        }

        @Override
        public void onBindViewHolder(ReminderOptionViewHolder vh, int position) {
            // The check mark appears only on the selected position, and the divider is hidden on
            // the last row.
            vh.label.setText(TimeUtils.formatReminderTime(getResources(), offsets.get(position)));
            vh.check.setVisibility(selectedIndex == position ? View.VISIBLE : View.GONE);
            vh.divider.setVisibility(offsets.size() - 1 != position ? View.VISIBLE : View.GONE);
            // The position is kept as a tag so the click handler can read it back from the clicked
            // view.
            vh.itemView.setTag(position);
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Choosing an option rebinds every row so the check mark moves, and the None
                    // check is hidden.
                    int selected = (Integer) v.getTag();
                    selectedIndex = selected;
                    notifyDataSetChanged();
                    noneCheck.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public ReminderOptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_remind_me, parent, false);
            return new ReminderOptionViewHolder(v);
        }

    }
}
