/*
 * Contract for storing a view token and resolving a board with it.
 */
package app.binder

import app.model.Board

interface ViewTokenInteractor {
    fun setViewToken(viewToken: String)

    fun readBoard(domain: String?, callback: ResultCallback2<Board>?)
}
