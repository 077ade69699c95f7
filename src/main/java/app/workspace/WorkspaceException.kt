package app.workspace

/**
 * A failed server step of creating a workspace (create, load): the server's error code and message.
 */
class WorkspaceException(val code: Int, override val message: String?) : Exception(message)
