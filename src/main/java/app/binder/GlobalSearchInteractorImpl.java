/*
 * Runs global searches for the current user: both entry points send a GLOBAL_SEARCH request with a
 * fresh UUID as request id and the user id as object id. They differ only in how the criteria
 * become the request data. Every reply passes through handleSearchResults, which builds a
 * SearchResult and reports it or the error to the callback. cancelSearch asks the server to drop
 * the cached results of one search, identified by the sequence an earlier result carried.
 */
package app.binder;

import android.text.TextUtils;

import api.Remote.ApiClient;
import com.belrazo.util.Log;
import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;
import app.model.ApiObject;
import app.model.File2;
import app.model.UserBinder;
import app.update.TracerManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GlobalSearchInteractorImpl implements SearchService {

    private ApiClient apiClient = TracerManager.getTracer();

    private Map<String, UserBinder> cache = new HashMap<>();

    /**
     * Optional keys are copied onto each SearchItem only when present, while item_type is always
     * read. A null response is reported as error 500, and a non-success status passes on the
     * server's code and description.
     */
    private void handleSearchResults(JsonResponse response, ResultCallback2<SearchResult> callback) {
        if (response == null) {
            Log.w("GlobalSearchInteractor", "handleSearchResults: invalid response!");
            if (callback != null) {
                callback.onError(500, "search failed");
            }
            return;
        }
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            SearchResult result = new SearchResult();
            JsonWrapper data = response.getData();
            if (data != null) {
                result.setSequence(data.getString("sequence"));
                // The total comes from the server's "count", while items are filtered below, so
                // the total can exceed the number of items added.
                result.setTotal(data.getInt("count"));
                List<JsonWrapper> list = data.getObjectList("result");
                if (list != null) {
                    for (JsonWrapper resultNode : list) {
                        SearchItem searchItem = new SearchItem();
                        if (resultNode.hasKey("board_id")) {
                            searchItem.setBoardId(resultNode.getString("board_id"));
                        }
                        if (resultNode.hasKey("userboard_id")) {
                            searchItem.setUserBoardId(resultNode.getString("userboard_id"));
                        }
                        if (resultNode.hasKey("item_object_id")) {
                            searchItem.setEntityBoardId(resultNode.getString("item_object_id"));
                        }
                        if (resultNode.hasKey("item_id")) {
                            searchItem.setEntityId(resultNode.getString("item_id"));
                        }
                        if (resultNode.hasKey("feed_sequence")) {
                            searchItem.setFeedSequence(resultNode.getLong("feed_sequence"));
                        }
                        if (resultNode.hasKey("highlight")) {
                            searchItem.setHighlight(resultNode.getString("highlight"));
                        }
                        searchItem.setType(resultNode.getString("item_type"));
                        ApiObject entity = searchItem.toEntity();
                        // Results whose entity is a File2 with an original signature are left out
                        // of the result.
                        if (entity instanceof File2) {
                            if (((File2) entity).hasOriginalSignature()) {
                                continue;
                            }
                        }
                        result.addItem(searchItem);
                    }
                }
            }
            if (callback != null) {
                callback.onResult(result);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }

    @Override
    public void reset() {

    }

    @Override
    public void searchAggregated(AggregatedCriteria criteria, ResultCallback2<SearchResult> callback) {
        Log.d("GlobalSearchInteractor", "searchAggregated: criteria={}", criteria);
        JsonRequest req = new JsonRequest("GLOBAL_SEARCH");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(apiClient.getUserId());
        // The criteria write their own fields into the request. include_editing is put afterwards,
        // so it is present on every aggregated search.
        criteria.fillRequest(req);
        req.putData("include_editing", Boolean.TRUE);
        Log.d("GlobalSearchInteractor", "searchAggregated: req={}", req);
        apiClient.send(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String token) {
                handleSearchResults(response, callback);
            }
        });
    }

    @Override
    public void search(SearchCriteria criteria, ResultCallback2<SearchResult> callback) {
        Log.d("GlobalSearchInteractor", "search: criteria={}", criteria);
        JsonRequest req = new JsonRequest("GLOBAL_SEARCH");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(apiClient.getUserId());
        // setData puts the criteria's JSON in as the request data, and no include_editing flag is
        // added on this path.
        req.setData(criteria.toJson());
        Log.d("GlobalSearchInteractor", "search: req={}", req);
        apiClient.send(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String token) {
                handleSearchResults(response, callback);
            }
        });
    }

    @Override
    public void cancelSearch(String criteriaId) {
        Log.d("GlobalSearchInteractor", "clearCache: criteriaId={}", criteriaId);
        JsonRequest req = new JsonRequest("GLOBAL_SEARCH_CLEAR_CACHE");
        req.setRequestId(UUID.randomUUID().toString());
        // With an empty or null id no "sequence" is sent, and the server receives a bare clear
        // request.
        if (!TextUtils.isEmpty(criteriaId)) {
            req.putData("sequence", criteriaId);
        }
        Log.d("GlobalSearchInteractor", "clearCache: req={}", req);
        // The reply is received but ignored, so the caller never learns whether clearing
        // succeeded.
        apiClient.send(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String token) {

            }
        });
    }
}
