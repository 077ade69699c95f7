/*
 * Maps meeting data between UI models and the meeting service. It sorts picked contacts into
 * invitee id lists, chooses the meeting service type and turns a MeetInfo into vendor service
 * data. Each call of the service choice reads two sources: the group's enabled-service flags, and
 * the user's profile tag keyed Session_Service_Type. setSessionServiceType writes that tag and
 * findSessionServiceTag reads it back. Service types travel as the plain strings SERVICE_DEFAULT,
 * SERVICE_ZOOM, SERVICE_MSTEAM and SERVICE_OFFLINE.
 */
package meetings

import android.content.Context
import android.text.TextUtils
import app.binder.MeetInteractor as MeetRepository
import app.binder.MyProfileInteractorImpl
import app.binder.Tag
import app.collab.MepCoreManager
import app.feed.model.ContactInfo
import app.feed.model.MeetInfo
import app.model.BoardUserGroup as BinderMember
import app.model.UserTeam
import flow.Invitees

/**
 * Helpers for meeting service types and meeting invitees.
 */
class MeetOptionsMapper {
    companion object {

        /**
         * ContactInfo --> Invitees: splits the contacts into user ids, emails, team ids and phone numbers.
         */
        @JvmStatic
        fun categorizeInvitees(invitees: List<ContactInfo<*>?>?): Invitees? {
            // A null or empty input returns null, not an Invitees with empty lists.
            if (invitees == null || invitees.isEmpty()) return null
            val inviteesVO = Invitees()
            val emails = ArrayList<String>()
            val userIdList = ArrayList<String>()
            val teamIdList = ArrayList<String>()
            val phoneNumberList = ArrayList<String>()
            for (info in invitees) {
                // Null entries inside a non-empty list are skipped.
                if (info == null) continue
                // Team entries and org-type binder members both contribute a team id, and only
                // other contacts reach the person branch.
                if (info.userObject is UserTeam) {
                    val userTeam = info.userObject as UserTeam
                    // 代表是team
                    teamIdList.add(userTeam.teamId)

                } else if (info.userObject is BinderMember && (info.userObject as BinderMember).isOrgType) {
                    val orgType = (info.userObject as BinderMember).team.teamId
                    teamIdList.add(orgType)
                } else {
                    val email = info.email
                    val userId = info.userId2
                    val phoneNumber = info.phone

                    // Each person lands in one list, with user id first, then email, then phone. A
                    // contact with both a user id and an email is invited only by user id, and one
                    // with none of the three is dropped without notice.
                    if (!TextUtils.isEmpty(userId)) {
                        userIdList.add(userId)

                    } else if (!TextUtils.isEmpty(email)) {
                        emails.add(email)

                    } else if (!TextUtils.isEmpty(phoneNumber)) {
                        phoneNumberList.add(phoneNumber)

                    }
                }
            }
            // All four lists are assigned even when empty, so a non-null result from here carries
            // no null lists.
            inviteesVO.emails =emails
            inviteesVO.userIds = userIdList
            inviteesVO.teamIds = teamIdList
            inviteesVO.phoneNumbers = phoneNumberList

            return inviteesVO
        }

        /**
         * Returns the user's last chosen service type if the group still enables it, otherwise
         * the first enabled one of default, Zoom, MS Teams and offline.
         */
        @JvmStatic
        fun getMeetingServiceType(context: Context): String {
            // A saved choice counts only while the group still enables that service. An unknown
            // value or a disabled service falls through to the fallback below.
            val tag = findSessionServiceTag()
            val groupObject = MepCoreManager.getInstance().groupManager.groupObject
            if (tag != null) {
                when (tag.value as String) {
                    "SERVICE_ZOOM" -> {
                        if (groupObject.isZoomService) {
                            return "SERVICE_ZOOM"
                        }
                    }

                    "SERVICE_MSTEAM" -> {
                        if (groupObject.isMsTeamService) {
                            return "SERVICE_MSTEAM"
                        }
                    }

                    "SERVICE_OFFLINE" -> {
                        if (groupObject.isOfflineService) {
                            return "SERVICE_OFFLINE"
                        }
                    }

                    "SERVICE_DEFAULT" -> {
                        if (groupObject.isDefaultService) {
                            return "SERVICE_DEFAULT"
                        }
                    }

                    else -> {}
                }
            }
            // Example: the saved value is SERVICE_ZOOM but zoom is now disabled, default is
            // disabled and teams is enabled, so the result is SERVICE_MSTEAM. If no service is
            // enabled at all, SERVICE_DEFAULT is still returned.
            return if (!groupObject.isDefaultService) {
                if (groupObject.isZoomService) {
                    "SERVICE_ZOOM"
                } else if (groupObject.isMsTeamService) {
                    "SERVICE_MSTEAM"
                } else if (groupObject.isOfflineService) {
                    "SERVICE_OFFLINE"
                } else {
                    "SERVICE_DEFAULT"
                }
            } else {
                "SERVICE_DEFAULT"
            }
        }

        @JvmStatic
        fun getEnabledServiceTypes(): MutableList<String?> {
            // The order is default, zoom, teams, offline, which matches the fallback order in
            // getMeetingServiceType. An empty list means the group enables no service.
            val list: MutableList<String?> = ArrayList()
            val groupObject = MepCoreManager.getInstance().groupManager.groupObject
            if (groupObject.isDefaultService) list.add("SERVICE_DEFAULT")
            if (groupObject.isZoomService) list.add("SERVICE_ZOOM")
            if (groupObject.isMsTeamService) list.add("SERVICE_MSTEAM")
            if (groupObject.isOfflineService) list.add("SERVICE_OFFLINE")
            return list
        }

        @JvmStatic
        fun getEnabledServiceTypeNames(): MutableList<String?> {
            // Builds the same identifiers in the same order as getEnabledServiceTypes, and
            // isDefaultServiceOnly reads this list.
            val list: MutableList<String?> = ArrayList()
            val groupObject = MepCoreManager.getInstance().groupManager.groupObject
            if (groupObject.isDefaultService) list.add("SERVICE_DEFAULT")
            if (groupObject.isZoomService) list.add("SERVICE_ZOOM")
            if (groupObject.isMsTeamService) list.add("SERVICE_MSTEAM")
            if (groupObject.isOfflineService) list.add("SERVICE_OFFLINE")
            return list
        }

        //获取用户的最后一次选择
        private fun findSessionServiceTag(): Tag? {
            // Scans the profile tags in order and returns the first whose key is
            // Session_Service_Type, or null when none has been created yet.
            val intereactor = MyProfileInteractorImpl.getInstance()
            val tags = intereactor.tags
            for (tag in tags) {
                if ("Session_Service_Type" == tag.key) {
                    return tag
                }
            }
            return null
        }

        @JvmStatic
        fun toMeetingParams(meetInfo: MeetInfo): MeetRepository.VendorMeetServiceData? {
            // Offline meetings carry only the service type, with all five link and code fields
            // null. The default service returns null, so the caller gets no vendor data. Any other
            // type copies the MeetInfo fields in order.
            if (meetInfo.serviceType == "SERVICE_OFFLINE") {
                return MeetRepository.VendorMeetServiceData(
                    meetInfo.serviceType, null, null,
                    null, null, null
                )
            } else if (meetInfo.serviceType == "SERVICE_DEFAULT") {
                return null
            }

            return MeetRepository.VendorMeetServiceData(
                meetInfo.serviceType, meetInfo.joinUrl, meetInfo.callInNumber,
                meetInfo.ixvaLorCode, meetInfo.recordingUrl, meetInfo.accessCode
            )
        }

        @JvmStatic
        fun isDefaultServiceOnly(): Boolean {
            val serviceNames = getEnabledServiceTypeNames()
            // True only when exactly one service is enabled and it is SERVICE_DEFAULT. With no
            // enabled service this is false, so shouldOpenMeetScreen returns true.
            return serviceNames.size == 1 && "SERVICE_DEFAULT" == serviceNames[0]
        }

        /**
         * A meet started with someone first opens the meet screen when the org offers more than
         * the built-in meeting (Zoom, Teams, in person): the user picks the service there.
         */
        @JvmStatic
        fun shouldOpenMeetScreen(): Boolean = !isDefaultServiceOnly()

        /**
         * Stores the choice that getMeetingServiceType reads on later calls. It does not check
         * that the group enables the type, since the read side checks that.
         */
        fun setSessionServiceType(meetingType: String) {
            // With no tag yet, createTag is called with the key and the type. With a tag, it is
            // updated only when the value differs.
            val sessionTag = findSessionServiceTag()
            if (sessionTag == null) {
                val interactor = MyProfileInteractorImpl.getInstance()
                interactor.createTag("Session_Service_Type", meetingType, null)
            } else {
                if (meetingType != sessionTag.value) {
                    val interctor = MyProfileInteractorImpl.getInstance()
                    interctor.updateTagValue(sessionTag, meetingType, null)
                }
            }
        }
    }
}
