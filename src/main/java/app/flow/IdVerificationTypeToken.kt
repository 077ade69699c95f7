/*
 * Gson type token that captures the IdVerification type for deserialization.
 */
package app.flow

import app.signing.model.IdVerification

class IdVerificationTypeToken : com.google.gson.reflect.TypeToken<IdVerification>()
