/*
 * Suspend API for creating a portal and listing templates. The three credential parameters of
 * createPortal default to null, and filterGallery defaults to false.
 */
package app.binder

import app.model.UserBinder

interface PortalManager {
    suspend fun createPortal(data: PortalData,
                             emailVerification: EmailVerificationCode? = null,
                             appleJwt: String? = null,
                             googleJwt: String? = null): RegisterResponse
    suspend fun queryTemplateList(templateOrgId: String, filterGallery: Boolean = false): List<UserBinder>
}
