package com.belrazo.binder.ui.pager;

import app.model.Board;
import app.model.EntityBase;
import app.model.Folder;
import app.model.SignatureFile;
import app.model.Task2;
import app.model.Transaction;

public class PagerArguments {

    private Board binder;
    private Folder folder;
    private EntityBase item;
    private SignatureFile folderPages;
    private int pageCount;
    /**
     * Defaults to -1 until setStartIndex is called, while pageCount defaults to 0.
     */
    private int startIndex = -1;
    private boolean owner;
    private Task2 todo;
    private Transaction taskSource;
    private boolean readOnly;

    public Board getBinder() {
        return binder;
    }

    public Folder getFolder() {
        return folder;
    }

    public EntityBase getItem() {
        return item;
    }

    public SignatureFile getFolderPages() {
        return folderPages;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public Task2 getTodo() { return this.todo; }

    public Transaction getTaskSource() { return this.taskSource; }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isOwner() {
        return this.owner;
    }

    public void setBinder(Board binder) {
        this.binder = binder;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setFolder(Folder folder) {
        this.folder = folder;
    }

    public void setItem(EntityBase focusItem) {
        this.item = focusItem;
    }

    public void setFolderPages(SignatureFile folderPages) {
        this.folderPages = folderPages;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    /**
     * The parameter is stored as owner and read back through isOwner().
     */
    public void setOwner(boolean isOther) {
        this.owner = isOther;
    }

    public void setTodo(Task2 todo) {
        this.todo = todo;
    }

    public void setTaskSource(Transaction source) {
        this.taskSource = source;
    }
}
