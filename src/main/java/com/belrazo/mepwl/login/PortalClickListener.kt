package com.belrazo.mepwl.login

import app.model.GroupObject

/**
 * Told which portal (org) of a portal list the user picked.
 */
interface PortalClickListener {
    fun onPortalClicked(group: GroupObject)
}
