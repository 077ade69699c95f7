package com.belrazo.binder.ui.pager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import api.Remote;
import api.json.JsonRequest;
import app.binder.FileImportInteractorImpl;
import app.binder.LoginInteractorImpl;
import app.binder.ResultCallback2;
import app.binder.TransactionManager;
import app.binder.UserBindersInteractorImpl;
import app.model.BinderPage;
import app.model.Board;
import app.model.EntityBase;
import app.model.File2;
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
 * D07, viewing a file: the page viewer's presenter lists the pages of the workspace's files and
 * focuses the page of the file that was opened.
 */
@RunWith(RobolectricTestRunner.class)
public class CorePagerPresenterImplTest {

    private final List<EntityBase> listed = new ArrayList<>();
    private final List<EntityBase> focused = new ArrayList<>();

    @After
    public void signOut() {
        JsonRequest logout = new JsonRequest("LOGOUT");
        logout.setRequestId(UUID.randomUUID().toString());
        TracerManager.getTracer().sendRequest(logout, null);
        idle();
    }

    @Test
    public void listsThePagesAndFocusesTheOpenedFile() throws IOException {
        signIn();
        Board board = createWorkspace();
        FileImportInteractorImpl files = new FileImportInteractorImpl();
        files.cancelTransfer(board);
        List<File2> made = new ArrayList<>();
        files.fetchMessagesPage(null, 0, 0, "Sketch 1", true, null, collect(made));
        files.fetchMessagesPage(null, 0, 0, "Sketch 2", true, null, collect(made));
        idle();
        assertEquals(2, made.size());

        PagerArguments args = new PagerArguments();
        args.setBinder(board);
        args.setItem(made.get(1));
        CorePagerPresenterImpl presenter = new CorePagerPresenterImpl();
        presenter.initialize(args);
        presenter.attachView(new Screen());
        idle();

        assertEquals(2, listed.size());
        assertEquals(1, focused.size());
        assertTrue(focused.get(0) instanceof BinderPage);
        assertEquals(made.get(1).getId(), ((BinderPage) focused.get(0)).getFile().getId());
        presenter.detachView();
        presenter.cleanup();
    }

    private class Screen implements PagerView {
        @Override
        public void setListItems(List<EntityBase> listItems) {
            listed.addAll(listItems);
        }

        @Override
        public void focusItem(EntityBase item) {
            focused.add(item);
        }

        @Override
        public void clear() {
        }

        @Override
        public void showLoading() {
        }

        @Override
        public void hideLoading() {
        }

        @Override
        public <T> void showItems(List<T> items) {
        }

        @Override
        public <T> void addItems(List<T> items) {
        }

        @Override
        public <T> void replaceItems(List<T> items) {
        }
    }

    private static Board createWorkspace() {
        List<UserBinder> created = new ArrayList<>();
        TransactionManager binders = new UserBindersInteractorImpl();
        binders.createBinder("Pages", collect(created));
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
