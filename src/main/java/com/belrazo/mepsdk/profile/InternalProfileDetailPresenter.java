/*
 * Supplies profile, presence and team data to one ClientsView and keeps it current. setData
 * subscribes to profile changes, and attachView stores the view and pushes the profile. When
 * presence is enabled it also queries presence and subscribes to presence changes, then pushes the
 * filtered teams. destroy only drops the view, and detachView only removes both listeners. Every
 * callback checks the view first, so events arriving between destroy and the next attachView are
 * dropped.
 */
package com.belrazo.mepsdk.profile;

import app.cyneza.ClientsPresenter;
import app.cyneza.ClientsView;

import app.meet.client.FeatureConfig;

import com.belrazo.util.Log;

import app.model.UserEntity;
import app.model.UserTeam;

import java.util.ArrayList;
import java.util.List;

import app.binder.MyProfileInteractorImpl;
import app.binder.PresenceInteractor;
import app.binder.MyProfile;
import app.binder.ResultCallback2;

import app.collab.MepCoreManager;
import app.collab.PresenceManager;

final class InternalProfileDetailPresenter implements ClientsPresenter {
    private ClientsView view;

    private final MyProfile profileManager = MyProfileInteractorImpl.getInstance();
    /**
     * After an email verification the current profile is pushed again, refreshing the contact
     * rows.
     */
    private final MyProfile.ProfileCallback managerListener = new MyProfile.EmptyProfileCallback() {
        @Override
        public void onEmailVerified() {
            if (view != null) {
                view.showBinder(profileManager.getPermissions());
            }
        }
    };

    private final PresenceManager presenceRepository = MepCoreManager.getInstance().getOrgManager();
    private final PresenceManager.PresenceListener presenceListener = new PresenceManager.PresenceListener() {
        @Override
        public void onPresenceChanged(PresenceInteractor.PresenceData presence) {
            if (view != null) {
                view.showPresence(presence, profileManager.getPermissions());
            }
        }
    };

    @Override
    public void setData(Void nonsense) {
        profileManager.addProfileCallback(managerListener);
    }

    @Override
    public void attachView(ClientsView view) {
        this.view = view;

        UserEntity user = profileManager.getPermissions();
        if (view != null) {
            view.showBinder(user);
        }

        if (FeatureConfig.isUserPresenceEnabled()) {
            // The query result is shown with the same user object pushed just before. The live
            // listener is only added while presence is enabled.
            presenceRepository.queryPresence(user, new ResultCallback2<PresenceInteractor.PresenceData>() {
                @Override
                public void onResult(PresenceInteractor.PresenceData data) {
                    // Reads the presenter's field, not the captured parameter, so a result
                    // arriving after destroy is discarded.
                    if (InternalProfileDetailPresenter.this.view != null) {
                        InternalProfileDetailPresenter.this.view.showPresence(data, user);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e("MyInternalProfileDetailPresenter", "query errorCode={},message={}", errorCode, errorMsg);
                }
            });
            presenceRepository.addPresenceListener(presenceListener);
        }

        // Teams come from the profile at attach time. Client, system and deleted teams are dropped
        // before showMembers, which only runs with a view present.
        List<UserTeam> teams = MyProfileInteractorImpl.getInstance().getPermissions().getTeams();
        if (view != null) {
            List<UserTeam> myTeams = new ArrayList<>();
            for (UserTeam t : teams) {
                if (!t.isClientTeam() && !t.isSystemTeam()
                        && !t.isDeleted()
                ) {
                    myTeams.add(t);
                }
            }
            view.showMembers(myTeams);
        }
    }

    @Override
    public void destroy() {
        view = null;
    }

    @Override
    public void detachView() {
        profileManager.removeProfileCallback(managerListener);
        presenceRepository.removePresenceListener(presenceListener);
    }
}
