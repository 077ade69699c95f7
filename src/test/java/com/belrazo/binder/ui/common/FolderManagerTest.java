/*
 * Tests for FolderManager against a signed-in test account, each on a fresh "Files" workspace. A
 * manager is built with the Shown listener and opened on a folder, and folders are created or
 * removed through its folder loader. The assertions then read what the listener collected and the
 * manager's folder map. Every loader call is followed by idle() so its callbacks have run before
 * anything is asserted.
 */
package com.belrazo.binder.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static app.chat.TestAccount.collect;
import static app.chat.TestAccount.idle;
import static app.chat.TestAccount.newWorkspace;
import static app.chat.TestAccount.signIn;

import app.chat.TestAccount;
import app.model.Board;
import app.model.Folder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Browsing a workspace's folders: the Files tab's FolderManager lists the open folder and
 * reports new folders of that folder only (a folder made elsewhere is not shown). Deleting a
 * folder: it leaves the open folder's list.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderManagerTest {

    /**
     * A new list exists for each test because JUnit makes a fresh instance per test method. Shown
     * writes into these lists, since it is an inner class.
     */
    private final List<String> shown = new ArrayList<>();
    private final List<String> removed = new ArrayList<>();

    /**
     * Signing out after every test lets the next test's signIn() start with no session left over.
     */
    @After
    public void signOut() {
        TestAccount.signOut();
    }

    @Test
    public void showsTheFoldersOfTheOpenFolderOnly() throws IOException {
        signIn();
        Board board = newWorkspace("Files").getBoardBinder();
        FolderManager manager = new FolderManager(board, null, new Shown(), false, false);
        // Null opens the top level; create(..., null) also uses null as the parent for a top-level
        // folder.
        manager.openFolder(null);
        idle();

        Folder reports = create(manager, "Reports", null);
        assertEquals(List.of(reports.getId()), shown);
        assertTrue(manager.getFolderMap().containsKey(reports.getId()));

        manager.openFolder(reports);
        idle();
        // The list is cleared after the switch to Reports, so only folders reported under the
        // newly opened folder count.
        shown.clear();
        Folder q1 = create(manager, "Q1", reports);
        // "Elsewhere" goes to the top level while Reports is open, so the listener must not report
        // it.
        create(manager, "Elsewhere", null);
        assertEquals(List.of(q1.getId()), shown);
        // The map holds only Q1, so opening Reports replaced the top-level entries instead of
        // adding to them.
        assertEquals(1, manager.getFolderMap().size());
        manager.cleanup();
    }

    @Test
    public void dropsADeletedFolderFromTheList() throws IOException {
        signIn();
        FolderManager manager = new FolderManager(newWorkspace("Files").getBoardBinder(), null, new Shown(), false, false);
        manager.openFolder(null);
        idle();
        Folder drafts = create(manager, "Drafts", null);

        List<Void> done = new ArrayList<>();
        // lockFolder with true is the loader call this test expects to drop Drafts. Its callback
        // must fire exactly once, the listener must report Drafts, and the map must end up empty.
        manager.getFolderLoader().lockFolder(drafts, true, collect(done));
        idle();
        assertEquals(1, done.size());
        assertEquals(List.of(drafts.getId()), removed);
        assertTrue(manager.getFolderMap().isEmpty());
        manager.cleanup();
    }

    /**
     * The helper asserts exactly one callback result after idle(), so a missing or duplicate
     * callback fails the calling test here.
     */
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

        /**
         * The next three callbacks are left empty because these tests assert nothing about them.
         */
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
}
