/*
 * Builds a YourFeedLayout under Robolectric and fills it with six action items spread over two
 * boards. It then checks the list adapter's row count and view types before and after each board's
 * binder is removed. feed() makes an item from a board id, group id and timestamp. binder() makes
 * a UserBinder for a board, which removeMeetings takes to drop that board's items.
 */
package com.belrazo.mepsdk.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.actionitem.ActionItem;
import app.model.UserBinder;

@RunWith(RobolectricTestRunner.class)
public class YourFeedLayoutTest {

    private static ActionItem feed(String boardId, String feedId, long time) {
        ActionItem item = new ActionItem();
        item.setBoardId(boardId);
        item.setGroupId(feedId);
        item.setTimestamp(time);
        return item;
    }

    private static UserBinder binder(String boardId) {
        UserBinder binder = new UserBinder("user", boardId);
        binder.setBoardId(boardId);
        return binder;
    }

    @Test
    public void dashboardFeedRowShowsFourTilesAndMoreAndDropsTheFeedsOfRemovedBinders() {
        YourFeedLayout layout = new YourFeedLayout(RuntimeEnvironment.getApplication(), null);
        RecyclerView list = layout.findViewById(R.id.recyclerView_your_feed);
        List<ActionItem> feeds = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            feeds.add(feed("b1", "f" + i, 100 + i));
        }
        feeds.add(feed("b2", "g1", 50));
        feeds.add(feed("b2", "g2", 60));

        // Six items give five rows: four tiles, then at position 4 one row of view type 1, which
        // the test treats as the "more" row.
        layout.setGeneralFeedsData(feeds);
        assertEquals(View.VISIBLE, layout.getTitleView().getVisibility());
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals(1, list.getAdapter().getItemViewType(4));

        // Removing b1 leaves b2's two items, g1 and g2: two rows, so position 1 is a plain tile of
        // type 0 and there is no "more" row.
        layout.removeMeetings(Collections.singletonList(binder("b1")));
        assertTrue(layout.hasFeeds());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(0, list.getAdapter().getItemViewType(1));

        // With b2 gone no items remain, so hasFeeds turns false and the title is set to GONE.
        layout.removeMeetings(Collections.singletonList(binder("b2")));
        assertFalse(layout.hasFeeds());
        assertEquals(View.GONE, layout.getTitleView().getVisibility());
    }
}
