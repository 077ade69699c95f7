/*
 * Wraps a nullable UserBinder with a deletion flag defaulting to false.
 */
package app.transaction

import app.model.UserBinder

data class WrapMeetResult(val meet: UserBinder?, val isDelete: Boolean = false)
