/*
 * Tests CorePagerPresenterImpl with no real UI. The test signs in, creates a workspace with two
 * whiteboard files through FileImportInteractorImpl, and then initializes the presenter with the
 * board and the second file. The Screen view records every list and focus call into two fields.
 * The idle() calls let pending work finish before anything is counted. The presenter is expected
 * to list two entries and to focus the page of the opened file. A sign-out runs after each test.
 */
package com.belrazo.binder.ui.pager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static app.chat.TestAccount.collect;
import static app.chat.TestAccount.idle;
import static app.chat.TestAccount.newWorkspace;
import static app.chat.TestAccount.signIn;

import app.binder.FileImportInteractorImpl;
import app.chat.TestAccount;
import app.model.BinderPage;
import app.model.Board;
import app.model.EntityBase;
import app.model.File2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Viewing a file: the page viewer's presenter lists the pages of the workspace's files and
 * focuses the page of the file that was opened.
 */
@RunWith(RobolectricTestRunner.class)
public class CorePagerPresenterImplTest {

    /**
     * Filled by Screen; JUnit creates a new instance for each test method, so both lists start
     * empty.
     */
    private final List<EntityBase> listed = new ArrayList<>();
    private final List<EntityBase> focused = new ArrayList<>();

    @After
    public void signOut() {
        // Signs out so the account is not left signed in for the next test.
        TestAccount.signOut();
    }

    @Test
    public void listsThePagesAndFocusesTheOpenedFile() throws IOException {
        signIn();
        Board board = newWorkspace("Pages").getBoardBinder();
        FileImportInteractorImpl files = new FileImportInteractorImpl();
        files.setBoard(board);
        List<File2> made = new ArrayList<>();
        // collect(made) is the callback; the size check below relies on it adding each created
        // file to made.
        files.createWhiteboardFile(null, 0, 0, "Sketch 1", true, null, collect(made));
        files.createWhiteboardFile(null, 0, 0, "Sketch 2", true, null, collect(made));
        // Runs pending work so that both creation callbacks have arrived before the count.
        idle();
        assertEquals(2, made.size());

        PagerArguments args = new PagerArguments();
        args.setBinder(board);
        // The second file, so the focus must land on its page and not on the first file's page.
        args.setItem(made.get(1));
        CorePagerPresenterImpl presenter = new CorePagerPresenterImpl();
        // The arguments are given before the view is attached; the list and focus calls then
        // arrive through Screen.
        presenter.initialize(args);
        presenter.attachView(new Screen());
        idle();

        // Two entries for the two whiteboards.
        assertEquals(2, listed.size());
        assertEquals(1, focused.size());
        assertTrue(focused.get(0) instanceof BinderPage);
        // The focused entry is a page whose file id matches the opened file.
        assertEquals(made.get(1).getId(), ((BinderPage) focused.get(0)).getFile().getId());
        presenter.detachView();
        presenter.cleanup();
    }

    /**
     * Records only setListItems and focusItem; the other callbacks are left empty because nothing
     * here checks them.
     */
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
}
