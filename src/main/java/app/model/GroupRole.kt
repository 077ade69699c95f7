/*
 * Exposes a group role's sequence, name and description as read-only values, each looked up by key
 * from the inherited entity storage.
 */
package app.model

class GroupRole : EntityBase() {

    val sequence: Int
        get() {
            return super.getInt("sequence")
        }

    val name: String
        get() {
            return super.getString("name")
        }

    val description: String
        get() {
            return super.getString("description")
        }

}
