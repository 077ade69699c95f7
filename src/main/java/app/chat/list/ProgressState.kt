package app.chat.list

class ProgressState() {

    private var value = 0
    private var pending = 0

    fun getValue(): Int = value

    /**
     * 置为 `不确定` 状态
     */
    fun setPending(value: Int) {
        pending = value
    }

    fun setValue(value: Int) {
        this.value = value
        // Setting a settled value clears any pending one.
        pending = 0
    }


    companion object {
    }
}
