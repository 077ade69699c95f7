package app.binder.holder

import app.model.Transaction
import app.model2.ApiRequest

/**
 * Notified when a step action launches a web app.
 */
interface WebAppLaunchListener {
    /**
     * Carries the step status and the request data used to launch the web app.
     */
    fun onWebAppLaunch(
        step: Transaction.Step,
        action: Transaction.StepAction,
        stepStatus: Int,
        launchWebAppData: ApiRequest,
    )
}
