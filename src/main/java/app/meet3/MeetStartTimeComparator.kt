/*
 * Orders meets by ascending sort time, taken from BinderUtil for each side.
 */
package app.meet3

import app.image.BinderUtil
import app.model.UserBinder
import java.util.Comparator

class MeetStartTimeComparator internal constructor() : Comparator<UserBinder> {
    override fun compare(lhs: UserBinder, rhs: UserBinder): Int {
        val t1 = BinderUtil.getSortTime(lhs)
        val t2 = BinderUtil.getSortTime(rhs)
        if (t1 == t2) {
            return 0
        }
        // Only the sign of the difference matters: t1=5 and t2=3 give 1, and t1=3 and t2=5 give
        // -1.
        return if (t1 - t2 > 0) {
            1
        } else {
            -1
        }
    }
}
