/*
 * Turns a meeting link Uri into a joined meeting. onCreate takes the host as the domain and the
 * sessioncode query parameter, builds a MeetPresenter, then either asks the user to confirm the
 * link or goes straight to joinMeeting. joinMeeting may resolve the link through LinkResolver with
 * a JoinMeetingCallback, which can detour through an account switch before the caller's callback
 * asks the presenter to fetch the meeting. onMeetingFetched passes the MeetEntity to
 * handleMeetingResult, which picks between joining, a pre-join screen and an error dialog, and
 * onMeetingLoaded routes the loaded Binder onward. Every error dialog finishes the activity.
 */
package com.belrazo.mepwl.meet;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.MeetEntity;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.app.AppResources;
import dialog.AlertDialogBuilder;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.util.ActivityAction;
import com.belrazo.binder.ui.util.ActivityDispatcher;
import com.belrazo.binder.ui.util.ViewUtils;
import com.belrazo.isdk.util.StringUtil;
import com.belrazo.mepsdk.MeetSdkHelper;
import com.belrazo.mepsdk.util.MeetJoinRouter;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.anonymous.PreJoinMeetingActivity;
import com.belrazo.mepwl.userinfo.UserInfoProvider;

import core.link.api.LinkResolver;
import core.link.api.NetworkUtil;

public class HandleJoinMeetActivity extends AppCompatActivity implements JoinMeetView {

    private static final String ARG_URI = "arg_uri";
    private static final String ARG_DOMAIN = "arg_domain";
    /**
     * ARG_MEET_ID, ARG_DOMAIN and ARG_URI key the saved-instance Bundle; ARG_URI also keys the Uri
     * extra of the launching Intent.
     */
    private static final String ARG_MEET_ID = "arg_meet_id";

    /**
     * onCreate reads the detected-dialog flag with default false; the onMeetingLoaded action reads
     * the meeting-details flag with default true.
     */
    private static final String ARG_SHOW_JOIN_LINK_DETECTED_DIALOG = "show_detected_dialog";
    private static final String ARG_SHOW_MEETING_DETAILS = "show_meeting_details";

    /**
     * Package-visible so JoinMeetingCallback can read them. meetPresenter stays null if onCreate
     * stops early on a link with no session code and no saved state.
     */
    MeetPresenter meetPresenter;
    String domain;
    Uri meetUri;
    private String sessionCode;
    /**
     * Holds the no-internet dialog builder. It is created on the first showNoInternetDialog call
     * and reused on later calls.
     */
    private AlertDialogBuilder progressDialog = null;

    static {
        // Runs once when the class loads, before any instance reads a resource.
        AppResources.getInstance().ensureInitialized();
    }


    /**
     * The uri must not be null, or onCreate throws. With no flag extras the link is joined without
     * the confirm dialog, and a meeting that needs no account opens MeetInfoActivity.
     */
    public static void start(Context context, Uri uri) {
        Intent intent = new Intent(context, HandleJoinMeetActivity.class);
        intent.putExtra(HandleJoinMeetActivity.ARG_URI, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    public static void startWithDetails(Context context, Uri uri, boolean showJoinLinkDetectedDialog, boolean showMeetingDetails) {
        Intent intent = new Intent(context, HandleJoinMeetActivity.class);
        intent.putExtra(HandleJoinMeetActivity.ARG_URI, uri);
        intent.putExtra(ARG_SHOW_JOIN_LINK_DETECTED_DIALOG, showJoinLinkDetectedDialog);
        intent.putExtra(ARG_SHOW_MEETING_DETAILS, showMeetingDetails);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * callback.onCompleted is what triggers fetchMeet for both callers. In isLemurMode with a
     * non-external domain the link is used without resolving. If the domain must be checked and
     * lacks the suffix resource, the page-not-found dialog ends the flow and callback never runs.
     */
    private void joinMeeting(final Uri uri, final ResultCallback<Void> callback) {

        boolean checkDomain = NetworkUtil.shouldCheckDomain();
        if (MeetSdkHelper.isLemurMode() && !meetPresenter.isExternalDomain(domain)) {
            callback.onCompleted(null);
        } else if (checkDomain && !domain.endsWith(getResources().getString(R.string.moxo_domain_suffix))) {
            showPageNotFoundDialog();
        } else {
            // Progress stays up until JoinMeetingCallback, or the account-switch callbacks it
            // starts, hides it.
            showProgress();
            LinkResolver.resolve(uri, new JoinMeetingCallback(this, checkDomain, callback));
        }
    }

    final void showPageNotFoundDialog() {
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(HandleJoinMeetActivity.this);
        alertDialogBuilder
                .setTitle(R.string.This_page_doesnt_exist)
                .setMessage(getResources().getString(R.string.Check_that_you_have_the_correct_web_address_and_try_again))
                .setCancelable(false)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        alertDialogBuilder.show();
    }

    private void showInvalidLinkDialog() {
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(HandleJoinMeetActivity.this);
        alertDialogBuilder
                .setTitle(R.string.Invalid_Link)
                .setMessage(R.string.We_could_not_recognize_this_link)
                .setCancelable(false)
                .setPositiveButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        alertDialogBuilder.show();
    }

    private void showUnableToJoinDialog(String meetName) {
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(HandleJoinMeetActivity.this);
        alertDialogBuilder
                .setTitle(R.string.Unable_to_Join)
                .setMessage(R.string.Please_login_to_join_this_meeting)
                .setCancelable(false)
                .setPositiveButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        alertDialogBuilder.show();
    }

    /**
     * Returns this activity's own Intent with the detected-dialog flag set to false, so a relaunch
     * after an account switch goes straight to joinMeeting without asking again.
     */
    final Intent getIntentWithoutDetectedDialog() {
        Intent intent = getIntent();
        intent.putExtra(ARG_SHOW_JOIN_LINK_DETECTED_DIALOG, false);
        return intent;
    }

    /**
     * The next step depends on whether domain checking is on, whether the domain is external and
     * whether the meeting is offline, with isLemurMode splitting the offline and external cases.
     * Example: checking off and an external domain stop at the invalid-link dialog before the
     * offline flag is read.
     */
    private void handleMeetingResult(MeetEntity meet) {

        boolean anonymous=NetworkUtil.shouldCheckDomain();

        if(!anonymous && meetPresenter.isExternalDomain(domain))
        {
            showInvalidLinkDialog();
            return;
        }

        boolean offline = meet.isOffline();

        if (offline) {
            // Offline in isLemurMode with checking off, the domain cannot be external here because
            // that case returned above, so it joins. With checking on, an external domain gets the
            // unable-to-join dialog.
            if (MeetSdkHelper.isLemurMode()) {
                if (anonymous) {
                    if (meetPresenter.isExternalDomain(domain)) {
                        showUnableToJoinDialog(meet.getName());
                    } else {
                        meetPresenter.joinMeet(sessionCode,offline);
                    }
                }
                else {
                    meetPresenter.joinMeet(sessionCode,offline);
                }
            } else {
                // Offline outside isLemurMode, the domain and link go to PreJoinMeetingActivity
                // and this screen closes without joining.
                PreJoinMeetingActivity.start(this, domain,meetUri);
                finish();
            }
        } else {
            if(meetPresenter.isExternalDomain(domain)) {
                if (MeetSdkHelper.isLemurMode()) {
                    finish();
                } else {
                    if(anonymous) {
                        // With checking on, the external domain is registered with the default
                        // UserInfoProvider before joining.
                        MeetSdkHelper.registerDomain(domain,UserInfoProvider.getDefault());
                    }
                    meetPresenter.joinMeet(sessionCode,offline);
                }
            }
            else {
                meetPresenter.joinMeet(sessionCode,offline);
            }
        }
    }

    /**
     * Join runs the same joinMeeting-then-fetchMeet chain as onCreate, and Dismiss finishes. The
     * dialog is marked non-cancelable.
     */
    public void showJoinLinkDetectedDialog(Context mContext) {
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(mContext);
        alertDialogBuilder.setTitle(R.string.Meeting_Link_Detected)
                .setMessage(R.string.Do_you_want_to_use_this_link_to_join_the_meeting)
                .setPositiveButton(R.string.Join, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        joinMeeting(meetUri, new ResultCallback<Void>() {
                            @Override
                            public void onCompleted(Void result) {
                                meetPresenter.fetchMeet(domain);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                            }
                        });
                    }
                }).setCancelable(false)
                .setNegativeButton(R.string.Dismiss, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        alertDialogBuilder.show();
    }

    @Override
    public void showContactHostDialog() {
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(HandleJoinMeetActivity.this);
        alertDialogBuilder
                .setTitle(R.string.Unable_to_Join)
                .setMessage(R.string.Please_contact_the_host_abd_request_an_invitation_to_join)
                .setCancelable(false)
                .setPositiveButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        alertDialogBuilder.show();
    }

    @Override
    public void onMeetingLoaded(final Binder binder, final boolean show) {
        // A Binder that needs an account goes to MeetJoinRouter, whose only acted-on case is the
        // pre-join screen. Otherwise a launch is posted. Either way this activity finishes right
        // after.
        boolean requiresAccount = binder.requiresAccount();
        if(requiresAccount) {
            MeetJoinRouter.getInstance().handleJoin(this, meetUri, binder, show, new MeetJoinRouter.MeetJoinListener() {

                @Override
                public void onPreJoinRequired(Context context, String domain, Binder meetBinder) {
                    PreJoinMeetingActivity.startWithBinder(context, domain, meetUri, binder);
                }

                @Override
                public void onJoinLinkOpened(Context context, Uri uri, String address, String sessionCode) {

                }

                @Override
                public void onJoinDismissed() {

                }

                @Override
                public void onJoinFailed() {

                }
            });

            finish();
        } else {
            // The launch uses the activity passed to onActivityReady, not this one, which finishes
            // right after posting.
            ActivityDispatcher.getInstance().post(new ActivityAction() {
                @Override
                public void onActivityReady(Activity activity) {
                    // Because the default is true, only startWithDetails with showMeetingDetails
                    // false goes straight to MeetLauncher.
                    if(getIntent().getBooleanExtra(ARG_SHOW_MEETING_DETAILS, true)) {
                        MeetInfoActivity.start(activity, binder, domain);
                    } else {
                        MeetLauncher.launch(activity, domain, meetUri, binder);
                    }
                }
            });

            finish();
        }

    }

    @Override
    public void showProgress() {
        ProgressHelper.show(this);
    }

    @Override
    public void hideProgress() {
        ProgressHelper.hide();
    }


    @Override
    public void onMeetingFetched(MeetEntity meet) {
        handleMeetingResult(meet);

    }

    @Override
    public void showMeetingNotFoundDialog() {
        ViewUtils.showAlertDialog(this, R.string.Meeting_Doesnt_Exist, R.string.This_meeting_was_likely_canceled_by_the_host, R.string.Dismiss, (dialog, which) -> HandleJoinMeetActivity.this.finish(), 0, null, false);
    }

    @Override
    public void showNoInternetDialog() {
        // The texts and the OK listener are set once; later calls only show the existing builder
        // again.
        if (progressDialog == null) {
            progressDialog = new AlertDialogBuilder(this);
            progressDialog.setTitle(R.string.No_Internet_Connection)
                    .setMessage(R.string.Please_try_again_once_you_have_a_network_connection)
                    .setCancelable(false)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            finish();
                        }
                    });
        }
        progressDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Uri, session code and host are settled, possibly from saved state, before the
        // presenter is built, because init receives domain.
        meetUri = getIntent().getParcelableExtra(ARG_URI);
        if (meetUri == null) {
            // A start without ARG_URI crashes here rather than going on with no link.
            throw new RuntimeException("Uri shouldn't ne null.");
        }
        this.sessionCode = meetUri.getQueryParameter("sessioncode");
        this.domain = meetUri.getHost();
        Intent intent = getIntent();
        boolean showJoinLinkDetectedDialog = intent.getBooleanExtra(ARG_SHOW_JOIN_LINK_DETECTED_DIALOG, false);
        // A link with no session code falls back to saved state. With no saved state the link is
        // reported as invalid.
        if (StringUtil.isEmpty(sessionCode)) {
            if (savedInstanceState == null) {
                showInvalidLinkDialog();
                return;
            }
            // restore from the saved instance;
            sessionCode = savedInstanceState.getString(ARG_MEET_ID);
            domain = savedInstanceState.getString(ARG_DOMAIN);
            meetUri = savedInstanceState.getParcelable(ARG_URI);
            // a restored instance never shows the link-detected dialog
            showJoinLinkDetectedDialog = false;
        }
        // The presenter is initialised and attached to this view before any join path can call
        // fetchMeet on it.
        this.meetPresenter = new MeetPresenterImpl();
        this.meetPresenter.init(domain);
        this.meetPresenter.attachView(this);
        if (showJoinLinkDetectedDialog) {
            showJoinLinkDetectedDialog(this);
        } else {
            joinMeeting(meetUri, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    meetPresenter.fetchMeet(domain);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These are the values the restore branch in onCreate reads back under the same keys.
        outState.putString(ARG_MEET_ID, sessionCode);
        outState.putString(ARG_DOMAIN, domain);
        outState.putParcelable(ARG_URI, meetUri);
    }

    @Override
    public void showError(String errorMessage) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate returned early on an invalid link.
        if (meetPresenter != null) {
            meetPresenter.cleanup();
        }
        ProgressHelper.release(this);
    }

    @Override
    protected void onPause() {
        // Called before super.onPause so leaving plays no transition, like the no-animation flag
        // set at launch.
        overridePendingTransition(0, 0);
        super.onPause();
    }
}
