/*
 * Serves as a process-wide lookup point for contacts, channels and meets. The private constructor
 * wires one remote contacts interactor, one local team interactor and one meet interactor, and
 * registers the repository as the contacts listener. The two find methods ask the remote source
 * first and fall back to the local source only when that returns null. The other methods hand the
 * caller's callback straight to a single source.
 */
package app.api;

import app.model.BizGroupMember;
import app.model.SimpleEntity;
import app.model.User;

import java.util.List;

import app.binder.BinderApi;
import app.binder.BizGroupInteractorImpl;
import app.binder.ChannelInteractor;
import app.binder.ContactsInteractor;
import app.binder.ContactsInteractorImpl;
import app.binder.ResultCallback2;
import app.binder.UserTeamsInteractorImpl;
import app.update.TracerManager;

public class MeetRepository implements ContactsInteractor.ContactsListener {
    private ContactsInteractor remoteSource;
    private ChannelInteractor localSource;
    private BinderApi meetSource;

    /**
     * Holder idiom: the singleton is built on the first call, when InstanceHolder is initialised,
     * and the JVM's class initialisation makes that happen once.
     */
    public static MeetRepository getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Forwards to remoteSource.addContact; the callback receives the result directly from that
     * interactor.
     */
    public void search(String type, ResultCallback2<SimpleEntity> callback) {
        if (remoteSource != null) {
            remoteSource.addContact(type, callback);
        }
    }

    /**
     * The remote lookup by phone wins when it returns a user; otherwise the local findChannel
     * result is returned, which may itself be null.
     */
    public User findMeet(String id) {
        User user = null;
        if (remoteSource != null) {
            user = remoteSource.findContactByPhone(id);
        }

        if (user == null && localSource != null) {
            user = localSource.findChannel(id);
        }

        return user;
    }

    /**
     * Same order as findMeet, but the remote side looks up by user id and the local fallback uses
     * getChannel.
     */
    public User findBinder(String id) {
        User user = null;
        if (remoteSource != null) {
            user = remoteSource.findContactByUserId(id);
        }

        if (user == null && localSource != null) {
            user = localSource.getChannel(id);
        }

        return user;
    }

    public void loadMeets(String zone, ResultCallback2<List<BizGroupMember>> callback) {
        // searchItems gets a null first argument and the fixed arguments 0 and 100; the callback
        // gets the resulting list directly.
        if (meetSource != null) {
            meetSource.searchItems(null, zone, 0, 100, callback);
        }
    }

    private MeetRepository() {
        remoteSource = new ContactsInteractorImpl();
        // The repository passes itself as the listener, so contacts events arrive through its
        // ContactsInteractor.ContactsListener role.
        remoteSource.setup(TracerManager.getTracer(), this);
        localSource = new UserTeamsInteractorImpl();
        meetSource = new BizGroupInteractorImpl();
    }

    private static class InstanceHolder {
        private static final MeetRepository instance = new MeetRepository();
    }
}
