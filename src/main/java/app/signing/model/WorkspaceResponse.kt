package app.signing.model

import com.google.gson.annotations.SerializedName

/**
 * The answer to creating a workspace from a client-initiated flow template: the new workspace.
 */
class WorkspaceResponse(
    @SerializedName("data")
    val data: Data
) : ApiResponse() {

    class Data(
        @SerializedName("workspace")
        val workspace: Workspace
    )

    class Workspace(
        @SerializedName("id")
        val id: String
    )
}
