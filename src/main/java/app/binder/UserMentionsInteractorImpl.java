/*
 * Turns "mentionmes" lists from the server into Feed2 objects along three paths: a paged fetch,
 * the retrieval reply handled by onMentionsResponse, and pushed events in onMentionsEvent. Each
 * path reads the mention's last_feed id from the client's property store, not from the reply. It
 * caches the entity in the inherited mentions map under the mention id plus that feed id, and
 * mentionBoards remembers the feed id per mention. An entity already under a key is reused, so
 * callers and the listener see one object per key. removeAllMentions2 only reports the server's
 * answer and leaves both caches unchanged.
 */
package app.binder;

import com.belrazo.util.Log;

import app.model.Feed2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import app.util.StringUtils;
import api.Remote.ApiClient;
import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;

public class UserMentionsInteractorImpl extends AbsMentionsInteractor {
    private static final String TAG = "UserMentionsInteractorImpl";

    /**
     * Builds one page from the mentions in reply order plus the next_page_start value. A null
     * reply is only logged, and the callback is not called in that case.
     */
    private void handleMentionsPageResponse(JsonResponse response, final ResultCallback2<HashMap<Long, List<Feed2>>> callback) {
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }
        JsonResponse.ResponseStatus status = response.getStatus();
        Log.d(TAG, "handleMentionsResponse()");
        if (status == JsonResponse.ResponseStatus.SUCCESS) {
            List<Feed2> mentions = new ArrayList<>();
            // Stays -1 when the reply has no data node.
            long nextPageStart = -1L;
            JsonWrapper responseNode = response.getData();
            if (responseNode != null) {
                List<JsonWrapper> mentionMes = responseNode.getObjectList("mentionmes");
                if (mentionMes != null && !mentionMes.isEmpty()) {
                    for (JsonWrapper node : mentionMes) {
                        String mentionId = node.getString("id");
                        // The feed id comes from the client's property store, not from the reply
                        // node.
                        String lastFeedId = this.client.getStringProperty(mentionId, "", "last_feed");
                        // The cache key joins both ids; for example, mention m1 with last feed f9
                        // is stored under m1f9.
                        Feed2 mention = this.mentions.get(mentionId + lastFeedId);
                        if (mention == null) {
                            mention = new Feed2();
                            mention.setObjectId(mentionId);
                            mention.setId(lastFeedId);
                            this.mentions.put(mentionId + lastFeedId, mention);
                            // mentionBoards is written only when a new entity is created.
                            this.mentionBoards.put(mentionId, lastFeedId);
                        }
                        mentions.add(mention);
                    }
                }
                nextPageStart = responseNode.getLong("next_page_start");
            }
            // The map holds exactly one entry. For example, two mentions with next_page_start 40
            // give {40: [a, b]}, and a reply without data gives {-1: []}.
            HashMap<Long, List<Feed2>> page = new HashMap<>();
            page.put(nextPageStart, mentions);
            if (callback != null) {
                callback.onResult(page);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }

    @Override
    public void retrievePagedMentionFeeds2(final ResultCallback2<HashMap<Long, List<Feed2>>> callback, long start, long count) {
        // Without a bound entity the call is only logged, and the callback never hears back.
        if (this.entity == null) {
            Log.w(TAG, "retrievePagedMentionFeeds(), no entity!");
            return;
        }
        JsonRequest request = new JsonRequest("GET_MENTIONMES_BY_PAGINATION");
        String reqId = UUID.randomUUID().toString();
        request.setRequestId(reqId);
        request.setObjectId(this.entity.getObjectId());
        // Passing -1 leaves start out, so the request carries only count.
        if (start != -1) {
            request.putData("start", start);
        }
        request.putData("count", count);
        Log.i(TAG, "retrievePagedMentionFeeds(), req={}", request);
        this.client.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String errorMessage) {
                Log.i(TAG, "retrievePagedMentionFeeds(), response={}", response);
                UserMentionsInteractorImpl.this.handleMentionsPageResponse(response, callback);
            }
        });
    }

    @Override
    public void removeAllMentions2(long beforeTime, final ResultCallback2<Void> callback) {
        JsonRequest request = new JsonRequest("USER_REMOVE_MENTIONMES");
        String reqId = UUID.randomUUID().toString();
        request.setRequestId(reqId);
        request.setObjectId(this.entity.getObjectId());
        request.putData("before_time", beforeTime);
        Log.i(TAG, "removeAllMentions(), req={}", request);
        // Success reports null to the callback, and neither cache is changed either way.
        this.client.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String str) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Same parsing as the page handler but without next_page_start, delivering a plain list. A
     * null reply is only logged, and the callback is not called.
     */
    @Override
    protected void onMentionsResponse(JsonResponse response, final ResultCallback2<List<Feed2>> callback) {
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }
        JsonResponse.ResponseStatus status = response.getStatus();
        Log.d(TAG, "handleMentionsResponse()");
        if (status == JsonResponse.ResponseStatus.SUCCESS) {
            List<Feed2> mentions = new ArrayList<>();
            JsonWrapper responseNode = response.getData();
            if (responseNode != null) {
                List<JsonWrapper> mentionMes = responseNode.getObjectList("mentionmes");
                if (mentionMes != null && !mentionMes.isEmpty()) {
                    for (JsonWrapper node : mentionMes) {
                        String mentionId = node.getString("id");
                        String lastFeedId = this.client.getStringProperty(mentionId, "", "last_feed");
                        Feed2 mention = this.mentions.get(mentionId + lastFeedId);
                        if (mention == null) {
                            mention = new Feed2();
                            mention.setObjectId(mentionId);
                            mention.setId(lastFeedId);
                            this.mentions.put(mentionId + lastFeedId, mention);
                            this.mentionBoards.put(mentionId, lastFeedId);
                        }
                        mentions.add(mention);
                    }
                }
            }
            if (callback != null) {
                callback.onResult(mentions);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }

    @Override
    protected void onMentionsEvent(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }
        // Replies with a status other than SUCCESS are dropped. Lists are created on first use, so
        // empty categories are not reported.
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<Feed2> addedFeeds = null;
            List<Feed2> updatedFeeds = null;
            List<Feed2> deletedFeeds = null;
            JsonWrapper responseNode = response.getData();
            if (responseNode != null) {
                List<JsonWrapper> mentionMes = responseNode.getObjectList("mentionmes");
                if (mentionMes != null && !mentionMes.isEmpty()) {
                    for (JsonWrapper node : mentionMes) {
                        String mentionId = node.getString("id");
                        String lastFeedId = this.client.getStringProperty(mentionId, "", "last_feed");
                        String operation = node.getString("operation");
                        if ("ADD".equals(operation)) {
                            // ADD reuses an entity cached under the same key and still reports it
                            // as added.
                            Feed2 mention = this.mentions.get(mentionId + lastFeedId);
                            if (mention == null) {
                                mention = new Feed2();
                                mention.setObjectId(mentionId);
                                mention.setId(lastFeedId);
                                this.mentions.put(mentionId + lastFeedId, mention);
                                this.mentionBoards.put(mentionId, lastFeedId);
                            }
                            if (addedFeeds == null) {
                                addedFeeds = new ArrayList<>();
                            }
                            addedFeeds.add(mention);
                        } else if ("UPDATE".equals(operation)) {
                            // Unlike the channel list handler, an UPDATE for an uncached mention
                            // creates and caches a new entity and reports it.
                            Feed2 mention = this.mentions.get(mentionId + lastFeedId);
                            if (mention == null) {
                                mention = new Feed2();
                                mention.setObjectId(mentionId);
                                mention.setId(lastFeedId);
                                this.mentions.put(mentionId + lastFeedId, mention);
                                this.mentionBoards.put(mentionId, lastFeedId);
                            }
                            if (updatedFeeds == null) {
                                updatedFeeds = new ArrayList<>();
                            }
                            updatedFeeds.add(mention);
                        } else if ("DELETE".equals(operation)) {
                            // DELETE looks up the feed id stored for the mention, not the one just
                            // read; a mention with no stored id is not reported.
                            String boardId = this.mentionBoards.remove(mentionId);
                            if (!StringUtils.isEmpty(boardId)) {
                                Feed2 mention = this.mentions.remove(mentionId + boardId);
                                if (mention == null) {
                                    mention = new Feed2();
                                    mention.setObjectId(mentionId);
                                    mention.setId(lastFeedId);
                                    this.mentions.put(mentionId + lastFeedId, mention);
                                    this.mentionBoards.put(mentionId, lastFeedId);
                                }
                                if (deletedFeeds == null) {
                                    deletedFeeds = new ArrayList<>();
                                }
                                deletedFeeds.add(mention);
                            }
                        }
                    }
                }
            }
            // Notifications run after the whole batch, always in the order added, updated,
            // deleted.
            if (this.listener != null) {
                if (addedFeeds != null && !addedFeeds.isEmpty()) {
                    this.listener.onMentionsAdded(addedFeeds);
                }
                if (updatedFeeds != null && !updatedFeeds.isEmpty()) {
                    this.listener.onMentionsUpdated(updatedFeeds);
                }
                if (deletedFeeds != null && !deletedFeeds.isEmpty()) {
                    this.listener.onMentionsDeleted(deletedFeeds);
                }
            }
        }
    }
}
