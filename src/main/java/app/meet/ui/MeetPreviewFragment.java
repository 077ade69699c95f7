/*
 * Pre-join screen for a meet: it shows a front-camera preview or the user's avatar and lets the
 * user set microphone and camera before joining. onCreate reads the arguments (a parcelled
 * UserBinderVO, or the anonymous credentials built by newArguments) and creates the presenter.
 * onViewCreated wires the buttons and then attaches the view, and onStart syncs each button with
 * the granted permissions and requests any that are missing. autoMute and videoOn are Booleans
 * whose null marks audio or camera as unavailable, and the button listeners keep them in step with
 * the checked state. A successful join or connected call opens the next screen and finishes the
 * host activity.
 */
package app.meet.ui;

import app.core2.ApplicationDelegate;

import app.mvp.MxPresenterFragment;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.VirtualBackgroundManager;
import com.belrazo.binder.ui.meet.VirtualBackgroundsFragment;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.meetsdk.RenderViewGroup;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mxvideo.AVProvider;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.util.Log;

import app.call.CallHost;

import app.model.UserBinder;

import app.binder.MyProfileInteractorImpl;

import java.util.ArrayList;

import permission.PermissionHelper;

import app.collab.MepCoreManager;

import app.events2.Payload;

import dialog.AlertDialogBuilder;

import app.events2.EventBus;

import parcel.ParcelUtils;

public class MeetPreviewFragment extends MxPresenterFragment<MeetPreviewPresenter> implements MeetPreviewView {
    private static final String TAG = "n0";

    /**
     * Static, so every instance shares it; onCreate sets it from the UserBinderVO argument and
     * onDestroy clears it to null.
     */
    public static UserBinder userBinder;

    private MXCoverView avatarView;
    private RenderViewGroup previewView;

    private MaterialButton audioButton;
    private MaterialButton vvbButton;
    private MaterialButton videoButton;

    /**
     * autoMute holds the auto-mute state: true means join muted. null means audio
     * is unavailable (not allowed or no permission).
     */
    private Boolean autoMute = false;
    /**
     * Null when the camera permission is missing; otherwise it mirrors the video button's checked
     * state.
     */
    private Boolean videoOn = true;
    /**
     * Set in onViewCreated from device support; it decides whether the virtual background button
     * may appear while video is on.
     */
    private boolean vvbEnabled = false;
    /**
     * Set once the join click has stopped the preview, so onStop does not stop it a second time.
     */
    private boolean previewReleased = false;

    /**
     * True only when the arguments carry is_anonymous, as newArguments sets it; it selects the
     * credentials join path.
     */
    private boolean anonymousJoin;

    private boolean hasPermission(@NonNull String permission) {
        return androidx.core.content.ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isAudioAllowed() {
        return MepCoreManager.getInstance().getUserManager().getCurrentUser().isAudioAllowed();
    }

    /**
     * Checked-change listener for the video button, also fired by setChecked in updateVideoState;
     * turning video on restarts the preview and shows the virtual background button if supported,
     * turning it off hides that button and stops the preview.
     */
    private void onVideoToggled(MaterialButton button, boolean checked) {
        videoOn = checked;
        if (videoOn) {
            vvbButton.setVisibility(vvbEnabled ? View.VISIBLE : View.GONE);
            showFrontCameraPreview();
        } else {
            vvbButton.setVisibility(View.GONE);
            stopPreview();
        }
    }

    @Override
    public void showJoinError(int errCode, String errorMsg) {
        String errorStr;
        // Maps the codes this screen knows to messages, and 60020 is also what onMeetEnded passes;
        // any other code gets the generic join failure text, and errorMsg itself is not shown.
        if (errCode == 4) {
            errorStr = ApplicationDelegate.getString2(R.string.you_cannot_join_this_because_it_has_reached_the_maximum_participant_limit_please_contact_the_host_fo);
        } else if (errCode == 60020) {
            errorStr = ApplicationDelegate.getString2(R.string.Meet_ended);
        } else if (errCode == 60030) {
            errorStr = ApplicationDelegate.getString2(R.string.Incorrect_meeting_password);
        } else {
            errorStr = ApplicationDelegate.getString2(R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again);
        }
        // Not cancelable, so the only way out is OK, which finishes the host activity through
        // onErrorDismissed.
        new AlertDialogBuilder(requireContext())
                .setMessage(errorStr)
                .setCancelable(false)
                .setPositiveButton(R.string.OK, this::onErrorDismissed)
                .show();
    }

    @Override
    public void onMeetJoined(String sessionKey) {
        Bundle args = new Bundle();
        // The bundle passed on is empty and sessionKey is not forwarded; the host is finished
        // afterwards so the preview closes once the live meet opens.
        Navigator.navigateToLiveMeet(getContext(), args);
        EventBus.getInstance().post(new Payload(268));
        getHostActivity().finish();
    }

    @Override
    public void onMeetEnded() {
        showJoinError(60020, "");
    }

    @Override
    public void onAudioCallConnected(CallHost callInfo, Bundle audioBundle) {
        // The presenter passes its MeetInfo as the CallHost and puts the peer user into
        // audioBundle.
        Navigator.navigateToAudioCall(getHostActivity(), callInfo, audioBundle);
        EventBus.getInstance().post(new Payload(268));
        getHostActivity().finish();
    }

    private void onAudioToggled(MaterialButton button, boolean checked) {
        // Inverted on purpose: a checked audio button means unmuted, while autoMute stores
        // auto-mute.
        autoMute = !checked;
    }

    /**
     * Runs after MaterialButton has toggled a checkable button, so an unchecked state here covers
     * both a mute and the not-checkable state left when the microphone permission is missing;
     * either leads to a permission request, whose callback re-enables the button once it is
     * granted.
     */
    private void onAudioButtonClicked(View v) {
        if (!audioButton.isChecked()) {
            ArrayList<String> needPermissions = new ArrayList<>(1);
            needPermissions.add(Manifest.permission.RECORD_AUDIO);
            requestPermissions(needPermissions);
        }
    }

    @Override
    public void showError(String errMessage) {
        MXAlertDialog.showAlert(ApplicationDelegate.getContext(), errMessage, null);
    }

    /**
     * Toolbar navigation handler: closes the screen without joining.
     */
    private static void closeActivity(@NonNull androidx.fragment.app.FragmentActivity activity, @NonNull View view) {
        activity.finish();
    }

    /**
     * Opens the virtual backgrounds list in an activity resolved by Navigator; when the user
     * returns, onStart restarts the preview and startPreview applies the chosen background through
     * VirtualBackgroundManager.
     */
    private static void onVvbButtonClicked(@NonNull androidx.fragment.app.FragmentActivity activity, View v) {
        Class clazz = Navigator.getActivityClass(8);
        String fragmentName = VirtualBackgroundsFragment.class.getName();
        UIDeviceHelper.startFragmentInActivity(activity, clazz, fragmentName, null);
    }

    /**
     * Same pattern as the audio button: an unchecked video button after the click, including one
     * that is not checkable, asks for the camera permission.
     */
    private void onVideoButtonClicked(View v) {
        if (!videoButton.isChecked()) {
            ArrayList<String> permissions = new ArrayList<>(1);
            permissions.add(Manifest.permission.CAMERA);
            requestPermissions(permissions);
        }
    }

    private void onJoinClicked(View v) {
        // Compared with Boolean.TRUE so a null videoOn counts as off; previewReleased then keeps
        // onStop from stopping the preview again.
        if (videoOn == Boolean.TRUE) {
            stopPreview();
            previewReleased = true;
        }
        // A null autoMute, meaning audio is unavailable, is not saved, so the stored preference
        // stays as it was; the null is still passed to the join calls.
        if (autoMute != null) {
            presenter.setAutoMute(autoMute);
        }

        // Anonymous joins take their credentials from the arguments built by newArguments; other
        // joins need userBinder, whose call flag picks an audio call over a scheduled meet.
        if(anonymousJoin && getArguments()!=null){
            Bundle args = getArguments();

            presenter.joinMeetWithCredentials(
                    args.getString("email"),
                    args.getString("userName"),
                    args.getString("password"),
                    args.getString("sessioncode"),
                    autoMute,
                    videoOn == Boolean.TRUE);
        }else if(presenter!=null && userBinder!=null){
            if (userBinder.isCallFlagSet()) {
                presenter.joinAudioCall(autoMute, videoOn == Boolean.TRUE);
            } else {
                presenter.joinScheduledMeet(autoMute, videoOn == Boolean.TRUE);
            }
        }
    }

    private void onErrorDismissed(DialogInterface dialog, int which) {
        if (getHostActivity() != null) {
            getHostActivity().finish();
        }
    }

    private void showFrontCameraPreview() {
        // The preview starts only when the device has a front camera.
        if (MXCamerasUtil.getFrontCameraId() != -1) {
            // The Handler is bound to the calling thread's looper, the main thread here, so
            // startPreview runs after the current callback returns rather than inside it.
            android.os.Handler handler = new Handler();
            handler.post(this::startPreview);
        }
    }

    /**
     * Any exception from the video provider falls back to showing the avatar instead of the
     * preview.
     */
    private void startPreview() {
        try {
            previewView.setVisibility(View.VISIBLE);
            AVProvider videoProvider = AVProvider.getInstance(requireContext(), null);
            VirtualBackgroundManager.applyBackground(requireContext(), videoProvider);
            videoProvider.previewCamera(MXCamerasUtil.getFrontCameraId(), previewView, null);
            avatarView.setVisibility(View.GONE);
        } catch (Exception e) {
            Log.w(TAG, "Video Preview error", e);
            previewView.setVisibility(View.GONE);
            avatarView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Errors while stopping are only logged; the views are reset to the avatar either way.
     */
    private void stopPreview() {
        try {
            AVProvider videoProvider = AVProvider.getInstance(requireContext(), null);
            videoProvider.stopPreviewCamera(previewView, null);
        } catch (Exception e) {
            Log.w(TAG, "Video Preview stop error", e);
        }
        // The AVProvider singleton is released only when LiveMeetManager holds no video provider,
        // so a running meet keeps its video.
        if (LiveMeetManager.getInstance().getVideoProvider() == null) {
            AVProvider.releaseInstance();
        }
        previewView.setVisibility(View.GONE);
        avatarView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the arguments for an anonymous join; onCreate reads is_anonymous and sessioncode, and
     * onJoinClicked reads all four strings.
     */
    public static Bundle newArguments(String email, String userName, String password, String sessionCode) {
        Bundle args = new Bundle();
        args.putString("email",email);
        args.putString("userName",userName);
        args.putString("password",password);
        args.putString("sessioncode",sessionCode);
        args.putBoolean("is_anonymous",true);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a UserBinderVO argument the static userBinder keeps its current value.
        if (getArguments() != null && getArguments().containsKey("UserBinderVO")) {
            Parcelable parcelable = getArguments().getParcelable("UserBinderVO");
            UserBinderVO userBinderVO = (UserBinderVO) ParcelUtils.unparcel(parcelable);
            userBinder = userBinderVO.toUserBinder();
        }
        if (getArguments() != null && getArguments().containsKey("is_anonymous")) {
            anonymousJoin = getArguments().getBoolean("is_anonymous", false);
        }

        // Created here, before onViewCreated reads its saved auto-mute flag and attaches the view.
        presenter = new MeetPreviewPresenterImpl();
        presenter.setData(userBinder);

        // The session code lets the presenter poll the meet state when there is no userBinder.
        if(anonymousJoin && getArguments()!=null){
            presenter.setSessionCode(getArguments().getString("sessioncode"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_preview, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        userBinder = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Gathers every missing permission so both go out in one request; this runs on each start,
        // so coming back from another screen re-syncs the buttons.
        ArrayList<String> neededPermissions = new ArrayList<>(2);

        if (isAudioAllowed()) {
            audioButton.setVisibility(View.VISIBLE);
            if (hasPermission(Manifest.permission.RECORD_AUDIO)) {
                updateAudioState(true);
            } else {
                updateAudioState(false);
                neededPermissions.add(Manifest.permission.RECORD_AUDIO);
            }
        } else {
            // Audio is not allowed for this user: the button is hidden and a null autoMute makes
            // the join skip automatic VoIP.
            autoMute = null;
            audioButton.setVisibility(View.GONE);
        }

        // Camera state is checked whatever the audio outcome; for example, microphone granted and
        // camera denied gives an active audio button, a non-checkable video button and a request
        // for CAMERA only.
        if (hasPermission(Manifest.permission.CAMERA)) {
            updateVideoState(true);
        } else {
            updateVideoState(false);
            neededPermissions.add(Manifest.permission.CAMERA);
        }

        if (!neededPermissions.isEmpty()) {
            requestPermissions(neededPermissions);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen without joining releases the camera; after a join click the preview
        // has already been stopped.
        if (videoOn == Boolean.TRUE && !previewReleased) {
            stopPreview();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        androidx.fragment.app.FragmentActivity activity = requireActivity();

        // Evaluated before the buttons are wired so updateVideoState and onVideoToggled see the
        // final value.
        vvbEnabled = VirtualBackgroundManager.canSupportVirtualBackground2(activity);
        // Loads the saved per-user auto-mute preference; onStart may replace it with null when
        // audio is not allowed or not permitted.
        autoMute = presenter.isAutoMute();

        Toolbar toolbar = view.findViewById(R.id.tool_bar);
        toolbar.setNavigationOnClickListener(v -> closeActivity(activity, v));

        // initialize avatar view:
        avatarView = view.findViewById(R.id.preview_avatar);
        CoverLoader.showUserAvatarStyled(avatarView, MyProfileInteractorImpl.getInstance().getPermissions());

        // initialize video preview:
        previewView = view.findViewById(R.id.vvb_preview);

        // initialize audio button:
        audioButton = view.findViewById(R.id.preview_btn_audio);
        audioButton.addOnCheckedChangeListener(this::onAudioToggled);
        audioButton.setOnClickListener(this::onAudioButtonClicked);

        // initialize virtual background button:
        vvbButton = view.findViewById(R.id.preview_btn_vvb);
        vvbButton.setOnClickListener(v -> onVvbButtonClicked(activity, v));

        // initialize video button:
        videoButton = view.findViewById(R.id.preview_btn_video);
        videoButton.addOnCheckedChangeListener(this::onVideoToggled);
        videoButton.setOnClickListener(this::onVideoButtonClicked);

        // initialize join button:
        View joinBtn = view.findViewById(R.id.preview_join_now);
        joinBtn.setOnClickListener(this::onJoinClicked);

        // Attaching starts the presenter's periodic meet-state polling, so it comes last, once
        // every view its callbacks touch is set.
        presenter.attachView(this);
    }

    /**
     * With permission, a null autoMute left by an earlier denial defaults to unmuted.
     * setCheckable(true) must come before setChecked, and setChecked(false) before
     * setCheckable(false), because MaterialButton ignores setChecked while it is not checkable.
     */
    private void updateAudioState(boolean enable) {
        if (enable) {
            if (autoMute == null) {
                autoMute = false;
            }
            audioButton.setCheckable(true);
            // Checked means unmuted, the inverse of autoMute.
            audioButton.setChecked(!autoMute);
        } else {
            autoMute = null;
            audioButton.setChecked(false);
            audioButton.setCheckable(false);
        }
    }

    /**
     * Same rules as updateAudioState, applied to the camera: a null videoOn defaults to on, and
     * the preview starts only when video is on.
     */
    private void updateVideoState(boolean enable) {
        if (enable) {
            if (videoOn == null) {
                videoOn = true;
            }
            videoButton.setCheckable(true);
            videoButton.setChecked(videoOn);
            vvbButton.setVisibility((vvbEnabled && videoOn) ? View.VISIBLE : View.GONE);
            if (videoOn) {
                showFrontCameraPreview();
            }
        } else {
            videoOn = null;
            videoButton.setChecked(false);
            videoButton.setCheckable(false);
            vvbButton.setVisibility(View.GONE);
        }
    }

    private void requestPermissions(ArrayList<String> permissions) {
        // 8227 is the request code handed to the callbacks, which do not use it. onDenied still
        // enables any requested permission that is now granted, so a partial grant, such as
        // microphone allowed and camera refused, activates the audio button only.
        permissionHelper.requestIfNeeded(requireContext(), permissions.toArray(new String[0]), 8227, new PermissionHelper.DeniedCallback() {
            @Override
            public void onDenied(int requestCode) {
                if (permissions.contains(Manifest.permission.RECORD_AUDIO) &&
                        hasPermission(Manifest.permission.RECORD_AUDIO)) {
                    updateAudioState(true);
                }
                if (permissions.contains(Manifest.permission.CAMERA) &&
                        hasPermission(Manifest.permission.CAMERA)) {
                    updateVideoState(true);
                }
            }

            @Override
            public void onGranted(int requestCode) {
                if (permissions.contains(Manifest.permission.RECORD_AUDIO)) {
                    updateAudioState(true);
                }
                if (permissions.contains(Manifest.permission.CAMERA)) {
                    updateVideoState(true);
                }
            }
        });
    }
}
