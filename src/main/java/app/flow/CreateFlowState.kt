/*
 * Stages of flow conversation creation, published through launchStatusLiveData.
 */
package app.flow

enum class CreateFlowState {
    COMMITTING,
    COMMITTED,
    SWITCHING_TEMPLATE,
    FAILED
}
