package com.belrazo.mepwl.anonymous;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import app.binder.ResultCallback2;
import app.chatdata.Resource;
import app.image.ViewModelFactory;
import app.meet.client.MEPClient;
import app.meetinglink.MeetingLinkUtils;
import app.model.UserBinder;
import app.mvp.BaseActivity;
import joinmeeting.JoinMeetingData;
import joinmeeting.JoinMeetingViewModel;

import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.waiting.WaitingRoomFragment;
import com.belrazo.util.Log;
import com.google.android.material.textfield.TextInputLayout;

/**
 * The page a meeting link opens for someone who is not signed in: a name, an email and (when the
 * meet asks for one) its password, then Join. The meet is joined anonymously with its session code
 * (JoinMeetingViewModel); a meet with a waiting room first registers the guest there and shows
 * WaitingRoomFragment until the host lets them in. autoJoin joins at once when no password is
 * needed.
 */
public class PreJoinMeetingActivity extends BaseActivity {
    private static final String TAG = "PreJoinMeetingActivity";

    private JoinMeetingViewModel viewModel;
    private String sessionCode;
    private UserBinder binder;
    private EditText nameEdit;
    private EditText emailEdit;
    private EditText passwordEdit;

    public static void start(Context context, String domain, Uri uri, UserBinder binder,
                             boolean passwordRequired, boolean autoJoin) {
        Intent intent = new Intent(context, PreJoinMeetingActivity.class);
        intent.putExtra("domain", domain);
        intent.putExtra("meet_uri", uri);
        if (binder != null) {
            intent.putExtra("meet", binder);
        }
        intent.putExtra("password_required", passwordRequired);
        intent.putExtra("auto_join", autoJoin);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void start(Context context, String domain, Uri meetUri) {
        start(context, domain, meetUri, null, false, false);
    }

    public static void startWithBinder(Context context, String domain, Uri meetUri, UserBinder binder) {
        start(context, domain, meetUri, binder, false, false);
    }

    /** The session code of a meeting link: its "sessioncode" parameter, else its last path segment. */
    private static String getSessionCode(Uri uri) {
        if (uri == null) {
            return null;
        }
        String code = uri.getQueryParameter("sessioncode");
        return TextUtils.isEmpty(code) ? uri.getLastPathSegment() : code;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_join_meeting);
        Intent intent = getIntent();
        sessionCode = getSessionCode(intent.getParcelableExtra("meet_uri"));
        binder = intent.getParcelableExtra("meet");
        boolean passwordRequired = intent.getBooleanExtra("password_required", false);
        if (TextUtils.isEmpty(sessionCode)) {
            Log.w(TAG, "onCreate: no session code in {}", (Object) intent.getParcelableExtra("meet_uri"));
            MeetingLinkUtils.showErrorDialog(this);
            finish();
            return;
        }

        viewModel = new ViewModelProvider(this, ViewModelFactory.getDefaultInstance()).get(JoinMeetingViewModel.class);
        // A link opened without its meet (MeetingLinkFragment): the guest's anonymous session reads
        // it by its code (queryMeetingById), which tells whether the guest waits to be admitted.
        viewModel.getMeetingResult().observe(this, result -> {
            if (result != null && result.getStatus() == Resource.ResourceStatus.COMPLETED && result.getData() != null) {
                binder = result.getData();
            }
        });
        if (binder == null) {
            viewModel.queryMeetingById(sessionCode);
        }
        nameEdit = findViewById(R.id.et_name);
        emailEdit = findViewById(R.id.et_email);
        passwordEdit = findViewById(R.id.et_password);
        findViewById(R.id.input_password).setVisibility(passwordRequired ? View.VISIBLE : View.GONE);
        Button joinButton = findViewById(R.id.btn_join);
        joinButton.setOnClickListener(v -> join());

        viewModel.getJoinResult().observe(this, result -> {
            if (result == null) {
                return;
            }
            if (result.getStatus() == Resource.ResourceStatus.REQUESTING) {
                ProgressHudManager.showSpinner(this);
            } else if (result.getStatus() == Resource.ResourceStatus.COMPLETED) {
                ProgressHudManager.dismiss2();
                finish();
            } else if (result.getStatus() == Resource.ResourceStatus.FAILED) {
                ProgressHudManager.dismiss2();
                MeetingLinkUtils.showErrorDialog(this);
            }
        });

        if (getSupportFragmentManager().findFragmentByTag("WaitingRoomFragment") != null) {
            findViewById(R.id.layout_pre_join).setVisibility(View.GONE);
        }

        // A restored activity keeps its waiting room; a fresh one may join at once.
        if (savedInstanceState == null && intent.getBooleanExtra("auto_join", false) && !passwordRequired) {
            join();
        }
    }

    private static String textOf(EditText edit) {
        String text = edit.getText() == null ? "" : edit.getText().toString().trim();
        return TextUtils.isEmpty(text) ? null : text;
    }

    private void join() {
        String name = textOf(nameEdit);
        String email = textOf(emailEdit);
        String password = textOf(passwordEdit);
        if (!MEPClient.isLinked() && name == null) {
            // A guest joins under a name, as InfoInputBeforeJoinMeetingFragment asks for one.
            ((TextInputLayout) findViewById(R.id.input_name)).setError(getString(R.string.MEET_name_cant_be_empty));
            return;
        }
        if (binder != null && binder.isWaitingRoomEnabled()) {
            // The guest waits under this name until the host admits them; the waiting room joins.
            viewModel.createWaitingRoomUserWithSessionCode(sessionCode, name == null ? "" : name, email,
                    new ResultCallback2<Void>() {
                        @Override
                        public void onResult(Void result) {
                            showWaitingRoom(name, email, password);
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.w(TAG, "createWaitingRoomUser: errorCode={}, message={}", errorCode, message);
                            MeetingLinkUtils.showErrorDialog(PreJoinMeetingActivity.this);
                        }
                    });
        } else {
            viewModel.joinMeetingBySessionCode(sessionCode, email, name, password);
        }
    }

    private void showWaitingRoom(String name, String email, String password) {
        JoinMeetingData data = new JoinMeetingData(sessionCode);
        data.setDisplayName(name);
        data.setEmail(email);
        data.setMeetingPassword(password);
        Bundle args = new Bundle();
        args.putParcelable("meet", binder);
        args.putParcelable("join_meeting_data", data);
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction()
                .replace(R.id.fragment_container, WaitingRoomFragment.WaitingRoomFragmentFactory.newInstance(args), "WaitingRoomFragment")
                .commit();
        findViewById(R.id.layout_pre_join).setVisibility(View.GONE);
    }
}
