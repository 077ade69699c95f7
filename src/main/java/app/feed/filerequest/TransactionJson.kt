/*
 * Extension properties read named string fields from a transaction's integrationData JSON and
 * return an empty string when the field or the whole object is absent. One more property picks
 * which transaction a feed entry refers to.
 */
package app.feed.filerequest

val app.model.Transaction.displayId: String
    get() = integrationData?.optString("display_id", "") ?: ""

val app.model.Feed2.safeTransaction: app.model.Transaction?
    get() {
        // When a workflow step exists it takes precedence, and if its baseObject is not a
        // Transaction the result is null even if the feed's own transaction is set.
        val step = workflowStep
        return if (step != null) {
            step.baseObject as? app.model.Transaction
        } else {
            transaction
        }
    }

val app.model.Transaction.creatorUserName: String
    get() = integrationData?.optString("creator_user_name", "") ?: ""

val app.model.Transaction.creatorUserId: String
    get() = integrationData?.optString("creator_user_id", "") ?: ""

val app.model.Transaction.appId: String
    get() = integrationData?.optString("app_id", "") ?: ""

val app.model.Transaction.appName: String
    get() = integrationData?.optString("app_name", "") ?: ""

val app.model.Transaction.authId: String
    get() = integrationData?.optString("auth_id", "") ?: ""
