package com.belrazo.mepsdk.dashboard.cif

/**
 * Workspace creation states; Success's id may be an empty string when none was returned.
 */
sealed class WorkspaceState {
    object Loading : WorkspaceState()
    object Idle : WorkspaceState()
    data class Error(val errorCode: Int, val message: String?) : WorkspaceState()
    data class Success(val workspaceId: String) : WorkspaceState()
}
