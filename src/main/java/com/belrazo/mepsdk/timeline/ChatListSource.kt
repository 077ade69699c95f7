package com.belrazo.mepsdk.timeline

import androidx.collection.ArraySet
import app.binder.ResultCallback2
import app.collab.RepositoryListener
import app.meet.client.FeatureConfig
import app.model.UserBinder
import java.util.TreeSet

/**
 * An observable source of [ChatWrapper] entries backed by the binder repository.
 *
 * A subclass attaches/detaches the binder list listener and this class turns repository change
 * events into [ChatWrapper] [RepositoryListener] notifications.
 */
abstract class ChatListSource(comparator: Comparator<ChatWrapper>) {

    /** The live set of chats, kept in the order defined by the comparator. */
    private val chatSet = TreeSet(comparator)

    /**
     * ArraySet ignores a listener that is already registered, so each listener is notified at most
     * once per event.
     */
    private val listeners = ArraySet<RepositoryListener<ChatWrapper>>()

    private val hasListeners: Boolean
        get() = !listeners.isEmpty()

    /** Starts observing the binder repository; invoked when the first listener is attached. */
    protected abstract fun attachBinderListener(listener: RepositoryListener<UserBinder>)

    /** Stops observing the binder repository; invoked when the last listener is detached. */
    protected abstract fun detachBinderListener(listener: RepositoryListener<UserBinder>)

    /** Whether the repository has more pages of binders to load. */
    abstract fun hasMore(): Boolean

    /** Loads the next page of binders; new chats arrive through the listeners. */
    abstract fun loadMore(callback: ResultCallback2<Void>?)

    // Receives binder list changes and forwards them to the chat listeners as ChatWrappers.
    private val binderListener = object : RepositoryListener<UserBinder> {
        override fun onItemsUpdated(userBinders: MutableCollection<out UserBinder>) {
            // Only binders that pass isVisible are re-added and reported; a hidden binder loses
            // its old entry and is reported as deleted.
            val wrappers = ArrayList<ChatWrapper>(userBinders.size)
            val hidden = ArrayList<ChatWrapper>()
            for (binder in userBinders) {
                // drop the stale entry before re-adding the binder
                val stale = takeChatFor(binder)
                if (isVisible(binder)) {
                    val wrapper = ChatWrapper.create(binder, true)
                    chatSet.add(wrapper)
                    wrappers.add(wrapper)
                } else if (stale != null) {
                    hidden.add(stale)
                }
            }
            if (hidden.isNotEmpty()) {
                for (listener in ArrayList(listeners)) {
                    listener.onItemsDeleted(hidden)
                }
            }
            // Unlike the other events, an update with no visible binders sends no update.
            if (wrappers.isNotEmpty()) {
                // Listeners are iterated over a copy, so a listener may add or remove listeners
                // while being notified without breaking the loop.
                for (listener in ArrayList(listeners)) {
                    listener.onItemsUpdated(wrappers)
                }
            }
        }

        override fun onItemsLoaded(userBinders: MutableCollection<out UserBinder>) {
            val wrappers = ArrayList<ChatWrapper>(userBinders.size)
            for ((index, binder) in userBinders.withIndex()) {
                if (isVisible(binder)) {
                    // Only the first ITEMS_VISIBLE binders of a load, 128 of them, get true here;
                    // a binder at index 200 is wrapped with false.
                    val wrapper = ChatWrapper.create(binder, index < ITEMS_VISIBLE)
                    chatSet.add(wrapper)
                    wrappers.add(wrapper)
                }
            }
            for (listener in ArrayList(listeners)) {
                listener.onItemsLoaded(wrappers)
            }
        }

        override fun onItemsCreated(userBinders: MutableCollection<out UserBinder>) {
            val wrappers = ArrayList<ChatWrapper>(userBinders.size)
            for (binder in userBinders) {
                if (isVisible(binder)) {
                    val wrapper = ChatWrapper.create(binder, true)
                    chatSet.add(wrapper)
                    wrappers.add(wrapper)
                }
            }
            for (listener in ArrayList(listeners)) {
                listener.onItemsCreated(wrappers)
            }
        }

        override fun onItemsDeleted(userBinders: MutableCollection<out UserBinder>) {
            val wrappers = ArrayList<ChatWrapper>(userBinders.size)
            for (binder in userBinders) {
                // binders that are not in the set are still reported with a fresh wrapper
                val wrapper = takeChatFor(binder) ?: ChatWrapper.create(binder, false)
                wrappers.add(wrapper)
            }
            for (listener in ArrayList(listeners)) {
                listener.onItemsDeleted(wrappers)
            }
        }
    }

    /**
     * Linear scan by binder match, because the comparator never reports equality and so contains
     * or remove cannot find an entry; returns the removed wrapper, or null if none matches.
     */
    private fun takeChatFor(binder: UserBinder): ChatWrapper? {
        val iterator = chatSet.iterator()
        while (iterator.hasNext()) {
            val chat = iterator.next()
            if (chat.matchesBinder(binder)) {
                iterator.remove()
                return chat
            }
        }
        return null
    }

    /**
     * Detaches from the repository before dropping listeners and chats, so no binder event can
     * refill the set afterwards.
     */
    protected fun clearAll() {
        detachBinderListener(binderListener)
        listeners.clear()
        chatSet.clear()
    }

    /**
     * Returns a copy in comparator order; changes to the returned list do not touch the set.
     */
    val chats: ArrayList<ChatWrapper>
        get() = ArrayList(chatSet)

    fun addListener(listener: RepositoryListener<ChatWrapper>) {
        val hadListeners = hasListeners
        // A listener that is added twice is neither re-attached nor sent the current chats again.
        if (listeners.add(listener)) {
            // Later listeners get the current chats as a load straight away; the first one instead
            // waits for the repository's own load after attaching.
            if (hadListeners) {
                listener.onItemsLoaded(chats)
            } else {
                attachBinderListener(binderListener)
            }
        }
    }

    fun removeListener(listener: RepositoryListener<ChatWrapper>) {
        listeners.remove(listener)
        // Removing the last listener also clears the cached chats, so the next first listener
        // starts from an empty set.
        if (!hasListeners) {
            clearAll()
        }
    }

    companion object {
        private const val ITEMS_VISIBLE = 128

        @JvmField
        val defaultOrder = Comparator<ChatWrapper> { o1, o2 ->
            var res = o2.lastActiveTime().compareTo(o1.lastActiveTime())
            if (res == 0) {
                res = o2.binder.rsvpStatus
                    .compareTo(o1.binder.rsvpStatus)
            }
            if (res == 0) {
                res = o2.binder.updatedTime.compareTo(o1.binder.updatedTime)
            }
            // never report equality, so the TreeSet keeps chats with equal keys
            if (res == 0) -1 else res
        }

        @JvmField
        val pinnedOrder = Comparator<ChatWrapper> { o1, o2 ->
            if (o1.isPinned && !o2.isPinned) {
                -1
            } else if (!o1.isPinned && o2.isPinned) {
                1
            } else {
                var res = o2.lastActiveTime().compareTo(o1.lastActiveTime())
                if (res == 0) {
                    res = o2.binder.rsvpStatus
                        .compareTo(o1.binder.rsvpStatus)
                }
                if (res == 0) {
                    res = o2.binder.updatedTime.compareTo(o1.binder.updatedTime)
                }
                // never report equality, so the TreeSet keeps chats with equal keys
                if (res == 0) -1 else res
            }
        }

        private fun isVisible(binder: UserBinder): Boolean {
            // When the feature flag is off every binder is visible; when it is on only active
            // binders are.
            return !FeatureConfig.isInactiveRelationChatHiddenFlagValue() || !binder.isInactive
        }
    }
}
