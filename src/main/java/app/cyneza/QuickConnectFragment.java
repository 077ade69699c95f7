/*
 * Screen that shows a quick-connect QR code, driven by QuickConnectPresenterImpl. onCreate builds
 * the presenter. onViewCreated sets up the toolbar and the QR views, then attaches the fragment as
 * view. The presenter then calls back to show the code bitmap, to prompt for a module install, or
 * to close the screen with an error alert.
 */
package app.cyneza;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.R;

import app.common.AppInfo;
import app.image.ImePadding;
import app.mvp.MxFragment;

public class QuickConnectFragment extends MxFragment implements QuickConnectView {
    private QuickConnectPresenter presenter;
    private View qrCodeGroup;
    private TextView qrCodeText;
    private ImageView qrCodeImage;

    /**
     * Leaves the screen through the activity's back handling.
     */
    private static void navigateBack(@NonNull final Activity activity) {
        activity.onBackPressed();
    }

    @Override
    public void showInstallPrompt() {
        AppInfo.openInstallPrompt(getContext());
    }

    @Override
    public void showQrCode(final Bitmap qrCodeImage) {
        this.qrCodeImage.setImageBitmap(qrCodeImage);
    }

    @Override
    public void closeScreen() {
        // Nothing happens once the fragment has no host activity. Otherwise a generic error alert
        // appears, and dismissing it goes back.
        final Activity activity = getHostActivity();
        if (activity == null) {
            return;
        }

        AndroidUtils.showSomethingWentWrongAlert(activity, () -> navigateBack(activity));
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new QuickConnectPresenterImpl();
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState
    ) {
        rootView = inflater.inflate(R.layout.mep_fragment_quick_connect, container, false);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        final int itemId = item.getItemId();
        // Home acts like the back button; it is consumed even without an activity.
        if (itemId == android.R.id.home) {
            final Activity activity = getHostActivity();
            if (activity != null) {
                activity.onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImePadding.padTopForIme(view.findViewById(R.id.app_bar_layout));

        final AppCompatActivity actionBarActivity = (AppCompatActivity) getHostActivity();
        final Toolbar toolbar = view.findViewById(R.id.quick_connect_toolbar);
        // The toolbar is wired only with a host activity, and the home button only when a support
        // action bar exists.
        if (actionBarActivity != null) {
            actionBarActivity.setSupportActionBar(toolbar);
            final ActionBar supportActionBar = actionBarActivity.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        qrCodeGroup = view.findViewById(R.id.quick_connect_qr_code_group);
        // The QR group is hidden when the group setting disables QR codes; the presenter checks
        // the same flag before rendering the bitmap.
        qrCodeGroup.setVisibility(presenter.canShowQrCode() ? View.VISIBLE : View.GONE);
        qrCodeText = view.findViewById(R.id.quick_connect_qr_code_text);
        qrCodeImage = view.findViewById(R.id.quick_connect_qr_code_image);

        qrCodeText.setText(R.string.Most_devices_can_scan_QR_codes_from_the_camera_app_you_can_also);

        // Attached last, because the presenter can call showQrCode, which needs qrCodeImage
        // already found.
        presenter.attachView(this);
    }
}
