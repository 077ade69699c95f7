/*
 * Wraps a channel-list interactor obtained lazily from InteractorFactory, offering a blocking
 * one-shot fetch and a listener registration that forwards add, delete and update events. The
 * interactor is created on first use by either getChannels() or setOnChangedListener() and held
 * until release() resets and drops it, so a later call obtains a fresh one. getChannels() turns
 * the callback-based retrieval into a synchronous call by waiting on a latch.
 */
package app.mep.channel;

import app.core.InteractorFactory;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.binder.ChannelListInteractor;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.events.ChannelChangeListener;
import app.model.BinderEntity;

public class ChannelRepository {
    /**
     * Null until the first getChannels() or setOnChangedListener() call, and null again after
     * release().
     */
    private ChannelListInteractor dataSource;

    private void ensureDataSource() {
        if (dataSource == null) {
            dataSource = InteractorFactory.getInstance().getLoginInteractor();
        }
    }

    public void release() {
        if (dataSource != null) {
            dataSource.reset();
            dataSource = null;
        }
    }

    /**
     * Blocks the calling thread for up to 500 ms and returns the delivered list, or an empty list
     * on error; if neither callback runs in time it returns null, since the reference starts
     * empty.
     */
    public List<BinderEntity> getChannels() {
        ensureDataSource();
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<List<BinderEntity>> result = new AtomicReference<>();
        dataSource.retrieveChannels2(new ResultCallback2<List<BinderEntity>>() {
            @Override
            public void onResult(List<BinderEntity> data) {
                result.set(data);
                latch.countDown();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                result.set(new ArrayList<>());
                latch.countDown();
            }
        });
        try {
            // Waits at most 500 ms for the asynchronous result
            final boolean await = latch.await(500, TimeUnit.MILLISECONDS);
            Log.d("MEPACDChannelRepo", "await={}", await);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
        Log.i("MEPACDChannelRepo", "getList: {}", result.get());
        return result.get();
    }

    public void setOnChangedListener(final ChannelChangeListener<BinderEntity> listener) {
        Log.i("MEPACDChannelRepo", "setOnChangedListener: {}", listener);
        ensureDataSource();
        // A non-null listener is bound with the profile avatar URL and then subscribed; null
        // instead resets the interactor but keeps the reference, unlike release().
        if (listener != null) {
            dataSource.bind(MyProfileInteractorImpl.getInstance().getAvatarUrl(),
                    new ChannelListInteractor.ChannelListListener() {
                        @Override
                        public void onChannelsDeleted(List<BinderEntity> deletedItems) {
                            if (listener != null) {
                                listener.onChannelsDeleted(deletedItems);
                            }
                        }

                        @Override
                        public void onChannelsAdded(List<BinderEntity> addedItems) {
                            if (listener != null) {
                                listener.onChannelsAdded(addedItems);
                            }
                        }

                        @Override
                        public void onChannelsUpdated(List<BinderEntity> updatedList) {
                            if (listener != null) {
                                listener.onChannelsUpdated(updatedList);
                            }
                        }
                    });
            dataSource.subscribe4(null);
        } else {
            dataSource.reset();
        }
    }
}
