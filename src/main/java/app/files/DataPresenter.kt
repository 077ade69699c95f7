/*
 * Sets up the presenter from a user binder. Only when the binder is non-null does it store the
 * binder, build a Board with the binder's board id, and run the parent initialization.
 */
package app.files

import app.addfile.AddFilePresenter
import app.addfile.ErrorHandler
import app.model.Board
import app.model.UserBinder

class DataPresenter : AddFilePresenter<ErrorHandler>() {
    override fun initialize(userBinder: UserBinder?) {
        if(userBinder !== null){
            this.userBinder = userBinder
            binder = Board().apply {
                setId(userBinder.boardId)
            }

            super.initialize(userBinder)
        }
    }
}
