/*
 * Chat group for flow conversations that derives its ChatSection key from the flow kind and keeps
 * the non-flow and instance-flow flags.
 */
package app.chat.list

import com.belrazo.mepsdk.timeline.ChatWrapper

class TemplateFlowChatGroup(
    name: String,
    chats: List<ChatWrapper>,
    expanded: Boolean,
    templateName: String,
    isInstanceFlow: Boolean,
    isNonFlow: Boolean
) : ChatSection(
    name,
    chats,
    buildName(templateName, isInstanceFlow, isNonFlow),
    expanded
) {
    val nonFlow: Boolean
    private val instanceFlow: Boolean

    init {
        this.nonFlow = isNonFlow
        instanceFlow = isInstanceFlow
    }

    companion object {
        /**
         * Non-flow wins over instance flow: when both flags are true the result is "Non_Flow".
         * When both are false, templateName is appended, so "Onboarding" yields
         * "Template_Flow_Onboarding".
         */
        private fun buildName(templateName: String, isInstanceFlow: Boolean, isNonFlow: Boolean): String {
            return if (isNonFlow) "Non_Flow"
            else if (isInstanceFlow) "Instance_Flow"
            else "Template_Flow_$templateName"
        }
    }
}
