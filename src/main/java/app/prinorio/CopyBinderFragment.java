/*
 * Binder picker variant that confirms a copy target instead of opening folders or files. Picking a
 * valid binder stores it and shows an OK/Cancel dialog. OK finishes the activity, then hands the
 * stored binder and the fragment's arguments to the presenter's confirmSelection. The chosen
 * binder is written to and read back from the instance state under the UserBinderVO key.
 */
package app.prinorio;

import parcel.ParcelUtils;

import android.content.DialogInterface;
import android.os.Bundle;

import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.model.UserBinder;

import app.image.BinderUtil;

import dialog.AlertDialogBuilder;

/**
 * select binder when copy
 */
public class CopyBinderFragment extends PrinoRioFragment {
    private UserBinder selectedBinder;

    @Override
    protected boolean isBinderSelectable(UserBinder binder) {
        // Returning false hides every row's accessory in the base adapter's bindView. Selection
        // still works because onBinderSelected below checks isValidBinder directly.
        return false;
    }

    private void onConfirmCopy(DialogInterface dialog, int which) {
        // The activity is finished first, and then the stored selectedBinder is passed on.
        UIDeviceHelper.finishActivity(getActivity());
        if (presenter != null) {
            presenter.confirmSelection(selectedBinder, getArguments());
        }
    }

    private void showConfirmDialog(UserBinder selected) {
        // A null binder only logs a warning, and no dialog is shown.
        if (selected == null) {
            Log.w("forward_binder_fragment", "showActionConfirmDialog: invalid binder!");
            return;
        }

        new AlertDialogBuilder(requireContext())
            .setTitle(R.string.Copy_to)
            .setMessage(BinderUtil.getMeetDisplayName(selected))
            .setPositiveButton(R.string.OK, (dialog, which) -> onConfirmCopy(dialog, which))
            .setNegativeButton(R.string.Cancel, null)
            .show();
    }

    @Override
    protected void onBinderSelected(UserBinder binder) {
        if (!BinderPickerPresenter.isValidBinder(binder)) {
            Log.w("forward_binder_fragment", "onBoardSelected(), you're viewer!");
            return;
        }

        this.selectedBinder = binder;
        showConfirmDialog(binder);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the binder chosen before recreation. If the key is absent, selectedBinder
            // stays null.
            final UserBinderVO selectedBinderVO = (UserBinderVO) ParcelUtils.unwrap(
                savedInstanceState.getParcelable("UserBinderVO"));
            if (selectedBinderVO != null) {
                selectedBinder = selectedBinderVO.toUserBinder();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is written when no binder was chosen, so onCreate finds no entry and
        // selectedBinder stays null.
        if (selectedBinder != null) {
            UserBinderVO selectedBinderVO = new UserBinderVO();
            selectedBinderVO.copyFrom(selectedBinder);
            outState.putParcelable("UserBinderVO", ParcelUtils.wrap(selectedBinderVO));
        }
        super.onSaveInstanceState(outState);
    }
}
