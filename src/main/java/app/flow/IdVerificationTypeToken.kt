package app.flow

import app.signing.model.IdVerification

/**
 * Type token carrying the IdVerification generic type at runtime.
 */
class IdVerificationTypeToken : E5.a_2<IdVerification>()
