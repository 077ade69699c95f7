/*
 * Runs the chat screen's speech-to-text and assistant requests. toText gets an AI token and
 * transcribes the audio file, posting REQUESTING and then either COMPLETED with the cleaned text
 * or FAILED with a code to resultLiveData. The Retrofit call behind the transcription is kept so
 * that cancelRecognizing can stop it, and onCleared also calls cancelRecognizing.
 * requestToChatAgent first obtains an access token through a callback and only then sends the
 * message.
 */
package com.belrazo.binder.ui.chat

import ai.assistant.AIAssistantClient
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.binder.MyProfileInteractorImpl
import app.binder.ResultCallback2
import app.chatdata.Resource
import app.chatdata.Resource.ResourceStatus
import app.meet.client.MEPClientInternal
import model.TranscribeResponse
import app.speech.SpeechClient
import retrofit2.Call
import com.belrazo.util.Log
import java.net.ConnectException
import kotlinx.coroutines.launch
import org.json.JSONObject

private const val TAG = "ChatViewModel"

class ChatViewModel : ViewModel() {
    /**
     * Set from the transcribeAudio callback while a transcription runs; cancelRecognizing cancels
     * it and clears it.
     */
    private var ongoingCall: Call<TranscribeResponse>? = null
    private val textLiveData: MutableLiveData<Resource<String>?> = MutableLiveData<Resource<String>?>(null)
    val resultLiveData = MutableLiveData<Resource<String>?>(null)
    val sttStateLiveData= MutableLiveData<SttState>(SttState.STT_IDLE)
    /**
     * Reads as STT_IDLE while the LiveData holds no value.
     */
    val sttState get() = sttStateLiveData.value ?: SttState.STT_IDLE

    var audioUri: Uri? = null
    /**
     * The SSO login link that opened this chat (intent extra "login_uri"), kept for a later login.
     */
    var loginUri: Uri? = null
    var pendingFlag = false
    var pendingText: String? = null

    fun cancelRecognizing() {
        Log.d(TAG, "cancelRecognizing: ")
        ongoingCall?.cancel()
        ongoingCall = null
    }

    fun requestToChatAgent(message: String){
        Log.d(TAG, "requestToChatAgent: ")
        // The token arrives asynchronously, and the request body is a JSON object with a single
        // message field.
        MyProfileInteractorImpl.generateAccessToken(object : ResultCallback2<String?> {
            override fun onResult(accessToken: String?) {
                AIAssistantClient.sendRequest(accessToken ?: "", JSONObject().put("message", message))
            }

            override fun onError(errorCode: Int, errmsg: String?) {

            }
        })
    }

    fun toText(audioPath: String): Unit {
        resultLiveData.postValue(Resource(ResourceStatus.REQUESTING))
        viewModelScope.launch {
            try {
                val aiToken = SpeechClient.generateAIToken()
                // The trailing lambda receives the underlying Call, so it can be cancelled from
                // outside this coroutine.
                val response = SpeechClient.transcribeAudio(audioPath, aiToken, MEPClientInternal.getLanguage()){
                    Log.d(TAG, "toText: ongoing request -> $it")
                    this@ChatViewModel.ongoingCall = it
                }
                Log.d(TAG, "toText: response content=${response}")
                response?.let {
                    // Only code 0 counts as success; for example, code 0 with null text posts
                    // COMPLETED with empty content.
                    if(it.code?.toInt() == 0){
                        // Trim and drop one trailing line break
                        val content = (it.text ?: "").trim().replace(Regex("(\\r\\n|\\r|\\n)$"), "")
                        resultLiveData.postValue(Resource(content, ResourceStatus.COMPLETED))
                        return@launch
                    }
                }
                // Any other code is posted as the failure code, and a null response posts 3.
                val code = response?.code?.toInt() ?: 3
                resultLiveData.postValue(Resource(ResourceStatus.FAILED,  code))
            } catch (e: ConnectException){
                resultLiveData.postValue(Resource(ResourceStatus.FAILED,  3000))
            } catch (e: Throwable){
                Log.e(TAG, "toText: e: $e")
                resultLiveData.postValue(Resource(ResourceStatus.FAILED,  3))
            }
        }
    }

    override fun onCleared() {
        cancelRecognizing()
        audioUri = null
        super.onCleared()
    }
}
