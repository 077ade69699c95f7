package app.image;

import app.core2.ApplicationDelegate;

import android.content.Context;
import android.os.Bundle;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.UserBinderVO;

import app.meet.ui.MeetPreviewFragment;
import app.meet.MeetInfo;
import app.model.UserBinder;
import parcel.ParcelUtils;

import app.collab.MepCoreManager;

/**
 * This class will handle video meetup. If the video meet has started, it will
 * launch MeetPreviewFragment.
 */

public class BinderLauncher {

    /**
     * Launch meet preview fragment if the video meet has started.
     *
     * @param binder  The {@link UserBinder} object which want to launch.
     * @param context The context.
     */
    public static boolean launchUserBinder(UserBinder binder, Context context) {
        // While the upgrade flag is set no preview is launched; launchBinderPage does not check
        // this flag.
        if(ApplicationDelegate.getInstance().isUpgradeFlagSet()) {
           return false;
        }
    	if(!MepCoreManager.getInstance().getBoardManager().isMeetAvailable()) {
    		return false;
    	}
        // Preview opens when the video switch matching the current user's role is on, or when
        // all-video is on.
        if ((new MeetInfo(binder).getOwner().isMyself() && binder.isHostVideoOn())
                || (!new MeetInfo(binder).getOwner().isMyself() && binder.isParticipantVideoOn())
                || binder.isAllVideoOn()) {
            Bundle args = new Bundle();
            final UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(binder);
            // The preview fragment reads the binder from this "UserBinderVO" key.
            args.putParcelable("UserBinderVO", ParcelUtils.wrap(vo));
            UIDeviceHelper.startFragmentActivity(context, MXStackActivity.class, MeetPreviewFragment.class, args);
            return true;
        }
        return false;
    }

    /**
     * Launch meet preview fragment if the video meet has started.
     *
     * @param binder    The {@link UserBinder} object which want to launch.
     * @param context   The context.
     * @param top       First argument for the preview fragment.
     * @param bottom    Second argument for the preview fragment.
     * @param leftSlide Third argument for the preview fragment.
     * @param isLeft    Fourth argument for the preview fragment.
     */
    public static boolean launchBinderPage(UserBinder binder, Context context,
                                           String top, String bottom, String leftSlide, String isLeft) {
    	if(!MepCoreManager.getInstance().getBoardManager().isMeetAvailable()) {
    		return false;
    	}
        if ((new MeetInfo(binder).getOwner().isMyself() && binder.isHostVideoOn())
                || (!new MeetInfo(binder).getOwner().isMyself() && binder.isParticipantVideoOn())
                || binder.isAllVideoOn()) {
            UIDeviceHelper.startFragmentActivity(context,
                    MXStackActivity.class,
                    MeetPreviewFragment.class,
                    MeetPreviewFragment.newArguments(top, bottom, leftSlide, isLeft));
            return true;
        }
        return false;
    }

}
