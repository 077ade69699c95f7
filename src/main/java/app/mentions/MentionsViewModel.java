/*
 * Backs a mentions screen. It pages mention feeds from a repository and keeps only feeds whose
 * target folder name mentions the user or one of their teams. Results and removal outcomes are
 * exposed through LiveData. Fetches go through MentionsFetchCallback and FilterMentionsTask, which
 * share the cursor, the hasMore flag and loadedMentions with this class, and loadedMentions is the
 * input for removeAllMentions. Mention patterns are built in the constructor, and team patterns
 * from the asynchronous channel load are appended whenever that load returns.
 */
package app.mentions;

import android.app.Application;
import android.text.TextUtils;

import androidx.databinding.ObservableBoolean;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import app.binder.MentionsInteractor;
import app.binder.MyProfile;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.binder.Tag;
import app.binder.UserTeamsInteractorImpl;
import app.chatdata.Resource;
import app.collab.ConversationManager;
import app.collab.MepCoreManager;
import app.image.ActivityTextFormatter;
import app.image.BinderUtil;
import app.image.FileUtils;
import app.model.Board;
import app.model.Feed;
import app.model.Feed2;
import app.model.UserEntity;
import app.model.UserTeam;
import app.update.TracerManager;
import app.util2.FlowLibraryViewModel;

import com.belrazo.util.Log;
import com.belrazo.util.ThreadHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MentionsViewModel extends AndroidViewModel {

    final static String TAG = "MentionsViewModel";

    private final MentionsInteractor mentionRepository;
    private final MyProfile session;
    private final ConversationManager settings;
    /**
     * Requested page size for both fetch paths, and the threshold that MentionsFetchCallback uses
     * for hasMore.
     */
    static final long PAGE_SIZE = 200;
    /**
     * Cursor passed by fetchMentions. It is -1 for the first request, and afterwards
     * MentionsFetchCallback replaces it with the key of the last map entry it visits.
     */
    long cursor = -1;
    final MutableLiveData<Resource<List<MentionItem>>> mentions = new MutableLiveData<>();
    private final MutableLiveData<Resource<List<Feed2>>> allFeeds = new MutableLiveData<>();
    private final MutableLiveData<Resource<Long>> latestTime = new MutableLiveData<>();
    private final MutableLiveData<Resource<MentionItem>> removeResult = new MutableLiveData<>();
    private final MutableLiveData<Resource<Boolean>> removeAllResult = new MutableLiveData<>();
    final ObservableBoolean hasMore = new ObservableBoolean();
    /**
     * Every item shown so far across pages. A fresh load clears it, each page is appended,
     * successful single removals and remove-all trim it, and removeAllMentions takes a copy of it.
     */
    final List<MentionItem> loadedMentions = new ArrayList<>();
    /**
     * Regex strings tested by shouldKeep. As a CopyOnWriteArrayList, it lets the team callback
     * append while a background filter iterates over a snapshot.
     */
    private List<String> mentionPatterns = new CopyOnWriteArrayList<>();

    public MentionsViewModel(Application application, MentionsInteractor mentionRepository, MyProfile session, ConversationManager settings) {
        super(application);
        this.mentionRepository = mentionRepository;
        this.session = session;
        this.settings = settings;
        UserEntity userEntity = session.getPermissions();
        // Pattern.quote makes every character of the display name literal. The built pattern
        // matches "@Name" at the start of the text or after whitespace, so for a user named Ann,
        // "hi @Ann" matches but "x@Ann" does not.
        String myName = Pattern.quote("@" + userEntity.getDisplayName());
        mentionPatterns.add(String.format("(?:^%s|\\s%s)", myName, myName));

        // Team patterns are appended only when this load returns with teams. An empty result or an
        // error adds nothing.
        new UserTeamsInteractorImpl().loadAllChannels(new ResultCallback2<Collection<UserTeam>>() {
            @Override
            public void onResult(Collection<UserTeam> userTeams) {
                if (userTeams == null || userTeams.isEmpty()) return;

                for (final UserTeam userTeam : userTeams) {
                    String teamName = "@" + userTeam.getGroupName();
                    teamName = Pattern.quote(teamName);
                    mentionPatterns.add(String.format("(?:^%s|\\s%s)", teamName, teamName));
                }
            }

            @Override
            public void onError(int i, String s) {

            }
        });

        // Add teams that guest in if any
        if (userEntity.isGuest()) {
            // Guest teams come from the profile directly, so their patterns exist before the
            // constructor returns.
            List<UserTeam> myTeams = userEntity.getTeams();
            for (final UserTeam userTeam : myTeams) {
                String teamName = "@" + userTeam.getGroupName();
                teamName = Pattern.quote(teamName);
                mentionPatterns.add(String.format("(?:^%s|\\s%s)", teamName, teamName));
            }
        }

        // All three events publish the repository's full mention list to allFeeds unchanged. No
        // shouldKeep filtering happens on this path.
        this.mentionRepository.addListener(userEntity, new MentionsInteractor.MentionsListener() {
            @Override
            public void onMentionsUpdated(List<Feed2> allMentions) {
                MentionsViewModel.this.allFeeds.setValue(new Resource<>(allMentions, Resource.ResourceStatus.COMPLETED));
            }

            @Override
            public void onMentionsDeleted(List<Feed2> allMentions) {
                MentionsViewModel.this.allFeeds.setValue(new Resource<>(allMentions, Resource.ResourceStatus.COMPLETED));
            }

            @Override
            public void onMentionsAdded(List<Feed2> allMentions) {
                MentionsViewModel.this.allFeeds.setValue(new Resource<>(allMentions, Resource.ResourceStatus.COMPLETED));
            }
        });
    }

    /**
     * Null feeds are dropped. Service-request or ACD binders are also dropped when that feature is
     * disabled for the group or the user type is unknown. Otherwise the feed is kept only if its
     * target folder's display name matches one of mentionPatterns case-insensitively, so a feed
     * without a target folder is never kept.
     */
    private boolean shouldKeep(Feed2 m) {
        if (m == null) {
            return false;
        }
        boolean unknownType = session.getPermissions().isUnknownType();
        boolean disabledSR = !MepCoreManager.getInstance().getUserManager().getGroup().isServiceRequestEnabled();
        boolean disabledACD = !MepCoreManager.getInstance().getUserManager().getGroup().isAcdEnabled();

        Board board = m.getBoard();
        if (board != null) {
            if (board.isSr()) {
                // Return false if it's a SR binder and SR functionality not enabled or user type is unknown.
                if ((unknownType) || (disabledSR))
                    return false;
            }
            if (board.isAcd()) {
                // Return false if it's an ACD binder and ACD functionality not enabled or user type is unknown.
                if ((unknownType) || (disabledACD))
                    return false;
            }
        }

        Feed targetFolder = ActivityTextFormatter.getTargetFolder(m);
        if (targetFolder != null) {
            String displayName = FileUtils.getDisplayName(targetFolder);
            for (final String pattern : mentionPatterns) {
                // Each pattern is compiled again for every feed, and the first pattern that
                // matches ends the search.
                Matcher matcher = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(displayName);
                if (matcher.find())
                    return true;
            }
        }

        return false;
    }

    /**
     * Orders by messageId in descending order, so for ids 5 and 9 the item with 9 sorts first.
     * Equal ids compare as 0.
     */
    private static int compareByTime(MentionItem item1, MentionItem item2) {
        long time1 = item1.getMessageId();
        long time2 = item2.getMessageId();
        if (time1 < time2) {
            return 1;
        } else if (time1 > time2) {
            return -1;
        } else {
            return 0;
        }
    }


    /**
     * Returns the timestamp of the first feed, in list order, that shouldKeep accepts. It returns
     * 0 for a null or empty list or when no feed is kept. Feeds missing an id first get one from
     * the tracer's last_feed property, which changes the passed feeds themselves.
     */
    private long latestUpdatedTimeOf(List<Feed2> data) {
        if (data == null || data.isEmpty())
            return 0;
        for (final Feed2 d : data) {
            if (TextUtils.isEmpty(d.getId())) {
                d.setId(TracerManager.getTracer().getStringProperty(d.getObjectId(), "", "last_feed"));
            }
            if (shouldKeep(d))
                return d.getTimestamp();
        }

        return 0;
    }

    private final Comparator<MentionItem> timeComparator = (item1, item2) -> MentionsViewModel.compareByTime(item1, item2);

    /**
     * Called on a CPU thread by FilterMentionsTask. It returns null for null or empty input.
     * Otherwise it returns a list, possibly empty, of the kept feeds in input order, each copied
     * into a MentionItem.
     */
    final List<MentionItem> wrapMentions(List<Feed2> data) {
        List<MentionItem> wrappers = null;
        if (data != null && !data.isEmpty()) {
            wrappers = new ArrayList<>();
            for (final Feed2 feed : data) {
                if (shouldKeep(feed)) {
                    Feed target = ActivityTextFormatter.getTargetFolder(feed);

                    MentionItem m = new MentionItem();
                    m.setFeedId(feed.getObjectId());
                    m.setBinderId(feed.getFeedSequence());
                    m.setPosition(feed.getCreatedTime());
                    m.setTimestamp(feed.getUpdatedTime());
                    // The message id is taken from the board's created time when there is a
                    // board; compareByTime and removeAllMentions order by this value.
                    if (feed.getBoard() != null)
                        m.setMessageId(feed.getBoard().getCreatedTime());
                    m.setUser(feed.getActor2());
                    m.setBinderName(BinderUtil.getConversationTitle(feed));
                    m.setSenderId(feed.getBoardId());
                    m.setContent(target);

                    wrappers.add(m);
                }
            }
        }
        return wrappers;
    }

    public ObservableBoolean getHasMore() {
        return hasMore;
    }

    public MutableLiveData<Resource<Long>> getLatestTime() {
        return latestTime;
    }


    public MutableLiveData<Resource<Boolean>> getRemoveAllResult() {
        return removeAllResult;
    }


    public MutableLiveData<Resource<MentionItem>> getRemoveResult() {
        return removeResult;
    }


    /**
     * The background step sorts a copy of loadedMentions with timeComparator and takes the first
     * item's messageId, the largest one, as beforeTime for the repository call. With nothing
     * loaded, beforeTime stays -1 and FAILED is published without calling the repository.
     */
    public void removeAllMentions() {
        removeAllResult.setValue(new Resource<>(Resource.ResourceStatus.REQUESTING));
        // Sorting this copy leaves the order of loadedMentions itself untouched.
        final List<MentionItem> snapshot = new ArrayList<>(loadedMentions);
        ThreadHelper.executeByCpu(new ThreadHelper.Task<Long>() {
            @Override
            public Long doInBackground() throws Throwable {
                long beforeTime = -1;
                if (!snapshot.isEmpty()) {
                    List<MentionItem> list = snapshot;
                    Collections.sort(list, timeComparator);
                    beforeTime = list.get(0).getMessageId();
                }
                return beforeTime;
            }

            @Override
            public void onSuccess(Long beforeTime) {
                Log.d(TAG, "removeAllMentions(), beforeTime={}", beforeTime);

                if (beforeTime != -1) {
                    mentionRepository.removeAllMentions2(beforeTime, new ResultCallback2<Void>() {
                        @Override
                        public void onResult(Void result) {
                            Log.d(TAG, "removeAllMentions() omCompleted");
                            removeAllResult.setValue(new Resource<>(Resource.ResourceStatus.COMPLETED));
                            // Cleared only after the repository reports success, so a failed
                            // removal leaves the loaded items in place.
                            loadedMentions.clear();
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e(TAG, "removeAllMentions() onError, errorCode={}, message={}", errorCode, errorMessage);
                            removeAllResult.setValue(new Resource<>(Resource.ResourceStatus.FAILED, errorCode, errorMessage));
                        }
                    });
                } else {
                    removeAllResult.setValue(new Resource<>(Resource.ResourceStatus.FAILED));
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onFail(Throwable throwable) {
                removeAllResult.setValue(new Resource<>(Resource.ResourceStatus.FAILED, throwable));
            }
        });
    }

    /**
     * Publishes REQUESTING, then asks the repository to delete the mention by its feed id. On
     * success the mention is dropped from loadedMentions and sent back in a COMPLETED resource so
     * the view can remove it.
     */
    public void removeMention(final MentionItem mention) {
        Log.d(TAG, "removeMention(), feedWrapper={}", mention);
        removeResult.setValue(new Resource<>(Resource.ResourceStatus.REQUESTING));
        mentionRepository.removeMention2(mention.getFeedId(), new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                Log.d(TAG, "removeMention() omCompleted");
                removeResult.setValue(new Resource<>(mention, Resource.ResourceStatus.COMPLETED));
                loadedMentions.remove(mention);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "removeMention() onError, errorCode={}, message={}", errorCode, errorMessage);
                // Error codes 404 and 406 are reported as COMPLETED with the mention, like a
                // success, but loadedMentions is left unchanged.
                if (errorCode == 404 || errorCode == 406) {
                    removeResult.setValue(new Resource<>(mention, Resource.ResourceStatus.COMPLETED));
                } else {
                    removeResult.setValue(new Resource<>(Resource.ResourceStatus.FAILED, errorCode, errorMessage));
                }
            }
        });
    }


    public void refresh() {
        mentionRepository.retrieveMentions(null, false);
    }

    public void saveLastTimestamp() {
        // The tag is created with createTag when it is missing and updated otherwise; either way
        // it holds the current wall-clock milliseconds as a string.
        FlowLibraryViewModel.getInstance().fetch(new FlowLibraryViewModel.UserFilter(null) {
            @Override
            public void onResult(Map<String, String> actualEmails) {
                String value = String.valueOf(System.currentTimeMillis());
                Tag tag = MyProfileInteractorImpl.getInstance().findTag("Mention_List_Last_Timestamp");
                if (tag == null) {
                    MyProfileInteractorImpl.getInstance().createTag("Mention_List_Last_Timestamp", value, null);
                } else {
                    MyProfileInteractorImpl.getInstance().updateTagValue(tag, value, null);
                }
            }
        });
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Resets the repository when the view model is cleared. The constructor registered a
        // listener on that repository.
        mentionRepository.reset();
    }

    /**
     * Reads the first page with cursor -1 and PAGE_SIZE, independent of the paging cursor, and
     * publishes the timestamp of its first kept feed. A value of 0 means nothing qualified.
     * Neither cursor nor hasMore is changed here.
     */
    public void fetchLatestUpdatedTime() {
        Log.d(TAG, "fetchLatestUpdatedTime()");
        latestTime.setValue(new Resource<>(Resource.ResourceStatus.REQUESTING));
        mentionRepository.retrievePagedMentionFeeds2(new ResultCallback2<HashMap<Long, List<Feed2>>>() {
            @Override
            public void onResult(final HashMap<Long, List<Feed2>> map) {
                Log.d(TAG, "fetchLatestUpdatedTime() onCompleted");
                ThreadHelper.executeByCpu(new ThreadHelper.Task<Long>() {
                    @Override
                    public Long doInBackground() {
                        List<Feed2> list = new ArrayList<>();
                        // Feeds from every map entry are flattened, so latestUpdatedTimeOf checks
                        // them in the map's iteration order.
                        for (Map.Entry<Long, List<Feed2>> x : map.entrySet()) {
                            list.addAll(x.getValue());
                        }
                        return latestUpdatedTimeOf(list);
                    }

                    @Override
                    public void onSuccess(Long latestUpdatedTime) {
                        latestTime.setValue(new Resource<>(latestUpdatedTime, Resource.ResourceStatus.COMPLETED));
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onFail(Throwable throwable) {
                        latestTime.setValue(new Resource<>(Resource.ResourceStatus.FAILED, throwable));
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                latestTime.setValue(new Resource<>(Resource.ResourceStatus.FAILED, errorCode, errorMessage));
            }
        }, -1L, MentionsViewModel.PAGE_SIZE);
    }

    /**
     * Both kinds of load request the page at the current cursor. The state published first,
     * REQUESTING or LOAD_MORE_REQUESTING, tells the view which kind of load is running, and
     * FilterMentionsTask answers with the matching completed state.
     */
    public void fetchMentions(final boolean loadMore) {
        Log.d(TAG, "fetchMentionsList()");
        if (!loadMore) {
            mentions.setValue(new Resource<>(Resource.ResourceStatus.REQUESTING));
        } else {
            mentions.setValue(new Resource<>(Resource.ResourceStatus.LOAD_MORE_REQUESTING));
        }

        mentionRepository.retrievePagedMentionFeeds2(new MentionsFetchCallback(this, loadMore), cursor, MentionsViewModel.PAGE_SIZE);
    }

    public MutableLiveData<Resource<List<MentionItem>>> getMentions() {
        return mentions;
    }


    /**
     * Carries the unfiltered lists delivered by the repository listener registered in the
     * constructor.
     */
    public MutableLiveData<Resource<List<Feed2>>> getAllFeeds() {
        return allFeeds;
    }

}
