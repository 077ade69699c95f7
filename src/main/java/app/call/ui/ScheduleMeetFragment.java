/*
 * Concrete schedule fragment; its one override just calls the parent, so saving state works as in
 * the abstract fragment.
 */
package app.call.ui;

import android.os.Bundle;

public class ScheduleMeetFragment extends AbsScheduleMeetFragment {
    @Override // app.call.ui.AbsScheduleMeetFragment
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
