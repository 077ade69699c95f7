/*
 * Base listener for entity batches; subclasses override the hooks they need.
 */
package app.image

import app.model.EntityBase

open class ActionListener {
    open fun onUpdate(actions: List<EntityBase>) {}

    open fun onRemove(actions: List<EntityBase>) {}

    open fun onAdd(actions: List<EntityBase>?) { throw NullPointerException() }
}
