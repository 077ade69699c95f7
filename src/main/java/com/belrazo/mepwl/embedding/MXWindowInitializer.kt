package com.belrazo.mepwl.embedding

import D1.a_2
import M1.L_2
import M1.O_2
import M1.P_2
import M1.Q_2
import N1.c_2
import N1.d_2
import android.annotation.SuppressLint
import android.content.Context

/**
 * No other initializer classes are listed as dependencies.
 */
class MXWindowInitializer : a_2<L_2> {
    private val embeddingState = ActivityEmbeddingManager.getInstance()

    override fun a(): List<Class<out a_2<*>>> {
        return emptyList()
    }

    @SuppressLint("RequiresWindowSdk")
    override fun create(context: Context): L_2 {
        Q_2.b.a(context).apply {
            // The split calculator is set only when this value is at least 2; otherwise no
            // calculator is registered.
            if (J1.c_2.b.a().b() >= 2) {
                b(::sampleSplitAttributesCalculator)
            }
        }
        return L_2.b.a(context).apply {
            // Rules are loaded only for this one query result; any other result leaves the rule
            // set untouched.
            if (Q_2.b.a(context).a() == Q_2.b_2.c) {
                // Load the embedding rules from resources
                a(L_2.b.b(context, 2132213761))
            }
        }
    }

    private fun c_2.getSingleActivityInfo(): N1.a_2? {
        // Returns null when there are no N1.a_2 entries or more than one, so several entries count
        // as none.
        return a().filterIsInstance(N1.a_2::class.java).singleOrNull()
    }

    private fun c_2.isTabletopPosture(): Boolean {
        val singleInfo = getSingleActivityInfo()
        // Null info gives false, and the && smart-cast means singleInfo.b() runs only on a
        // non-null value.
        return singleInfo?.state == N1.a_2.b_2.d && singleInfo.b() == N1.a_2.a_3.c
    }

    private val d_2.isPortrait: Boolean
        get() = a().height() > a().width()

    private fun c_2.isHalfOpenedVertical(): Boolean {
        return getSingleActivityInfo().let {
            it?.state == N1.a_2.b_2.d && it.b() == N1.a_2.a_3.d
        }
    }

    private fun sampleSplitAttributesCalculator(params: P_2): O_2 {
        val expandedSplitAttributes = O_2.a_2()
            .e(O_2.d_2.d)
            .a()
        val toggle = params.f()
        // When fullscreenToggleEnabled is false, the toggle is not treated as fullscreen and is
        // parsed as a feature name below.
        if (toggle != null && toggle.startsWith("fullscreen_toggle_") && embeddingState.fullscreenToggleEnabled.get()) {
            return expandedSplitAttributes
        }
        val portrait = params.e().isPortrait
        val container = params.d()
        val halfOpenedVertical = container.isHalfOpenedVertical()
        val tabletopPosture = container.isTabletopPosture()
        val configuration = params.c()
        // Show splits in reversed order
        val reverseSuffix = if (toggle?.endsWith("_reversed") == true) {
            "_reversed"
        } else {
            ""
        }
        // Copy of the default split attributes of the rule
        val defaultSplitAttributes = O_2.a_2()
            .d(params.b().d())
            .e(params.b().e())
            .a()
        // Prefixes come off in this order:
        // "fullscreen_toggle_placeholder_show_fullscreen_in_portrait_reversed" gives
        // "show_fullscreen_in_portrait", but "placeholder_fullscreen_toggle_x" gives
        // "fullscreen_toggle_x" and falls to else.
        val feature = toggle?.removePrefix("fullscreen_toggle_")?.removePrefix("placeholder_")?.removeSuffix("_reversed")
        return when (feature) {
            "use_default_split_attributes", null -> {
                // With no tag, params.a() alone chooses between the rule's defaults and the
                // expanded attributes.
                if (params.a()) {
                    defaultSplitAttributes
                } else {
                    expandedSplitAttributes
                }
            }

            "show_layout_following_hinge" -> {
                val singleInfo = container.getSingleActivityInfo()
                // A 0.3 ratio split unless the feature separates the screen.
                if (singleInfo == null) {
                    // No single N1.a_2 entry, or several, means the rule's defaults.
                    defaultSplitAttributes
                } else if (singleInfo.b() == N1.a_2.a_3.d) {
                    O_2.a_2()
                        .e(if (singleInfo.a()) O_2.d_2.f else O_2.d_2.c.b(0.3f))
                        .d(if (reverseSuffix.isNotEmpty()) O_2.c_2.h else O_2.c_2.g
                        )
                        .a()
                } else {
                    O_2.a_2()
                        .e(if (singleInfo.a()) O_2.d_2.f else O_2.d_2.c.b(0.3f))
                        .d(if (reverseSuffix.isNotEmpty()) O_2.c_2.f else O_2.c_2.e
                        )
                        .a()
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
                    O_2.a_2()
                        .e(O_2.d_2.f)
                        .d(if (reverseSuffix.isNotEmpty()) O_2.c_2.h else O_2.c_2.g
                        )
                        .a()
                }
            }

            "show_fullscreen_in_portrait_and_horizontal_layout_in_tabletop" -> {
                // Implements hiding secondary activity for portrait and show splits for landscape, but both with
                // foldable considerations.
                if (halfOpenedVertical) {
                    // Show splits horizontally when the foldable screen is opened vertically.
                    O_2.a_2()
                        .e(O_2.d_2.f)
                        .d(if (reverseSuffix.isNotEmpty()) O_2.c_2.h else O_2.c_2.g
                        )
                        .a()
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
                // Width in dp, 600 exclusive: 599 takes the first ordering, 600 the second.
                if (screenWidthDp < 600) {
                    O_2.a_2()
                        .e(O_2.d_2.e)
                        .d(if (reverseSuffix.isNotEmpty()) O_2.c_2.h else O_2.c_2.g
                        )
                        .a()
                } else {
                    O_2.a_2()
                        .e(O_2.d_2.e)
                        .d(if (reverseSuffix.isNotEmpty()) O_2.c_2.f else O_2.c_2.e
                        )
                        .a()
                }
            }

            "show_different_layout_with_size_and_fullscreen_in_book_mode" -> {
                // Show secondary activity in fullscreen in book mode, otherwise split by screen width.
                if (tabletopPosture) {
                    expandedSplitAttributes
                } else {
                    val screenWidthDp = configuration.screenWidthDp
                    if (screenWidthDp < 600) {
                        O_2.a_2()
                            .e(O_2.d_2.e)
                            .d(if (reverseSuffix.isNotEmpty()) O_2.c_2.h else O_2.c_2.g
                            )
                            .a()
                    } else {
                        O_2.a_2()
                            .e(O_2.d_2.e)
                            .d(if (reverseSuffix.isNotEmpty()) O_2.c_2.f else O_2.c_2.e
                            )
                            .a()
                    }
                }
            }

            "customized_split_attributes" -> {
                // Both values are read-only in ActivityEmbeddingManager, so this branch always
                // returns the same pair.
                val splitRatio = embeddingState.splitRatio
                val layoutDirection = embeddingState.layoutDirection
                O_2.a_2()
                    .e(splitRatio)
                    .d(layoutDirection)
                    .a()
            }

            else -> {
                // Unrecognised feature names fall back to the rule's defaults.
                defaultSplitAttributes
            }
        }
    }
}
