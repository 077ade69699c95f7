/*
 * Second step of a keyword search whose bots are not excluded. Once teams come back, those whose
 * plain contact name contains the keyword are appended to the matches. The page is then applied
 * with the sequence and has-more values saved from the directory reply. On failure the matches are
 * applied without any teams.
 */
package contacts;

import app.util.StringUtils;

import app.model.BizGroupMember;
import app.model.User;

import java.util.List;

import app.binder.ResultCallback2;

import app.image.UserNames;

class KeywordMatchCallback implements ResultCallback2<List<BizGroupMember>> {
    final KeywordSearchCallback searchCallback;
    final List<User> matches;
    final long nextSequence;
    final boolean hasMore;

    KeywordMatchCallback(KeywordSearchCallback searchCallback, List<User> matches, long nextSequence, boolean hasMore) {
        this.searchCallback = searchCallback;
        this.matches = matches;
        this.nextSequence = nextSequence;
        this.hasMore = hasMore;
    }

    @Override
    public void onResult(List<BizGroupMember> teams) {
        for (BizGroupMember t : teams) {
            if (StringUtils.contains(UserNames.getPlainContactName(t), searchCallback.keyword)) {
                matches.add(t);
            }
        }
        searchCallback.presenter.applyPage(matches, nextSequence, hasMore, searchCallback.keyword, searchCallback.flag);
    }

    @Override
    public void onError(int errorCode, String message) {
        searchCallback.presenter.applyPage(matches, nextSequence, hasMore, searchCallback.keyword, searchCallback.flag);
    }
}
