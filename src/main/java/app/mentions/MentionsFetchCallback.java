/*
 * Receives one page of mention feeds from the repository, keyed by cursor, and hands the flattened
 * feeds to FilterMentionsTask on a CPU thread. It advances the view model's cursor and hasMore
 * flag before filtering. On error it publishes FAILED with the code and message to the mentions
 * LiveData.
 */
package app.mentions;

import com.belrazo.util.Log;
import com.belrazo.util.ThreadHelper;

import app.binder.ResultCallback2;
import app.chatdata.Resource;
import app.model.Feed2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class MentionsFetchCallback implements ResultCallback2<HashMap<Long, List<Feed2>>> {

    final MentionsViewModel viewModel;
    final boolean loadMore;

    MentionsFetchCallback(MentionsViewModel viewModel, boolean loadMore) {
        this.viewModel = viewModel;
        this.loadMore = loadMore;
    }

    @Override
    public void onResult(HashMap<Long, List<Feed2>> map) {
        Log.d(MentionsViewModel.TAG, "fetchMentionsList() onCompleted");
        List<Feed2> list = new ArrayList<>(0);
        for (Map.Entry<Long, List<Feed2>> x : map.entrySet()) {
            viewModel.cursor = x.getKey();
            list.addAll(x.getValue());
            // hasMore compares the raw, unfiltered feed count with PAGE_SIZE, so 200 feeds gives
            // true and 199 gives false.
            viewModel.hasMore.set(list.size() >= MentionsViewModel.PAGE_SIZE);
        }
        ThreadHelper.executeByCpu(new FilterMentionsTask(this, list));
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(MentionsViewModel.TAG, "fetchMentionsList() onError, errorCode={}, message={}", errorCode, errorMessage);
        viewModel.mentions.setValue(new Resource<>(Resource.ResourceStatus.FAILED, errorCode, errorMessage));
    }

}
