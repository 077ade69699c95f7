/*
 * Holds a person's names, a portal's name and domain, and an optional password.
 */
package app.binder

data class PortalData(
    val firstName: String,
    val lastName: String,
    val fullName: String,
    val portalName: String,
    val portalDomain: String,
    val pwd: String?
)
