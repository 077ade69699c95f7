/*
 * Adds sharing to the clip preview: the share button hands the clip and target folder to the
 * presenter, which uploads it. A progress spinner shows while the upload runs and is dismissed
 * when the fragment is destroyed.
 */
package mivoza;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.mepsdk.R;

public class MivoZaFragment extends BaseMivoZaFragment {
    private void shareClip() {
        // Does nothing when no board argument led to a presenter being created.
        if (presenter != null) {
            presenter.createClip(clip, folder);
        }
    }

    @Override
    public void ensureFloatView() {
        ProgressHudManager.showSpinnerCancelable(getHostActivity(), false);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.clip_share_button) {
            shareClip();
        } else {
            super.onClick(view);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ProgressHudManager.dismissIfOwner(getHostActivity());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
