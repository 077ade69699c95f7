package com.belrazo.binder.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import api.Remote;
import api.json.JsonRequest;
import app.binder.LoginInteractorImpl;
import app.binder.ResultCallback2;
import app.binder.UserBindersInteractorImpl;
import app.model.Board;
import app.model.File2;
import app.model.Folder;
import app.model.UserBinder;
import app.update.TracerManager;
import com.belrazo.isdk.BinderSdkConfig;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * D01, browsing a workspace's folders: the Files tab's FolderManager lists the open folder and
 * reports new folders of that folder only (a folder made elsewhere is not shown). D09, deleting a
 * folder: it leaves the open folder's list.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderManagerTest {

    private final List<String> shown = new ArrayList<>();
    private final List<String> removed = new ArrayList<>();

    @After
    public void signOut() {
        JsonRequest logout = new JsonRequest("LOGOUT");
        logout.setRequestId(UUID.randomUUID().toString());
        TracerManager.getTracer().sendRequest(logout, null);
        idle();
    }

    @Test
    public void showsTheFoldersOfTheOpenFolderOnly() throws IOException {
        signIn();
        Board board = createWorkspace();
        FolderManager manager = new FolderManager(board, null, new Shown(), false, false);
        manager.openFolder(null);
        idle();

        Folder reports = create(manager, "Reports", null);
        assertEquals(List.of(reports.getId()), shown);
        assertTrue(manager.getFolderMap().containsKey(reports.getId()));

        manager.openFolder(reports);
        idle();
        shown.clear();
        Folder q1 = create(manager, "Q1", reports);
        create(manager, "Elsewhere", null);
        assertEquals(List.of(q1.getId()), shown);
        assertEquals(1, manager.getFolderMap().size());
        manager.cleanup();
    }

    @Test
    public void dropsADeletedFolderFromTheList() throws IOException {
        signIn();
        FolderManager manager = new FolderManager(createWorkspace(), null, new Shown(), false, false);
        manager.openFolder(null);
        idle();
        Folder drafts = create(manager, "Drafts", null);

        List<Void> done = new ArrayList<>();
        manager.getFolderLoader().lockFolder(drafts, true, collect(done));
        idle();
        assertEquals(1, done.size());
        assertEquals(List.of(drafts.getId()), removed);
        assertTrue(manager.getFolderMap().isEmpty());
        manager.cleanup();
    }

    private Folder create(FolderManager manager, String name, Folder parent) {
        List<Folder> made = new ArrayList<>();
        manager.getFolderLoader().createFolder(name, parent, collect(made));
        idle();
        assertEquals(1, made.size());
        return made.get(0);
    }

    private class Shown implements FolderListener {
        @Override
        public void onFoldersRemoved(List<? extends Folder> folders) {
            // FolderManager's name for "folders created"
            for (Folder f : folders) {
                shown.add(f.getId());
            }
        }

        @Override
        public void onFoldersLoaded(List<? extends Folder> folders) {
            // FolderManager's name for "folders deleted"
            for (Folder f : folders) {
                removed.add(f.getId());
            }
        }

        @Override
        public void onFoldersRefreshed(List<? extends Folder> folders) {
        }

        @Override
        public void onFolderAdded(Folder folder) {
        }

        @Override
        public void onFolderDeleted(Folder folder) {
        }
    }

    private static Board createWorkspace() {
        List<UserBinder> created = new ArrayList<>();
        app.binder.TransactionManager binders = new UserBindersInteractorImpl();
        binders.createBinder("Files", collect(created));
        idle();
        return created.get(0).getBoardBinder();
    }

    private static <T> ResultCallback2<T> collect(List<T> into) {
        return new ResultCallback2<T>() {
            @Override
            public void onResult(T result) {
                into.add(result);
            }

            @Override
            public void onError(int errorCode, String message) {
                throw new AssertionError("error " + errorCode + " " + message);
            }
        };
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void signIn() throws IOException {
        Properties account = new Properties();
        try (Reader in = new FileReader("stubs/host/standin/account.properties")) {
            account.load(in);
        }
        Remote.ApiClient sdk = TracerManager.getTracer();
        BinderSdkConfig config = new BinderSdkConfig();
        config.cachePath = RuntimeEnvironment.getApplication().getCacheDir().getPath();
        sdk.init(RuntimeEnvironment.getApplication(), config);
        new LoginInteractorImpl().updateMeetingSettings(account.getProperty("email"), null, account.getProperty("password"),
                null, null, false, null, null, null);
        idle();
        assertEquals(Remote.ApiClient.UserState.ONLINE, sdk.getUserState());
    }
}
