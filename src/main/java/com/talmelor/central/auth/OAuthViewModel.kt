/*
 * Holds the parameters of one sign-in request, which OAuthActivity fills from its intent, and
 * combines them with the session's site domain to build the authorization URLs.
 */
package com.talmelor.central.auth

import android.text.TextUtils
import androidx.lifecycle.ViewModel
import app.meet.client.MEPClientInternal as ClientInternal
import app.session.SessionHolder

class OAuthViewModel : ViewModel() {

    companion object OAuthViewModelCompanion {
        const val SERVICE_ZOOM: String = "zoom"
        const val SERVICE_DOCUSIGN: String = "docusign"
        const val SERVICE_INTEGRATION_APPS: String = "integration_apps"
        const val SERVICE_GOOGLE_CALENDAR = "google_calendar"
        const val SERVICE_OUTLOOK_CALENDAR = "outlook_calendar"
        const val SERVICE_MS_TEAMS = "ms_teams"
        const val SERVICE_BOX = "box"


        /**
         * These four keys name fields of the data object that OAuthActivity.postMessage reads into
         * AuthResult.
         */
        const val EXTRA_AUTH_ID = "auth_id"
        const val EXTRA_ACCESS_TOKEN = "access_token"

        const val EXTRA_REFRESH_TOKEN = "refresh_token"
        const val EXTRA_LOGIN_ACCOUNT = "login_account"

        const val EXTRA_SERVICE = "service"

        /**
         * Mutable and read on every call of buildAuthUrl, buildTargetUrl and
         * OAuthActivity.isAuthPage, so a new value applies to later calls.
         */
        var AUTHORIZE_URL = "https://auth.service.example/oauth2/authorize"
    }

    var service: String? = ""

    var accessToken: String? = ""

    var authId: String? = ""

    var appId: String? = ""

    var callbackAction: String? = ""

    /**
     * integration_apps gets a path on the site itself keyed by appId. Every other service appends
     * its name to AUTHORIZE_URL, followed by site_url, access_token and, when authId is non-empty,
     * auth_id. For example, service zoom, domain site.test, token t and an empty authId give
     * AUTHORIZE_URL/zoom?site_url=site.test&access_token=t.
     */
    fun buildAuthUrl(): String =
        if (service == SERVICE_INTEGRATION_APPS)
            "https://" + SessionHolder.getInstance().domain +
                    "/integration/framework/v1/oauth2/authorize/apps/" + appId +
                    "?access_token=" + accessToken
        else
            AUTHORIZE_URL + '/' + service +
                    "?site_url=" + SessionHolder.getInstance().domain +
                    "&access_token=" + accessToken +
                    (if (!TextUtils.isEmpty(authId)) "&auth_id=$authId" else "")

    fun buildTargetUrl(): String {
        val siteUrl = SessionHolder.getInstance().domain
        val target = ClientInternal
            .getCustomUrlScheme() + "://" + siteUrl + "/?action=" + callbackAction

        return AUTHORIZE_URL + "/" + service +
                "?site_url=" + siteUrl +
                "&access_token=" + accessToken +
                "&target=" + target
    }
}
