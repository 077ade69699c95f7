/*
 * Holds a registration's user id, org id and access token, each null by default.
 */
package app.binder

data class RegisterResponse(
    val userId: String? = null,
    val orgId: String? = null,
    val accessToken: String? = null
)
