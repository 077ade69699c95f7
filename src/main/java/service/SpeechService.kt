package service

import model.TranscribeResponse
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * Retrofit endpoint of the speech-to-text service on the app's own server (app.speech.SpeechClient):
 * posts a transcription request (the JSON list of the audio file, response format and language
 * fields) with the "Bearer <AI token>" credential that GET_AI_TOKEN hands out.
 */
interface SpeechService {

    @POST("/v1/ai/audio/transcriptions")
    fun transcribe(@Header("Authorization") authorization: String, @Body body: RequestBody): Call<TranscribeResponse>
}
