/*
 * Turns one fetched page of mention feeds into MentionItem entries on a background thread and
 * publishes them through the owning view model. doInBackground filters through the callback's view
 * model, then onSuccess or onFail writes the outcome into its mentions LiveData and page list.
 */
package app.mentions;

import com.belrazo.util.ThreadHelper;

import app.chatdata.Resource;

import java.util.List;

class FilterMentionsTask extends ThreadHelper.Task<List<MentionItem>> {

    final MentionsFetchCallback callback;
    final List feeds;

    FilterMentionsTask(MentionsFetchCallback callback, List feeds) {
        this.callback = callback;
        this.feeds = feeds;
    }

    @Override
    public List<MentionItem> doInBackground() throws Throwable {
        return callback.viewModel.wrapMentions(feeds);
    }

    @Override
    public void onSuccess(List<MentionItem> mentionItems) {
        // A fresh load replaces the accumulated items while a load-more page is appended to them.
        // The mentions value itself carries only the newest page.
        if (callback.loadMore) {
            callback.viewModel.mentions.setValue(new Resource<>(mentionItems, Resource.ResourceStatus.LOAD_MORE_COMPLETED));
        } else {
            callback.viewModel.mentions.setValue(new Resource<>(mentionItems, Resource.ResourceStatus.COMPLETED));
            callback.viewModel.loadedMentions.clear();
        }
        // wrapMentions returns null for null or empty input, so nothing is appended in that case.
        if (mentionItems != null) callback.viewModel.loadedMentions.addAll(mentionItems);
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onFail(Throwable throwable) {
        callback.viewModel.mentions.setValue(new Resource<>(Resource.ResourceStatus.FAILED, throwable));
    }
    
}
