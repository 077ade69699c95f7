/*
 * Shows dial-in details for a live meeting (location, number, meeting id, participant number and
 * an optional password) and lets the user pick another region or dial. onCreate makes the
 * presenter and seeds it with the last saved call-in location. onViewCreated finds the views and
 * then attaches, after which the presenter fills them through the setters. Tapping the location
 * row opens SelectRegionFragment, and its chosen pair returns in onActivityResult, where it is
 * saved and shown. Tapping the number asks for confirmation; the presenter then builds the full
 * dial string and calls dialNumber.
 */
package ixvalor;

import app.core2.ApplicationDelegate;
import app.mvp.MxFragment;
import app.util.StringUtils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;

public class IxvaLorFragment extends MxFragment implements IxvaLorView, View.OnClickListener {

    private TextView locationView;
    private TextView numberView;
    private TextView meetIdView;
    private TextView participantNumberView;
    private TextView meetInfoView;
    private LinearLayout passwordLayout;
    private TextView passwordView;

    private IxvaLorPresenter presenter;


    /**
     * Finishes the whole hosting activity rather than just leaving this fragment.
     */
    private void onClose() {
        UIDeviceHelper.finishActivity(getHostActivity());
    }

    private void onNavigationClick(View v) {
        onClose();
    }

    @Override
    public void setParticipantNumber(String number) {
        // An empty number leaves the current text in place.
        if (participantNumberView != null && !StringUtils.isEmpty(number)) {
            participantNumberView.setText(number);
        }
    }

    @Override
    public void setMeetId(String id) {
        if (meetIdView != null && !StringUtils.isNullOrEmpty(id)) {
            // insert a space after every group of three characters
            id = id.replaceAll("(.{3})", "$1 ");
            // For example "123456789" becomes "123 456 789 " with a trailing space, and "1234567"
            // becomes "123 456 7".
            meetIdView.setText(id);
        }
    }

    @Override
    public void setPasswordText(String password) {
        // Must run after onViewCreated has found passwordLayout and passwordView; a null or empty
        // password hides the whole password row and clears its text.
        passwordLayout.setVisibility(StringUtils.isNullOrEmpty(password) ? View.GONE : View.VISIBLE);
        passwordView.setText(StringUtils.isNullOrEmpty(password) ? "" : password);
    }

    @Override
    public void setLocationAndNumber(final String location, final String number) {
        // Each field is updated on its own, so an empty location or number leaves that field as it
        // was.
        if (locationView != null && !StringUtils.isEmpty(location)) {
            locationView.setText(location);
        }
        if (numberView != null && !StringUtils.isEmpty(number)) {
            numberView.setText(number);
        }
    }

    @Override
    public void dialNumber(String number) {
        // ACTION_DIAL only opens the dialer with the number filled in, so the user still places
        // the call; a null or empty number does nothing.
        if (!StringUtils.isNullOrEmpty(number)) {
            Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
            dialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(dialIntent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker returns a result other than RESULT_OK, so the current selection is
        // kept.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // result of the region picker
            case 11: {
                String location = (String) data.getExtras().get("extra_key_location");
                String number = (String) data.getExtras().get("extra_key_number");
                // Saved before it is shown so that the next onCreate seeds the presenter with this
                // pair through getLastCallInLocation.
                LiveMeetManager.saveLastCallInLocation(getContext(), location, number);
                setLocationAndNumber(location, number);
            }
            break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layout_location) {
            Bundle data = new Bundle();
            if (null != locationView) {
                // The pair on screen goes to the picker so its adapter can mark the matching row.
                data.putString("extra_key_location", locationView.getText().toString());
                data.putString("extra_key_number", numberView.getText().toString());
            }
            // open the region picker, its result arrives with request code 11
            UIDeviceHelper.launchFromFragment(getHostActivity(), this, 11, Navigator.getActivityClass(8), SelectRegionFragment.class.getName(), data, null);
        } else if (id == R.id.tv_number) {
            // onNumberClick reads the number from the tapped TextView itself.
            onNumberClick(v);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setData only stores the saved pair; nothing reaches the view until attachView runs in
        // onViewCreated.
        presenter = new IxvaLorPresenterImpl();

        presenter.setData(LiveMeetManager.getLastCallInLocation(getContext()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_dial_in, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.detachView();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // destroy clears the presenter's view reference when the view goes, while onDestroy calls
        // detachView and drops the presenter, so a recreated view reattaches to the same
        // presenter.
        if (presenter != null) {
            presenter.destroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar mToolbar = view.findViewById(R.id.toolbar_dial_in);
        mToolbar.setNavigationOnClickListener(v -> onNavigationClick(v));

        rootView.findViewById(R.id.layout_location).setOnClickListener(this);
        locationView = rootView.findViewById(R.id.tv_location);
        numberView = rootView.findViewById(R.id.tv_number);
        numberView.setOnClickListener(this);
        meetIdView = rootView.findViewById(R.id.tv_meet_id);
        participantNumberView = rootView.findViewById(R.id.tv_participant_number);
        meetInfoView = rootView.findViewById(R.id.tv_meet_info);
        meetInfoView.setText(ApplicationDelegate.getString2(R.string.information));

        passwordLayout = rootView.findViewById(R.id.dial_in_password_layout);
        passwordView = rootView.findViewById(R.id.tv_meeting_password);

        // Attach last, after every view field is set, because attachView calls the setters
        // straight away.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    public void onNumberClick(View v) {
        if (v == null) {
            return;
        }
        // The cast holds because only tv_number, a TextView, routes here from onClick.
        final String number = ((TextView) v).getText().toString();
        if (StringUtils.isEmpty(number)) {
            return;
        }
        final PackageManager packageManager = ApplicationDelegate.getContext().getPackageManager();
        final ApplicationInfo applicationInfo = ApplicationDelegate.getContext().getApplicationInfo();
        // The app's own label fills the Dial_return text so the confirmation message names the
        // app.
        final String appName = packageManager.getApplicationLabel(applicationInfo).toString();

        String message = getString(R.string.Dial_confirm) + "\n" + String.format(getString(R.string.Dial_return), appName);
        MXAlertDialog.showConfirmDialog(getHostActivity(), null, message, R.string.Dial, new MXAlertDialog.OnButtonClickListener() {
            @Override
            public void onPositiveClick() {
                if (presenter != null) {
                    // The raw number is passed on; the presenter appends the meeting id and
                    // participant entries before dialing.
                    presenter.ixvaLor(number);
                }
            }

            @Override
            public void onNegativeClick() {
            }
        });
    }
}
