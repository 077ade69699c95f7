package com.belrazo.binder.ui.action

import app.model.BoardUserGroup

/** A mock user whose display name is the given mock name. */
data class MockUser(
    private val mockName: String = ""
) : BoardUserGroup() {
    override fun getDisplayName(): String = mockName
}
