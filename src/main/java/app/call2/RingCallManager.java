/*
 * Process-wide singleton that remembers the last ringing call, keeps the notification helper's
 * selected binder id in step with it, and opens the ring screen for an incoming call. Both start
 * methods first check the ring-call policy flag and return when it is off. The ring type is UC
 * when the entity or binder has its call flag set and NORMAL otherwise.
 */
package app.call2;

import app.core2.ApplicationDelegate;
import app.model.EntityBase;
import app.model.MeetEntity;
import app.model.UserBinder;
import app.notification.NotificationHelper;
import app.binder.AccountListInteractorImpl;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.util.Log;

import meet.config.MeetPolicy;

public class RingCallManager {
    private static final String TAG = "l";
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance; the
     * second null check inside the lock stops two threads from each creating one.
     */
    private volatile static RingCallManager INSTANCE;
    /**
     * volatile so a call stored on one thread is seen by readers on another.
     */
    private volatile EntityBase lastRingCall;

    public enum RingType {
        NORMAL,
        UC,
    }

    private RingCallManager() {
    }

    public static RingCallManager getInstance() {
        if (INSTANCE == null) {
            synchronized (RingCallManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new RingCallManager();
                }
            }
        }
        return INSTANCE;
    }

    public EntityBase getLastRingCall() {
        return lastRingCall;
    }

    /**
     * The selected id is the meet session key for a UserBinder, the meet key for a MeetEntity, and
     * null for anything else, null input included.
     */
    public void setLastRingCall(EntityBase bizObj) {
        Log.i(TAG, "setLastRingCall: meet={}", bizObj);
        this.lastRingCall = bizObj;
        if (bizObj instanceof UserBinder) {
            NotificationHelper.getInstance()
                    .setSelectedBinderId(((UserBinder) bizObj).getMeetSessionKey());
        } else if (bizObj instanceof MeetEntity) {
            NotificationHelper.getInstance().setSelectedBinderId(((MeetEntity) bizObj).getMeetKey());
        } else {
            NotificationHelper.getInstance().setSelectedBinderId(null);
        }
    }

    /**
     * Resolves userId through the account list; the ring screen opens with that account's object
     * id only when a relation is found, otherwise a warning is logged.
     */
    public void startRingForUser(MeetEntity entity, String userId, boolean acceptIt,
                                 boolean normalMIA) {
        Log.d(TAG, "startRing: userId={}, autoAccept={}, isFromNormalMIA={}", userId, acceptIt, normalMIA);
        if (!MeetPolicy.getInstance().getFlags().ringCallEnabled) {
            Log.w(TAG, "startRing: ring call is disabled!");
            return;
        }
        if (entity == null) {
            Log.w(TAG, "startRing: invalid meet object");
            return;
        }
        EntityBase account = new AccountListInteractorImpl().getRelation(userId);
        if (account != null) {
            RingType type = entity.queryMxCallFlag() ? RingType.UC : RingType.NORMAL;
            Navigator.navigateToRingWithAccount(ApplicationDelegate.getContext(),
                    entity, null, account.getObjectId(), type, acceptIt, normalMIA);
        } else {
            Log.w(TAG, "startRing: invalid account!");
        }
    }

    /**
     * Only a non-null binder that is a meet rings, and never for its owner, who gets only a log
     * line.
     */
    public void startRingForMeet(UserBinder binder, String ringId, boolean autoAccept) {
        if (!MeetPolicy.getInstance().getFlags().ringCallEnabled) {
            Log.w(TAG, "startRing: ring call is disabled!");
            return;
        }
        if (binder == null || !binder.isMeet()) {
            Log.w(TAG, "startRing: not a meet");
            return;
        }
        if (binder.isOwner()) {
            Log.w(TAG, "startRing: you are meet host");
        } else {
            RingType type = binder.isCallFlagSet() ? RingType.UC : RingType.NORMAL;
            Navigator.navigateToRing(ApplicationDelegate.getContext(), binder, ringId, type, autoAccept);
        }
    }
}
