/*
 * Maps a UserBinder's meeting state to a status code from 0 to 4. An ended meeting or RSVP 20
 * gives 0. A started meeting is ranked by the live session, whether the host joined, and the
 * non-attended case. An unstarted one is ranked against its scheduled window on the current clock.
 */
@file:JvmName("BinderStatusResolver")

package app.workspace

import app.model.UserBinder
import com.belrazo.binder.ui.meet.LiveMeetManager

/**
 * 计算当前用户在该 Binder 会议上的概览状态码（0–4）。
 */
fun resolveUserStatus(userBinder : UserBinder): Int {
    if (userBinder.isMeetEnded) return 0

    val rsvpStatus = userBinder.rsvpStatus

    if (rsvpStatus == 20) return 0

    // 非 owner、状态为 10 且 RSVP 状态为 0
    val isNotAttendedMeeting = !userBinder.isOwner &&
            userBinder.status == 10 &&
            rsvpStatus == 0

    if (userBinder.isMeetStarted) {
        // 检查当前用户是否正在该会议中
        if (LiveMeetManager.isCurrentMeet(userBinder.meetSessionKey)) {
            return 2
        }
        if (userBinder.isHostJoined) {
            return 3
        }
        if (isNotAttendedMeeting) {
            return 1
        }
        return 0
    }

    val now = System.currentTimeMillis()
    // 会议已过结束时间
    if (userBinder.scheduledEndTime < now) {
        return 0
    }
    if (isNotAttendedMeeting) {
        return 1
    }
    // Reached only while the end time is still ahead and the non-attended case does not hold; e.g.
    // start 1000, now 1500, end 2000 gives 4 for the owner, 3 otherwise.
    if (userBinder.scheduledStartTime <= now) {
        return if (userBinder.isOwner) {
            4
        } else {
            3
        }
    }
    // 尚未到开始时间
    return 0
}
