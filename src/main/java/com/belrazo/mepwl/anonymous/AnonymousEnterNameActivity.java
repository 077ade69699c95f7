/*
 * Screen that hosts AnonymousEnterNameFragment, started with a domain and optional meeting info in
 * its intent extras. The extras become the fragment's arguments. The activity finishes itself when
 * a local broadcast with action action_anonymous_join_close arrives. The receiver stays registered
 * from onCreate to onDestroy.
 */
package com.belrazo.mepwl.anonymous;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.mvp.BaseActivity;
import app.feed.model.MeetInfo;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepwl.R;

import org.parceler.Parcels;

public class AnonymousEnterNameActivity extends BaseActivity {
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only this action, so this check is a second guard.
            if (intent.getAction().equals("action_anonymous_join_close")) {
                finish();
            }
        }
    };

    public static void start(Context context, String domain, MeetInfo meetInfo) {
        Intent intent = new Intent(context, AnonymousEnterNameActivity.class);
        Bundle bundle = new Bundle();
        // Without meetInfo the meet key is absent, and the fragment receives only the domain.
        if (meetInfo != null) {
            UserBinderVO ubVO = new UserBinderVO();
            // The meeting is carried as a UserBinderVO copy wrapped by Parcels, so the reader has
            // to unwrap it with Parcels under the key meet.
            ubVO.copyFrom(meetInfo);

            bundle.putParcelable("meet", Parcels.wrap(ubVO));
        }

        bundle.putString("domain", domain);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Register broadcast receiver which handles close event
        IntentFilter intentFilter = new IntentFilter("action_anonymous_join_close");
        // This is paired with the unregister in onDestroy. Without it the receiver would outlive
        // the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, intentFilter);
        setContentView(R.layout.activity_anonymous_enter_name);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
        // On recreation the fragment manager restores the existing fragment. A new one is created
        // only on first launch, so no duplicate fragment is added.
        if (fragment == null) {
            fragment = AnonymousEnterNameFragment.newInstance();
            fragment.setArguments(super.getIntent().getExtras());
            // @formatter:off
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.c(
                    R.id.fragment_container,
                    fragment,
                    "AnonymousEnterNameFragment");
            transaction.h();
            // @formatter:on
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
    }

}
