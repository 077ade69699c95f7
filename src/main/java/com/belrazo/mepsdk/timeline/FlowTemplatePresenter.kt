/*
 * Puts every chat into sections by workflow template: non-flow chats go to an Others bucket, flows
 * with no template name go to a non-template bucket, and each template name gets its own bucket.
 * Buckets use internal keys that start with a tab and a carriage return, and the when block maps
 * them back to the titles from SectionNames. Each non-empty bucket becomes a TemplateFlowChatGroup
 * ordered by sectionComparator. The groups are then passed to the listener in one
 * SectionedSearchResult.
 */
package com.belrazo.mepsdk.timeline

import app.chat.list.FilterData
import app.chat.list.SectionNames
import app.chat.list.SectionedSearchResult
import app.chat.list.TemplateFlowChatGroup
import java.util.TreeSet

class FlowTemplatePresenter(
    listener: TimelineListener?,
    provider: ChatSearchController,
    private val sectionNames: SectionNames,
    filterData: FilterData
) : BaseSectionPresenter(listener, provider, filterData) {

    override fun isChatIncluded(cw: ChatWrapper): Boolean {
        // Includes all
        return true
    }

    override fun updateData(now: Long) {
        val templateMap = mutableMapOf<String, TreeSet<ChatWrapper>>()
        for (chat in updateDataSource(now)) {
            // Non-flow chats are filed under the "\t\rNon-Flow" key, and the loop then moves on to
            // the next chat.
            if (!chat.isFlow) {
                // Chat group is not Flow, group to `Others` section
                addChat(templateMap, "\t\rNon-Flow", chat)
                continue
            }
            val templateId = chat.binder.workflowTemplateName
            // Null and empty template names both fall through to the instance-flow bucket.
            if (!templateId.isNullOrEmpty()) {
                addChat(templateMap, templateId, chat)
            } else {
                addChat(templateMap, "\t\rInstance-Flow", chat)
            }
        }

        val hasKeyword = provider.isSearching
        // Template sections are ordered with sectionComparator, unlike the status presenter, which
        // uses itemComparator.
        val templates = TreeSet<TemplateFlowChatGroup>(sectionComparator)
        for ((key, value) in templateMap) {
            var isOtherSection = false
            var isFlowSection = false
            val title: String
            val tid: String
            when (key) {
                "\t\rNon-Flow" -> {
                    isOtherSection = true
                    // The Others section keeps its internal key as tid, while instance flows get
                    // an empty tid and named templates use their name for both tid and title.
                    tid = key
                    title = sectionNames.sectionOthers
                }

                "\t\rInstance-Flow" -> {
                    isFlowSection = true
                    tid = ""
                    title = sectionNames.sectionNonTemplate
                }

                else -> {
                    tid = key
                    title = key
                }
            }
            // The title is the filter label, so a named template is filtered by its raw template
            // name.
            value.filterBySection(title).also {
                if (it.isNotEmpty()) {
                    templates.add(
                        TemplateFlowChatGroup(
                            title,
                            it,
                            hasKeyword,
                            tid,
                            isFlowSection,
                            isOtherSection
                        )
                    )
                }
            }
        }
        // The LinkedHashMap keyed by section.key keeps the sectionComparator order.
        val templateSectionMap = linkedMapOf<String, TemplateFlowChatGroup>()
        for (section in templates) {
            templateSectionMap[section.key] = section
        }

        listener?.onDataUpdated(
            SectionedSearchResult(
                filter,
                provider.keyword,
                loadingState,
                templateSectionMap
            )
        )
    }

    companion object {
    }
}
