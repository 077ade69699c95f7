package com.belrazo.mepsdk.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.view.ContextThemeWrapper;

import actions.ActionFilterEntity;
import com.belrazo.mepsdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Filtering my actions: a tap on a filter row flips its entry (which the filter screen reads
 * back), and the row's mark follows it: a check box for a type row, a check icon for a sort row.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionsFilterItemLayoutTest {

    @Test
    public void aTapFlipsTheEntryAndItsMark() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.MXAppTheme);

        ActionsFilterItemLayout typeRow = new ActionsFilterItemLayout(context, null);
        ActionFilterEntity approvals = new ActionFilterEntity("Approval", false, true, 2);
        typeRow.bind(approvals, true);
        typeRow.toggle();
        assertTrue(approvals.isChecked());
        assertTrue(((CheckBox) typeRow.findViewById(R.id.checkbox)).isChecked());
        assertEquals(2, typeRow.getType());

        ActionsFilterItemLayout sortRow = new ActionsFilterItemLayout(context, null);
        ActionFilterEntity byDueDate = new ActionFilterEntity("Due date", true, false, 7);
        sortRow.bind(byDueDate, false);
        assertEquals(View.VISIBLE, sortRow.findViewById(R.id.icon).getVisibility());
        sortRow.toggle();
        assertFalse(byDueDate.isChecked());
        assertFalse(sortRow.isChecked());
        assertEquals(View.GONE, sortRow.findViewById(R.id.icon).getVisibility());
    }
}
