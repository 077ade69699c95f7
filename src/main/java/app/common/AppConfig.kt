/*
 * Parses the group's client portal customization JSON with Gson into dashboard menu items. It
 * either returns the items ordered for the mobile dashboard or looks up one section's custom
 * label. Both functions read the current group object and parse the JSON again on every call, so
 * nothing is cached. An empty customization string short-circuits to null or to an empty label.
 */
package app.common

import app.collab.MepCoreManager
import com.google.gson.Gson
import com.belrazo.mepsdk.dashboard.DashboardPresenter.MenuItemData
import com.google.gson.reflect.TypeToken
import java.util.Collections

/**
 * Reads the dashboard section settings from the group's customization data.
 */
class AppConfig {

    companion object {
        /**
         * Gets the dashboard sections sorted by mobile order number, highest first.
         */
        @JvmStatic
        fun getSortedSections(): MutableList<MenuItemData>? {
            val groupObject = MepCoreManager.getInstance().groupManager.groupObject
            val clientPortalCustomization = groupObject.clientPortalCustomization
            return if (clientPortalCustomization.isEmpty()) {
                null
            } else {
                // The TypeToken subclass keeps the generic List<MenuItemData> type so Gson builds
                // typed elements, and the cast to a mutable list allows sorting in place.
                val sections = Gson().fromJson(
                    clientPortalCustomization,
                    SortedSectionListType().type
                ) as MutableList<MenuItemData>
                // The comparator compares the second argument to the first, so order numbers 1, 3,
                // 2 come out as 3, 2, 1.
                Collections.sort(sections) { section, section2 ->
                    section2.mobileOrderNumber.compareTo(section.mobileOrderNumber)
                }
                sections
            }
        }

        /**
         * @param sectionType the section type id string
         * @return the custom label of the section, or empty string if it isn't customized.
         */
        @JvmStatic
        fun getSectionLabel(sectionType: String): String {
            val groupObject = MepCoreManager.getInstance().groupManager.groupObject
            val clientPortalCustomization = groupObject.clientPortalCustomization
            return if (clientPortalCustomization.isEmpty()) {
                ""
            } else {
                val sections = Gson().fromJson(
                    clientPortalCustomization,
                    SectionListType().type
                ) as List<MenuItemData>?
                val section = sections!!.stream()
                    .filter { it: MenuItemData -> it.id == sectionType }
                    .findFirst()
                    .orElse(null)
                // A matching section that is not flagged as customized also yields an empty
                // string, so the caller cannot tell it apart from no match.
                if (section == null || !section.isCustomized) "" else section.label
            }
        }
        private class SortedSectionListType : TypeToken<List<MenuItemData>>()
        private class SectionListType : TypeToken<List<MenuItemData>>()
    }
}
