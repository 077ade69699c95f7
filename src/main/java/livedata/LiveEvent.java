/*
 * Wraps each observer in a Once that forwards a value only when setValue has marked it pending. A
 * value then reaches each current observer once and is not replayed when the observer becomes
 * active again. The wrappers set maps callers' observers to their wrappers for removal.
 */
package livedata;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * LiveData for one-off results (a request's outcome, a navigation): each value set is delivered
 * once to each observer, not again when the observer comes back (rotation, returning to the
 * screen).
 */
public class LiveEvent<T> extends MutableLiveData<T> {

    /**
     * Copy-on-write lets setValue iterate while observers are removed. Wrappers compare by
     * identity, so observing one observer twice adds two wrappers.
     */
    private final CopyOnWriteArraySet<Once<? super T>> wrappers = new CopyOnWriteArraySet<>();

    @MainThread
    @Override
    public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<? super T> observer) {
        Once<? super T> once = new Once<>(observer);
        wrappers.add(once);
        // A new wrapper starts not pending, so an observer added after a value was set does not
        // get that value.
        super.observe(owner, once);
    }

    @MainThread
    @Override
    public void observeForever(@NonNull Observer<? super T> observer) {
        Once<? super T> once = new Once<>(observer);
        wrappers.add(once);
        super.observeForever(once);
    }

    @MainThread
    @Override
    public void removeObserver(@NonNull Observer<? super T> observer) {
        // Accepts either a wrapper or the caller's own observer; for the latter, the first wrapper
        // holding it is removed.
        if (observer instanceof Once && wrappers.remove(observer)) {
            super.removeObserver(observer);
            return;
        }
        Iterator<Once<? super T>> it = wrappers.iterator();
        while (it.hasNext()) {
            Once<? super T> once = it.next();
            if (once.observer == observer) {
                wrappers.remove(once);
                super.removeObserver(once);
                return;
            }
        }
    }

    @MainThread
    @Override
    public void setValue(T value) {
        for (Once<? super T> once : wrappers) {
            // Only wrappers present now are marked, and they are marked before delivery starts.
            once.pending = true;
        }
        super.setValue(value);
    }

    private static final class Once<T> implements Observer<T> {
        final Observer<T> observer;
        boolean pending;

        Once(Observer<T> observer) {
            this.observer = observer;
        }

        @Override
        public void onChanged(T value) {
            if (pending) {
                pending = false;
                observer.onChanged(value);
            }
        }
    }
}
