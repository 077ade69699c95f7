/*
 * Checks SelectionTracker against a real RecyclerView of blank rows. Outside selection mode a tap
 * returns false and selects nothing. In selection mode each tap toggles a row's selected state and
 * its activated look. In single-select mode only the last tapped position is kept. Every holder in
 * the list shares the one tracker, so a tap on any row changes a single shared selection.
 */
package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SelectionTrackerTest {

    /**
     * Measures and lays out the list at 400 x 800 px before every lookup, because RecyclerView
     * creates no holders without a layout pass and findViewHolderForAdapterPosition would then
     * return null. With 40 px rows all five positions fit, so each lookup finds a holder.
     */
    private SelectableViewHolder rowAt(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 800);
        return (SelectableViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    /**
     * Builds count rows, each an empty FrameLayout of 400 x 40 px whose holder is given the same
     * tracker. Binding does nothing, because the test reads only positions and activated state.
     */
    private RecyclerView listOf(final SelectionTracker tracker, int count) {
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        list.setAdapter(new RecyclerView.Adapter<SelectableViewHolder>() {
            @Override
            public SelectableViewHolder onCreateViewHolder(android.view.ViewGroup parent, int viewType) {
                View row = new FrameLayout(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(400, 40));
                return new SelectableViewHolder(row, tracker);
            }

            @Override
            public void onBindViewHolder(SelectableViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return count;
            }
        });
        return list;
    }

    @Test
    public void tapsToggleRowsOnlyInSelectionModeAndSingleSelectKeepsOne() {
        SelectionTracker tracker = new SelectionTracker();
        RecyclerView list = listOf(tracker, 5);

        // not in selection mode: a tap is a plain click
        assertFalse(tracker.tapSelection(rowAt(list, 1)));
        // The false result means the tap is left as an ordinary click, and nothing is recorded.
        assertTrue(tracker.getSelectedPositions().isEmpty());

        tracker.setSelectionEnabled(true);
        // Position 3 is selected before position 1, yet getSelectedPositions later returns [1, 3]
        // in ascending order.
        assertTrue(tracker.tapSelection(rowAt(list, 3)));
        // toggleHolder also returns true and adds row 1 to the same selection that taps use.
        assertTrue(tracker.toggleHolder(rowAt(list, 1)));
        // Selecting a row also sets its view to activated.
        assertTrue(rowAt(list, 3).isActivated());
        assertEquals(Arrays.asList(1, 3), tracker.getSelectedPositions());

        // a second tap deselects
        tracker.tapSelection(rowAt(list, 3));
        // Deselecting clears the activated state as well.
        assertFalse(rowAt(list, 3).isActivated());
        assertEquals(Arrays.asList(1), tracker.getSelectedPositions());

        // Row 1 is still selected when single-select is turned on, and tapping row 4 leaves only
        // [4], so the earlier pick is dropped.
        tracker.setSingleSelect(true);
        tracker.tapSelection(rowAt(list, 4));
        assertEquals(Arrays.asList(4), tracker.getSelectedPositions());
        // isSelected takes a position and a long; position 4 reports selected here.
        assertTrue(tracker.isSelected(4, 0L));
    }
}
