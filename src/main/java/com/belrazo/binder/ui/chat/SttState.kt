/*
 * Lists recording and recognition states; two helpers test for listening and recognizing.
 */
package com.belrazo.binder.ui.chat

// 定义语音录制和识别状态
enum class SttState {
    STT_IDLE,    // 空闲或待输入状态
    STT_LISTENING,// 录音中状态
    STT_RECOGNIZING,// 已完成录音状态，开始STT
    STT_ERROR;   // 异常状态

    fun isListening() = this == STT_LISTENING
    fun isRecognizing() = this == STT_RECOGNIZING
}
