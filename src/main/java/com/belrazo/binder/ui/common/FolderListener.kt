/*
 * Callback contract for folder changes: the initial load, a refresh, a single add or delete, and
 * batch removal.
 */
package com.belrazo.binder.ui.common

import app.model.Folder

interface FolderListener {
    fun onFoldersLoaded(folders: List<Folder>)
    fun onFoldersRefreshed(folders: List<Folder>)
    fun onFolderAdded(folder: Folder)
    fun onFolderDeleted(folder: Folder)
    fun onFoldersRemoved(folders: List<Folder>)
}
