/*
 * Callback contract for receiving a loaded file list and then later additions or removals.
 */
package com.belrazo.binder.ui.common

import app.model.File2

interface FileListener {
    fun onFilesLoaded(files: List<File2?>)
    fun onFilesAdded(files: List<File2?>)
    fun onFilesRemoved(files: List<File2?>)
}
