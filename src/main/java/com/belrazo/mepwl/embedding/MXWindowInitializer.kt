/*
 * Runs as an androidx.startup Initializer that configures activity embedding. create installs
 * sampleSplitAttributesCalculator only when the window extensions version is at least 2. It loads
 * the rule set into the RuleController only when splitting is available. The library then calls
 * the calculator with the parent window's metrics, fold layout, configuration and the rule's tag.
 * The calculator strips the tag's affixes to choose a branch, and the _reversed suffix flips the
 * layout direction. The fullscreen toggle and the customized ratio and direction are read from the
 * shared ActivityEmbeddingManager.
 */
package com.belrazo.mepwl.embedding

import androidx.startup.Initializer
import androidx.window.WindowSdkExtensions
import androidx.window.embedding.RuleController
import androidx.window.embedding.SplitAttributes
import androidx.window.embedding.SplitAttributesCalculatorParams
import androidx.window.embedding.SplitController
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowLayoutInfo
import androidx.window.layout.WindowMetrics
import android.annotation.SuppressLint
import android.content.Context

class MXWindowInitializer : Initializer<RuleController> {
    /**
     * This is fetched once, but the calculator reads the toggle from it on every call, so a change
     * to the flag is seen by the next call.
     */
    private val embeddingState = ActivityEmbeddingManager.getInstance()

    /**
     * No other initializer has to run before this one.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return emptyList()
    }

    @SuppressLint("RequiresWindowSdk")
    override fun create(context: Context): RuleController {
        SplitController.getInstance(context).apply {
            // Below version 2 no calculator is set, and each rule keeps its own default
            // attributes.
            if (WindowSdkExtensions.getInstance().extensionVersion >= 2) {
                setSplitAttributesCalculator(::sampleSplitAttributesCalculator)
            }
        }
        return RuleController.getInstance(context).apply {
            // When splitting is not available, the controller is returned without any rules set
            // here.
            if (SplitController.getInstance(context).splitSupportStatus == SplitController.SplitSupportStatus.SPLIT_AVAILABLE) {
                // Load the embedding rules from resources
                setRules(RuleController.parseRules(context, 2132213761))
            }
        }
    }

    private fun WindowLayoutInfo.getSingleActivityInfo(): FoldingFeature? {
        // Returns null when there are no folding-feature entries or more than one, so several entries count
        // as none.
        return displayFeatures.filterIsInstance(FoldingFeature::class.java).singleOrNull()
    }

    private fun WindowLayoutInfo.isTabletopPosture(): Boolean {
        val singleInfo = getSingleActivityInfo()
        // Null info gives false, and the && smart-cast means singleInfo.orientation runs only on a
        // non-null value.
        return singleInfo?.state == FoldingFeature.State.HALF_OPENED && singleInfo.orientation == FoldingFeature.Orientation.VERTICAL
    }

    /**
     * A square window counts as not portrait; for example, 1000x1000 bounds give false.
     */
    private val WindowMetrics.isPortrait: Boolean
        get() = bounds.height() > bounds.width()

    /**
     * This needs the single folding feature to be half-opened with a horizontal orientation.
     * isTabletopPosture checks the vertical case instead.
     */
    private fun WindowLayoutInfo.isHalfOpenedVertical(): Boolean {
        return getSingleActivityInfo().let {
            it?.state == FoldingFeature.State.HALF_OPENED && it.orientation == FoldingFeature.Orientation.HORIZONTAL
        }
    }

    private fun sampleSplitAttributesCalculator(params: SplitAttributesCalculatorParams): SplitAttributes {
        // A fresh instance is built on each call, and every branch that opts out of splitting
        // returns it.
        val expandedSplitAttributes = SplitAttributes.Builder()
            .setSplitType(SplitAttributes.SplitType.SPLIT_TYPE_EXPAND)
            .build()
        val toggle = params.splitRuleTag
        // While the manager's toggle is on, any tag with this prefix expands before any other
        // check. While the toggle is off, the same tag goes on to the feature match below with the
        // prefix removed.
        if (toggle != null && toggle.startsWith("fullscreen_toggle_") && embeddingState.fullscreenToggleEnabled.get()) {
            return expandedSplitAttributes
        }
        // These posture values are computed on every call, even when the chosen branch never uses
        // them.
        val portrait = params.parentWindowMetrics.isPortrait
        val container = params.parentWindowLayoutInfo
        val halfOpenedVertical = container.isHalfOpenedVertical()
        val tabletopPosture = container.isTabletopPosture()
        val configuration = params.parentConfiguration
        // Show splits in reversed order
        val reverseSuffix = if (toggle?.endsWith("_reversed") == true) {
            "_reversed"
        } else {
            ""
        }
        // Copy of the default split attributes of the rule
        val defaultSplitAttributes = SplitAttributes.Builder()
            .setLayoutDirection(params.defaultSplitAttributes.layoutDirection)
            .setSplitType(params.defaultSplitAttributes.splitType)
            .build()
        // The affixes are removed in a fixed order. For example,
        // fullscreen_toggle_placeholder_show_fullscreen_in_portrait_reversed becomes
        // show_fullscreen_in_portrait. A null tag stays null and takes the first branch.
        val feature = toggle?.removePrefix("fullscreen_toggle_")?.removePrefix("placeholder_")?.removeSuffix("_reversed")
        return when (feature) {
            "use_default_split_attributes", null -> {
                // With no tag, params.areDefaultConstraintsSatisfied alone chooses between the rule's defaults and the
                // expanded attributes.
                if (params.areDefaultConstraintsSatisfied) {
                    defaultSplitAttributes
                } else {
                    expandedSplitAttributes
                }
            }

            "show_layout_following_hinge" -> {
                val singleInfo = container.getSingleActivityInfo()
                // A 0.3 ratio split unless the feature separates the screen.
                if (singleInfo == null) {
                    // No single folding feature, or several, means the rule's defaults.
                    defaultSplitAttributes
                } else if (singleInfo.orientation == FoldingFeature.Orientation.HORIZONTAL) {
                    // A horizontal fold stacks the panes, and _reversed puts the primary pane at
                    // the bottom.
                    SplitAttributes.Builder()
                        .setSplitType(if (singleInfo.isSeparating) SplitAttributes.SplitType.SPLIT_TYPE_HINGE else SplitAttributes.SplitType.ratio(0.3f))
                        .setLayoutDirection(if (reverseSuffix.isNotEmpty()) SplitAttributes.LayoutDirection.BOTTOM_TO_TOP else SplitAttributes.LayoutDirection.TOP_TO_BOTTOM
                        )
                        .build()
                } else {
                    // Any other orientation places the panes side by side, using absolute left and
                    // right rather than the locale direction.
                    SplitAttributes.Builder()
                        .setSplitType(if (singleInfo.isSeparating) SplitAttributes.SplitType.SPLIT_TYPE_HINGE else SplitAttributes.SplitType.ratio(0.3f))
                        .setLayoutDirection(if (reverseSuffix.isNotEmpty()) SplitAttributes.LayoutDirection.RIGHT_TO_LEFT else SplitAttributes.LayoutDirection.LEFT_TO_RIGHT
                        )
                        .build()
                }
            }

            "show_fullscreen_in_portrait" -> {
                if (portrait) {
                    // Always show secondary activity in fullscreen for portrait.
                    expandedSplitAttributes
                } else {
                    defaultSplitAttributes
                }
            }

            "show_horizontal_layout_in_tabletop" -> {
                if (!halfOpenedVertical) {
                    // Implement default behavior when the foldable screen isn't opened vertically.
                    defaultSplitAttributes
                } else {
                    // The split follows the hinge, and the panes are stacked top and bottom.
                    SplitAttributes.Builder()
                        .setSplitType(SplitAttributes.SplitType.SPLIT_TYPE_HINGE)
                        .setLayoutDirection(if (reverseSuffix.isNotEmpty()) SplitAttributes.LayoutDirection.BOTTOM_TO_TOP else SplitAttributes.LayoutDirection.TOP_TO_BOTTOM
                        )
                        .build()
                }
            }

            "show_fullscreen_in_portrait_and_horizontal_layout_in_tabletop" -> {
                // Implements hiding secondary activity for portrait and show splits for landscape, but both with
                // foldable considerations.
                if (halfOpenedVertical) {
                    // Show splits horizontally when the foldable screen is opened vertically.
                    SplitAttributes.Builder()
                        .setSplitType(SplitAttributes.SplitType.SPLIT_TYPE_HINGE)
                        .setLayoutDirection(if (reverseSuffix.isNotEmpty()) SplitAttributes.LayoutDirection.BOTTOM_TO_TOP else SplitAttributes.LayoutDirection.TOP_TO_BOTTOM
                        )
                        .build()
                } else if (portrait) {
                    // Show secondary activity in fullscreen in portrait when foldable screen isn't opened vertically.
                    expandedSplitAttributes
                } else {
                    // Implement default split behavior in landscape when foldable screen isn't opened vertically.
                    defaultSplitAttributes
                }
            }

            "show_different_layout_with_size" -> {
                val screenWidthDp = configuration.screenWidthDp
                // Below 600dp the equal panes are stacked: 411dp gives TOP_TO_BOTTOM, while 600dp
                // or more gives LEFT_TO_RIGHT, or RIGHT_TO_LEFT when reversed.
                if (screenWidthDp < 600) {
                    SplitAttributes.Builder()
                        .setSplitType(SplitAttributes.SplitType.SPLIT_TYPE_EQUAL)
                        .setLayoutDirection(if (reverseSuffix.isNotEmpty()) SplitAttributes.LayoutDirection.BOTTOM_TO_TOP else SplitAttributes.LayoutDirection.TOP_TO_BOTTOM
                        )
                        .build()
                } else {
                    SplitAttributes.Builder()
                        .setSplitType(SplitAttributes.SplitType.SPLIT_TYPE_EQUAL)
                        .setLayoutDirection(if (reverseSuffix.isNotEmpty()) SplitAttributes.LayoutDirection.RIGHT_TO_LEFT else SplitAttributes.LayoutDirection.LEFT_TO_RIGHT
                        )
                        .build()
                }
            }

            "show_different_layout_with_size_and_fullscreen_in_book_mode" -> {
                // Show secondary activity in fullscreen in book mode, otherwise split by screen width.
                if (tabletopPosture) {
                    // Here tabletopPosture means one half-opened fold with vertical orientation,
                    // and that case expands instead of splitting.
                    expandedSplitAttributes
                } else {
                    val screenWidthDp = configuration.screenWidthDp
                    if (screenWidthDp < 600) {
                        SplitAttributes.Builder()
                            .setSplitType(SplitAttributes.SplitType.SPLIT_TYPE_EQUAL)
                            .setLayoutDirection(if (reverseSuffix.isNotEmpty()) SplitAttributes.LayoutDirection.BOTTOM_TO_TOP else SplitAttributes.LayoutDirection.TOP_TO_BOTTOM
                            )
                            .build()
                    } else {
                        SplitAttributes.Builder()
                            .setSplitType(SplitAttributes.SplitType.SPLIT_TYPE_EQUAL)
                            .setLayoutDirection(if (reverseSuffix.isNotEmpty()) SplitAttributes.LayoutDirection.RIGHT_TO_LEFT else SplitAttributes.LayoutDirection.LEFT_TO_RIGHT
                            )
                            .build()
                    }
                }
            }

            "customized_split_attributes" -> {
                // Both values come from the manager, where they are fixed at an equal split and
                // the locale direction. This branch therefore ignores the window state and the
                // rule's defaults.
                val splitRatio = embeddingState.splitRatio
                val layoutDirection = embeddingState.layoutDirection
                SplitAttributes.Builder()
                    .setSplitType(splitRatio)
                    .setLayoutDirection(layoutDirection)
                    .build()
            }

            else -> {
                // Unknown features get the rule's defaults whether or not its constraints are
                // satisfied. This differs from the null-tag branch, which expands when the
                // constraints fail.
                defaultSplitAttributes
            }
        }
    }
}
