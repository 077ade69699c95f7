/*
 * Callback that receives a navigation request with a back-stack flag and an email-code flag.
 */
package navigation

interface NavigationCallback {

    fun onNavigate(addToBackStack: Boolean, isCodeFromEmail: Boolean)
}
