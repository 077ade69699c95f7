/*
 * Applies profile edits from the fragment through the shared MyProfile service. A snapshot of the
 * profile is taken once, in the constructor, and is both sent to the view on attach and used to
 * decide what changed. verifyAndUpdate starts up to two requests, one for name and title and one
 * for pictures, which share a single callback. A counter of outstanding requests makes the view
 * finish only after every request succeeds, while any error is shown immediately.
 */
package app.profile;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.model.UserEntity;

import app.binder.MyProfile;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;

import app.image.UserNames;

/**
 * the {@code Presenter} to update user profile
 */
final public class EditProfilePresenterImpl implements VerifyPresenter {
    private static final String LOG_TAG = "t";

    private VerifyView view;
    private final MyProfile userService;
    /**
     * Never refreshed, so all later comparisons use the values from construction time.
     */
    private final UserEntity cachedProfile;

    /**
     * Number of requests still outstanding. It is reset to zero at the start of each
     * verifyAndUpdate.
     */
    private int pendingCount = 0;

    private final ResultCallback2<Void> saveCallback = new ResultCallback2<Void>() {
        @Override
        public void onResult(Void v) {
            // With both requests sent, the first success takes the count from 2 to 1, and only the
            // second finishes the view.
            --pendingCount;
            if (pendingCount <= 0 && view != null) {
                view.hideFloatingView();
                view.finishWithResult();
            }
        }

        @Override
        public void onError(int code, String msg) {
            // Errors do not change the count. Each failing request hides the floating view and
            // reports its code.
            Log.e(LOG_TAG, "save failed, code={}, msg={}", code, msg);
            if (view != null) {
                view.hideFloatingView();
                view.showError(code);
            }
        }
    };

    public EditProfilePresenterImpl() {
        userService = MyProfileInteractorImpl.getInstance();
        cachedProfile = userService.getPermissions();
    }

    @Override
    public UserEntity getSession() {
        return cachedProfile;
    }

    /**
     * Null arguments passed on mean "unchanged". title must not be null because equals is called
     * on it. An empty fullName that differs from the stored name is still sent.
     */
    @Override
    public void verifyAndUpdate(String fullName, String title, String smallPath, String mediumPath, String largePath) {
        pendingCount = 0;
        String firstName = null;
        String lastName = null;
        boolean updateAddress = false;

        if (fullName != null && !fullName.equals(cachedProfile.getDisplayName())) {
            updateAddress = true;
            // UserNames splits the new full name into a given name and the rest.
            firstName = UserNames.getGivenName(fullName);
            lastName = UserNames.getRestOfName(fullName);
        } else {
            fullName = null;
        }

        if (title.equals(cachedProfile.getTitle())) {
            title = null;
        } else {
            updateAddress = true;
        }

        // Any non-empty path counts as a photo change.
        boolean updatePhoto = !TextUtils.isEmpty(smallPath) || !TextUtils.isEmpty(mediumPath) || !TextUtils.isEmpty(largePath);
        if (updateAddress) {
            ++pendingCount;
        }
        if (updatePhoto) {
            ++pendingCount;
        }

        if (pendingCount == 0) {
            // With nothing to send, the view finishes at once with no request. This step needs an
            // attached view.
            view.finishWithResult();
        } else {
            if (updateAddress) {
                userService.updateAddress(fullName, firstName, lastName, title, null, null, saveCallback);
            }
            if (updatePhoto) {
                userService.updateUserProfilePicture(smallPath, mediumPath, largePath, saveCallback);
            }
        }
    }

    @Override
    public void setData(Void data) {
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void destroy() {
        this.view = null;
    }

    @Override
    public void attachView(VerifyView view) {
        this.view = view;
        // Pushes the snapshot at once, so the view must have its fields bound before calling this.
        view.onVerified(cachedProfile);
    }

}
