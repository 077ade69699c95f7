/*
 * Lets the user pick a binder from a list and returns it to the calling activity as a result. A
 * tap asks for confirmation first; only after the user confirms is the binder checked, packed into
 * the result and the host activity finished.
 */
package app.binder.share;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.model.UserBinder;
import parcel.ParcelHelper;
import app.prinorio.BinderPickerPresenter;
import app.prinorio.PrinoRioFragment;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

/**
 * A fragment to pick binder.
 */

public class BinderSelectFragment extends PrinoRioFragment {
    private static final String TAG = "b";


    private void openBinder(UserBinder binder) {
        // Binders that fail the picker's validity check are refused with a warning and no result,
        // leaving the picker open.
        if (!BinderPickerPresenter.isValidBinder(binder)) {
            Log.w(TAG, "onBinderClick(), you're viewer!");
            return;
        }
        Intent data = new Intent();

        // The fragment's own arguments are reused, so whatever the caller passed in is echoed back
        // in the result next to the chosen binder.
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        UserBinderVO b = new UserBinderVO();
        b.copyFrom(binder);
        args.putParcelable("extra_open_in_binder", ParcelHelper.wrap(b));

        data.putExtras(args);
        UIDeviceHelper.finishWithResult(getHostActivity(), Activity.RESULT_OK, data);
    }

    @Override
    protected boolean shouldShowCurrentBinder() {
        return false;
    }


    @Override
    public void onItemClick(ListView listview, View view, int position, long id) {
        AndroidUtils.hideSoftKeyboard2(getHostActivity(), view);

        final UserBinder binder = (UserBinder) binderAdapter.getItem(position);
        // An empty slot ends the picker as cancelled with no data.
        if (binder == null) {
            UIDeviceHelper.finishWithResult(getHostActivity(), Activity.RESULT_CANCELED, null);
            return;
        }

        AndroidUtils.confirmSaveFiles(getContext(), true, binder, null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                openBinder(binder);
            }
        });
    }
}
