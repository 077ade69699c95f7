package app.update

// dueInTimeframe codes: 0 none, 10 hours, 100 days, 200 weeks
class DueConfig(var dueDate: Long = 0, var dueInTimeframe: Int = 0) :
        Comparable<DueConfig> {

    fun isWeeks(): Boolean {
        return dueInTimeframe == 200
    }

    fun isNone(): Boolean {
        return dueInTimeframe == 0
    }

    fun isDays(): Boolean {
        return dueInTimeframe == 100
    }

    fun isHours(): Boolean {
        return dueInTimeframe == 10
    }

    // A due date of -1 sorts after every other date.
    override fun compareTo(other: DueConfig): Int {
        // When both dates are -1 they compare as equal.
        return if (dueDate == -1L && other.dueDate == -1L) {
            0
        } else if (dueDate == -1L) {
            1
        } else if (other.dueDate == -1L) {
            -1
        } else {
            java.lang.Long.compare(dueDate, other.dueDate)
        }
    }

    /**
     * Only the four known timeframe codes are compared; two different unknown codes count as equal
     * here.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DueConfig) return false

        if (dueDate != other.dueDate) return false
        if (isHours() != other.isHours()) return false
        if (isNone() != other.isNone()) return false
        if (isWeeks() != other.isWeeks()) return false
        if (isDays() != other.isDays()) return false

        return true
    }

    /**
     * hashCode uses the timeframe code only when it is a known one, matching equals.
     */
    override fun hashCode(): Int {
        var result = dueDate.hashCode()
        result = 31 * result + if (isHours() || isNone() || isWeeks() || isDays()) dueInTimeframe else -1
        return result
    }

    override fun toString(): String {
        return "DueConfig(dueDate=$dueDate, dueInTimeframe=$dueInTimeframe)"
    }


}
