/*
 * Shows meeting details in a single fragment hosted in R.id.content. start packs a user binder (as
 * a wrapped UserBinderVO), optional join data and a domain into the intent extras. onCreate and
 * onNewIntent unpack these into fields and then call showMeetDetails, which builds the details
 * fragment from the binder and join data. onNewIntent first pops the current fragment, so the new
 * extras replace it instead of being ignored.
 */
package com.belrazo.mepwl.meet;

import parcel.ParcelUtils;

import app.meet.client.MEPClientInternal;
import app.model.UserBinder;
import joinmeeting.JoinMeetingData;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepwl.R;
import com.belrazo.util.Log;

public class MeetInfoActivity extends MXStackActivity {
    private static final String TAG = "com.belrazo.mepwl.meet.MeetInfoActivity";

    private String domain;
    private UserBinder userBinder;
    private JoinMeetingData joinMeetingData;

    public static void start(Context context, UserBinder binder, JoinMeetingData data, String domain) {
        Intent intent = new Intent(context, MeetInfoActivity.class);
        Bundle bundle = new Bundle();
        // The UserBinder is copied into a UserBinderVO and wrapped by ParcelUtils before it goes
        // into the bundle; the receiving side reverses this with unwrap and toUserBinder under the
        // same key.
        if (binder != null) {
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(binder);
            bundle.putParcelable("UserBinderVO", ParcelUtils.wrap(userBinderVO));
        }
        // When join data is absent the key is left out, so getParcelable on the receiving side
        // returns null and the fragment is built with null.
        if (data != null) bundle.putParcelable("join_meeting_data", data);
        bundle.putString("arg_domain", domain);

        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    private void showMeetDetails(UserBinder userBinder) {
        // Without a binder no fragment is added, and the screen stays on the bare layout.
        if (userBinder == null) {
            Log.e(TAG, "mUserBinder is null.");
        } else {
            FragmentManager fm = this.getSupportFragmentManager();
            Fragment fragment = fm.findFragmentById(R.id.content);
            // Adding only when the container is empty avoids a second copy when the activity is
            // recreated and the fragment manager has already restored the old fragment.
            if (fragment == null) {
                Fragment meetDetailsFragment = MEPClientInternal.createMeetDetailsFragment(userBinder, this.joinMeetingData);
                // commitAllowingStateLoss lets this run even after state was saved, at the cost
                // that the transaction can be lost if the activity is later restored.
                fm.beginTransaction().add(R.id.content, meetDetailsFragment, "MeetDetails").addToBackStack("MeetDetails").commitAllowingStateLoss();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_meet_detail);
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            this.domain = bundle.getString("arg_domain");

            if (bundle.containsKey("UserBinderVO")) {
                // If the key is absent, userBinder stays null and showMeetDetails only logs an
                // error.
                this.userBinder = ((UserBinderVO) ParcelUtils.unwrap(bundle.getParcelable("UserBinderVO"))).toUserBinder();
            }

            this.joinMeetingData = (JoinMeetingData) bundle.getParcelable("join_meeting_data");
        }
        this.showMeetDetails(this.userBinder);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            this.domain = bundle.getString("arg_domain");
            // When the new intent lacks a binder, the previous userBinder is kept, while
            // joinMeetingData is overwritten, possibly with null.
            if (bundle.containsKey("UserBinderVO")) {
                this.userBinder = ((UserBinderVO) ParcelUtils.unwrap(bundle.getParcelable("UserBinderVO"))).toUserBinder();
            }

            this.joinMeetingData = (JoinMeetingData) bundle.getParcelable("join_meeting_data");
        }
        // Popping synchronously empties R.id.content before showMeetDetails runs; otherwise the
        // old fragment would still be found and the new data ignored.
        this.getSupportFragmentManager().popBackStackImmediate();
        this.showMeetDetails(this.userBinder);
    }
}
