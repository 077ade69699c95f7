package app.meetinglink;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.mepwl.anonymous.PreJoinMeetingActivity;
import com.belrazo.util.Log;

import app.binder.Callback;
import app.core.InteractorFactory;
import app.meet.client.MEPClient;
import app.model.UserBinder;

/**
 * Opens a meeting link (from the clipboard, a deep link or a pending task): reads the meeting of
 * the link and hands it to MeetingLinkUtils, which joins it, shows the waiting room or asks for a
 * password; a user who is not signed in goes to the pre-join page. It has no view and removes
 * itself when done.
 */
public class MeetingLinkFragment extends Fragment {
    private static final String TAG = "MeetingLinkFragment";
    static final String ARG_URI = "arg_uri";
    static final String ARG_PASSWORD_REQUIRED = "arg_password_required";
    static final String ARG_AUTO_JOIN = "arg_auto_join";

    /** Opens the link; the two flags are the pre-join page's (password asked first, join at once). */
    public static void start(Activity activity, Uri uri, boolean passwordRequired, boolean autoJoin) {
        if (!(activity instanceof FragmentActivity) || uri == null) {
            Log.w(TAG, "start: cannot open {} from {}", uri, activity);
            return;
        }
        Bundle args = new Bundle();
        args.putParcelable(ARG_URI, uri);
        args.putBoolean(ARG_PASSWORD_REQUIRED, passwordRequired);
        args.putBoolean(ARG_AUTO_JOIN, autoJoin);
        MeetingLinkFragment fragment = new MeetingLinkFragment();
        fragment.setArguments(args);
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
    }

    public static void show(Activity activity, Uri uri) {
        start(activity, uri, false, false);
    }

    /** The meeting id of a link: its "sessioncode" parameter, else its last path segment. */
    static String getSessionCode(Uri uri) {
        String code = uri.getQueryParameter("sessioncode");
        if (TextUtils.isEmpty(code)) {
            code = uri.getLastPathSegment();
        }
        return code;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            openLink();
        }
    }

    private void openLink() {
        Bundle args = requireArguments();
        Uri uri = MeetingLinkUtils.getMeetingUri(args);
        String domain = uri != null ? uri.getHost() : null;
        boolean passwordRequired = args.getBoolean(ARG_PASSWORD_REQUIRED);
        boolean autoJoin = args.getBoolean(ARG_AUTO_JOIN);
        String sessionCode = uri != null ? getSessionCode(uri) : null;
        Log.d(TAG, "openLink: uri={}, sessionCode={}", uri, sessionCode);
        if (TextUtils.isEmpty(sessionCode)) {
            MeetingLinkUtils.showErrorDialog(requireActivity());
            finish();
            return;
        }
        if (!MEPClient.isLinked()) {
            PreJoinMeetingActivity.start(requireActivity(), domain, uri, null, passwordRequired, autoJoin);
            finish();
            return;
        }
        ProgressHudManager.show(requireActivity());
        InteractorFactory.getInstance().getNotificationInteractor().queryMeetBinder(sessionCode, "", null, true, new Callback<UserBinder>() {
            @Override
            public void onResult(UserBinder binder) {
                Activity activity = getActivity();
                if (activity != null) {
                    MeetingLinkUtils.handleJoinMeetingViaBinder(activity, domain, uri, binder, false);
                }
                finish();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "queryMeetBinder: errorCode={}, message={}", errorCode, message);
                ProgressHudManager.dismiss2();
                Activity activity = getActivity();
                if (activity != null) {
                    if (errorCode == 2083) {
                        MeetingLinkUtils.showInfoDialog(activity);
                    } else {
                        MeetingLinkUtils.showErrorDialog(activity);
                    }
                }
                finish();
            }
        });
    }

    private void finish() {
        if (isAdded()) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
