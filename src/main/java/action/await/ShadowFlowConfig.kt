/*
 * Wraps a base config with its sequence number, read from the JSON keys sequence and
 * shadow_flow_config.
 */
package action.await

import com.google.gson.annotations.SerializedName

/**
 * Shadow flow config with its sequence
 */
data class ShadowFlowConfig (
    @SerializedName("sequence")
    val sequence: Long,
    @SerializedName("shadow_flow_config")
    val shadowFlowConfig: ShadowFlowBaseConfig
) {
    override fun toString(): String =
        "SFConfig(sequence=$sequence, shadowFlowConfig=$shadowFlowConfig)"
}
