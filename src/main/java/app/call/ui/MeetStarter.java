/*
 * Starts an instant meeting from an activity. The constructor fills in a default title, creates a
 * MeetSharePresenter, and attaches this object as its view. startMeet then asks that presenter to
 * start the call. The view callbacks show or hide the progress HUD, show toasts or a retry dialog,
 * and open either the audio call screen or the live meet screen.
 */
package app.call.ui;

import app.core.ParcelableUser;

import app.api.MeetService;

import app.binder.MyProfileInteractorImpl;
import app.core2.ApplicationDelegate;
import app.feed.model.ContactInfo;
import app.model.User;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.R;

import dialog.AlertDialogBuilder;

import java.util.List;

public class MeetStarter implements ShareView {
    private Activity activity;
    private CallNowModel callNowModel;
    private List<ContactInfo<?>> members;
    private MeetService.JoinOptions options;
    private String title;

    public MeetStarter(Activity activity2, String title2, MeetService.JoinOptions options2, List<ContactInfo<?>> members2) {
        this.activity = activity2;
        // A null title becomes the _Meet string formatted with the profile name from
        // MyProfileInteractorImpl.
        this.title = title2 == null ? ApplicationDelegate.getFormattedString(R.string._Meet, MyProfileInteractorImpl.getInstance().getPermissions().getName()) : title2;
        this.options = options2;
        this.members = members2;
        this.callNowModel = new MeetSharePresenter();
        this.callNowModel.setData(null);
        this.callNowModel.attachView(this);
    }

    /**
     * Does nothing when the activity is null.
     */
    public static void start(Activity activity2, MeetService.JoinOptions options2, List<ContactInfo<?>> members2) {
        if (activity2 != null) {
            new MeetStarter(activity2, null, options2, members2).startMeet();
        }
    }

    public void startMeet() {
        // options must be non-null, because its meet field is read here.
        this.callNowModel.startCall(this.title, this.options.meet, this.options, this.members);
    }

    @Override
    public void setShareItems(List<ContactInfo<?>> list) {
    }

    @Override
    public void ensureFloatView() {
        ProgressHudManager.ensureFloatView(this.activity);
    }

    @Override
    public void hideFloatingView() {
        ProgressHudManager.hide();
    }

    @Override
    public void showLoading() {
        ProgressHudManager.show(this.activity, ApplicationDelegate.getString2(R.string.Starting));
    }

    @Override
    public void showProgress() {
        ProgressHudManager.show(this.activity, ApplicationDelegate.getString2(R.string.Connecting));
    }

    @Override
    public void showToast(String message) {
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, message, 1).show();
    }

    @Override
    public void onSharedTo(User user) {
        Bundle args = new Bundle();
        args.putParcelable("call_peer_user", new ParcelableUser(user));
        Navigator.navigateToAudioCall(this.activity.getApplicationContext(), null, args);
    }

    @Override
    public void onInviteSent() {
        // The audio-only and auto-join options are copied into LiveMeetManager before the live
        // meet screen is opened.
        LiveMeetManager.getInstance().setMeetFlagsFrom(this.options.audioOnly, this.options.autoJoin);
        Navigator.navigateToLiveMeet(ApplicationDelegate.getContext(), null);
    }

    @Override
    public void onClose() {
        ProgressHudManager.close(this.activity);
    }

    @Override
    public void showLimitError() {
        AlertDialogBuilder dlg = new AlertDialogBuilder(this.activity);
        dlg.message(R.string.Something_went_wrong_Please_try_again).setPositiveButton(R.string.Dismiss, null);
        dlg.showDialog();
    }
}
