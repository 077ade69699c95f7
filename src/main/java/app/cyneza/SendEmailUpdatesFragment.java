/*
 * Settings screen with a single switch for digest emails, backed by the shared
 * MyProfileInteractorImpl. The switch starts from the stored permission, and each toggle saves
 * immediately. When there is no network or the save fails, the switch is reset to the stored
 * value. Leaving through the home button records the action access time before finishing.
 */
package app.cyneza;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.SwitchCompat;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.R;

import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.mvp.MxPresenterFragment;

public class SendEmailUpdatesFragment extends MxPresenterFragment {

    private Toolbar toolbar;
    private SwitchCompat emailSwitch;

    /**
     * Uses a close icon as the up indicator.
     */
    private void setupToolbar() {
        if (getHostActivity() != null) {
            ((AppCompatActivity) getHostActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getHostActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) getHostActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
        }
    }

    private void onSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        // Every user toggle saves at once; programmatic resets detach this listener first, so they
        // do not save again.
        saveEmailUpdates();
    }

    /**
     * The switch is reset from the stored permission without firing the change listener.
     */
    private void updateSwitchState() {
        if (emailSwitch != null) {
            // Without removing the listener, setChecked would call onSwitchChanged and trigger
            // another save.
            emailSwitch.setOnCheckedChangeListener(null);
            emailSwitch.setChecked(MyProfileInteractorImpl.getInstance().getPermissions().isDigestEmailEnabled());
            emailSwitch.setOnCheckedChangeListener(this::onSwitchChanged);
        }
    }

    private void saveEmailUpdates() {
        if (emailSwitch != null) {
            // With no network, nothing is sent: the switch reverts to the stored permission and a
            // no-internet dialog appears.
            if (!AndroidUtils.isNetworkConnected(getHostActivity())) {
                updateSwitchState();
                AndroidUtils.showNoInternetDialog(getHostActivity(), null);
                return;
            }
            // Sends the switch's new state. Success needs no action because the switch already
            // shows it.
            MyProfileInteractorImpl.getInstance().setDigestEmailEnabled(emailSwitch.isChecked(), new ResultCallback2<Void>() {
                @Override
                public void onResult(Void result) {

                }

                @Override
                public void onError(int errorCode, String message) {
                    // On failure, the switch is reset from the stored permission, which still
                    // holds the previous value if the save did not apply.
                    updateSwitchState();
                }
            });
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the home button reaches onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_send_email_updates, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // The action access time is updated on close.
            MyProfileInteractorImpl.getInstance().updateActionAccessTime();
            getHostActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(R.id.toolbar);
        setupToolbar();
        emailSwitch = view.findViewById(R.id.email_switch);
        // Initial state comes from the stored permission before any user toggle.
        updateSwitchState();
        emailSwitch.setOnCheckedChangeListener(this::onSwitchChanged);
    }
}
