/*
 * Holds an integer value and a pending count; assigning value resets pending to zero.
 */
package app.chat.list

class ProgressState() {

    var value = 0
        set(value) {
            field = value
            pending = 0
        }
    private var pending = 0

    /**
     * 置为 `不确定` 状态
     */
    fun setPending(value: Int) {
        pending = value
    }



    companion object {
    }
}
