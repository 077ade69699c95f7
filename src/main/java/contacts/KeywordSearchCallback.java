/*
 * Handles a paged keyword search reply for the presenter. It discards replies that arrive outside
 * search mode or after the keyword or scope has moved on, and adds the current guest user to
 * EXTERNAL results when allowed. It then applies the page directly or through
 * KeywordMatchCallback.
 */
package contacts;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.model.User;

import java.util.List;

import app.binder.MyProfileInteractorImpl;

class KeywordSearchCallback extends TeamEntry {
    final ContactsPresenter presenter;
    final ContactScope contactType;
    final String keyword;
    final boolean applyDirectly;
    final boolean flag;
    /**
     * keyword and team are the presenter's state when the request was made; they go to TeamEntry
     * for the staleness check. type and searchKeyword describe the request itself, and
     * applyDirectly carries the caller's excludeBots value.
     */
    KeywordSearchCallback(ContactsPresenter contactsPresenter,
                          String keyword,
                          ContactScope team,
                          ContactScope type,
                          String searchKeyword,
                          boolean applyDirectly,
                          boolean flag) {
        super(keyword, team);
        this.presenter = contactsPresenter;
        this.contactType = type;
        this.keyword = searchKeyword;
        this.applyDirectly = applyDirectly;
        this.flag = flag;
    }

    @Override
    public void onSuccess(List<User> users, boolean hasNext, long nextStartSequence) {
        if (!presenter.isSearchMode) {
            Log.d(ContactsPresenter.TAG, "searchByKeyword : mIsSearchModel" + presenter.isSearchMode);
            if (presenter.view != null) {
                presenter.view.hideFloatingView();
            }
            return;
        }
        // name and team are the snapshot kept by TeamEntry; a mismatch means a newer search has
        // replaced this one.
        if (!TextUtils.equals(presenter.keyword, name) || presenter.contactType != team) {
            Log.d(ContactsPresenter.TAG, "searchByKeyword : mKeyword + " + presenter.keyword + " mCurrentType = " + presenter.contactType);
            if (presenter.view != null) {
                presenter.view.hideFloatingView();
            }
            return;
        }
        // matches is the reply list itself, so adding the current user changes it. When the
        // current user is a guest, sortByName replaces it with a new sorted list.
        List<User> matches = users;
        if (this.contactType == ContactScope.EXTERNAL) {
            User self = MyProfileInteractorImpl.getInstance().getPermissions();
            if (presenter.includeClients && self.isGuest() && ContactsPresenter.matchesKeyword(this.keyword, self)) {
                matches.add(self);
            }
            if (self.isGuest()) {
                matches = ContactsPresenter.sortByName(matches);
            }
        }
        // With applyDirectly the page is shown at once; otherwise teams are fetched first and the
        // matching ones are appended.
        if (this.applyDirectly) {
            presenter.applyPage(matches, nextStartSequence, hasNext, this.keyword, this.flag);
        } else {
            MyProfileInteractorImpl.getInstance().fetchTeams(true,
                    new KeywordMatchCallback(this, matches, nextStartSequence, hasNext));
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        if (presenter.view != null) {
            presenter.view.showError(errorCode, message);
        }
    }
}
