/*
 * Supplies the due-date choices a picker shows and turns each one into a label. A dueDate of 0
 * means no due date, -1 means a custom date, and any other value gets a remaining-time label from
 * DateFormatUtils. withOptionAdded builds the picker's list, inserting the caller's current config
 * when it is not among the defaults.
 */
package com.belrazo.binder.ui.action

import android.content.Context
import app.image.DateFormatUtils
import app.update.DueConfig
import com.belrazo.mepsdk.R

internal class DueDateOptions {
    companion object {
        /* default time options include:
           1. no due date: dueDate = 0;
           2. 3 days;
           3. 5 days;
           4. 1 week;
           5. 2 weeks;
           6. custom due date: dueDate = -1;
         */
        private val dueDateOptions = listOf(
            // No due date:
            DueConfig(),
            // 3 days:
            DueConfig(dueDate = 3 * 24 * 3600 * 1000L, dueInTimeframe = 0),
            // 5 days:
            DueConfig(dueDate = 5 * 24 * 3600 * 1000L, dueInTimeframe = 0),
            // 1 week:
            DueConfig(dueDate = 7 * 24 * 3600 * 1000L, dueInTimeframe = 10),
            // 2 weeks:
            DueConfig(dueDate = 14 * 24 * 3600 * 1000L, dueInTimeframe = 10),
            // Custom due date:
            DueConfig(-1L)
        )

        fun formatLabels(context: Context, items: List<DueConfig>): Array<String> {
            return Array(items.size) {
                val d = items[it].dueDate
                when (d) {
                    0L -> context.getString(R.string.no_due_date)
                    -1L -> context.getString(R.string.custom_due_date)
                    else -> DateFormatUtils.formatRemainingTime(
                        context,
                        R.string.custom_due_in,
                        items[it].dueDate,
                        items[it].dueInTimeframe,
                        false
                    )
                }
            }
        }

        /**
         * Works on a copy, so the shared defaults are never changed. A config equal to a default,
         * or one whose dueDate is zero or less, is not added. So a 10-day config yields seven
         * entries, and one equal to the 3-day default leaves six, ordered by DueConfig's own
         * comparison.
         */
        fun withOptionAdded(cfg: DueConfig): List<DueConfig> {
            val list = dueDateOptions.toMutableList()
            val exist = list.firstOrNull { it == cfg }
            if (exist == null && cfg.dueDate > 0) {
                list.add(cfg)
            }
            list.sort()
            return list
        }
    }
}
