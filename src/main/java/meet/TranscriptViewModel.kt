/*
 * Loads a meeting's recording, transcript and optional summary and exposes them as lists and
 * LiveData. loadTranscript fetches the meetBoard's binder through a BinderInteractor. Once the
 * binder is up to date, the transcript is downloaded and parsed, sessions and rosters are gathered
 * into items, and files is posted with the recording resource. Transcript parsing continues into
 * the summary download when a summary exists, and status reports REQUESTING until both steps end.
 * meetBoard should be assigned before loadTranscript, because its binder id is read then.
 */
package meet

import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.binder.BinderInteractor
import app.binder.BinderService
import app.chatdata.Resource
import app.model.Resource as BinderFile
import app.model.User as BinderObject
import app.model.EntityBase
import app.model.UserBinder
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.belrazo.binder.ui.player.meet.TimeFormatDeserializer
import java.io.File
import java.io.FileReader

class TranscriptViewModel : ViewModel() {
    var meetBoard: UserBinder? = null

    /**
     * Held so it can be disconnected when loading again or when the ViewModel is cleared.
     */
    private var loader: BinderService? = null
    val transcripts: MutableList<MeetTranscript> = ArrayList()
    val items: MutableList<BinderObject> = ArrayList()
    var summary: String? = null

    val files = MutableLiveData<Resource<BinderFile>>()
    private val summaryStatus = MutableLiveData<Resource<Void>>()
    val status = MutableLiveData<Resource<Void>>()
    val searchMatch = MutableLiveData<Resource<SearchMatch>>()
    val searchResults = MutableLiveData<Resource<List<SearchMatch>>>()

    /**
     * Both path getters return an empty string rather than null when no board or resource is
     * present.
     */
    fun getAudioPath(): String = meetBoard?.recordResource?.url ?: ""

    fun getTranscriptPath(): String = meetBoard?.transcriptionVttResource?.url ?: ""

    /**
     * Downloads the summary and reads the whole file into summary. Every outcome, including a
     * download error or an empty path, ends with status COMPLETED, so the summary never fails the
     * load. summaryStatus is only ever set to REQUESTING.
     */
    private fun parseSummary() {
        Log.d(TAG, "parseSummary: ")
        summaryStatus.value = Resource(Resource.ResourceStatus.REQUESTING)
        meetBoard?.takeIf { it.hasMeetSummaryResource() }?.also { board ->
            board.summaryResource?.ensureContentPath(object : EntityBase.OnDownloadListener {
                override fun onProgress(fileUriStr: String?, progress: Long, total: Long) {}

                override fun onError10(requestId: String, error: Int, msg: String) {
                    status.value = Resource(Resource.ResourceStatus.COMPLETED)
                }

                override fun onComplete2(requestId: String, path: String?) {
                    if (!TextUtils.isEmpty(path)) {
                        val summaryFile = File(path)
                        summary = summaryFile.bufferedReader().use { it.readText() }
                        status.value = Resource(Resource.ResourceStatus.COMPLETED)
                    } else {
                        status.value = Resource(Resource.ResourceStatus.COMPLETED)
                    }
                }
            })
        } ?: run { status.value = Resource(Resource.ResourceStatus.COMPLETED) }
    }

    /**
     * Downloads the transcript JSON and turns each element of its transcriptions array into a
     * MeetTranscript. It then either continues with parseSummary or marks status COMPLETED. A
     * download error sets status FAILED with the error code and message.
     */
    private fun parseTranscript() {
        Log.d(TAG, "parseTranscript: ")
        transcripts.clear()
        status.value = Resource(Resource.ResourceStatus.REQUESTING)
        meetBoard?.let {
            it.transcriptionResource?.ensureContentPath(object : EntityBase.OnDownloadListener {
                override fun onProgress(fileUriStr: String?, progress: Long, total: Long) {}

                override fun onComplete2(requestId: String, path: String?) {
                    if (!TextUtils.isEmpty(path)) {
                        val reader = FileReader(path).use { JsonParser.parseReader(it) }

                        // The deserializer is registered for primitive long, so long fields of
                        // MeetTranscript are read through TimeFormatDeserializer.
                        val gson = GsonBuilder()
                            .registerTypeAdapter(Long::class.javaPrimitiveType, TimeFormatDeserializer())
                            .create()

                        reader.asJsonObject?.getAsJsonArray("transcriptions")?.let { jsonList ->
                            jsonList.forEach { jsonObject ->
                                transcripts.add(gson.fromJson(jsonObject, MeetTranscript::class.java))
                            }
                        }
                        // status stays REQUESTING while the summary loads, so observers see
                        // COMPLETED only after both files are handled.
                        meetBoard?.takeIf { it.hasMeetSummaryResource() }?.let { parseSummary() } ?: run { status.value = Resource(Resource.ResourceStatus.COMPLETED) }
                    }
                }

                override fun onError10(requestId: String, error: Int, msg: String) {
                    status.value = Resource(Resource.ResourceStatus.FAILED, error, msg)
                }
            })
        }
    }

    override fun onCleared() {
        super.onCleared()
        loader?.disconnect()
        loader = null
    }

    /**
     * Clears earlier results and disconnects any older interactor before a new fetch starts.
     */
    fun loadTranscript() {
        Log.d(TAG, "loadTranscript: ")
        transcripts.clear()
        items.clear()
        loader?.disconnect()
        loader = BinderInteractor().also { it.setBinderCallbacks(object : BinderService.BinderEventListener {
                // Runs once the binder reports it is current. items receives sessions first, then
                // rosters.
                override fun onUpToDate(local: Boolean) {
                    parseTranscript()
                    items.addAll(meetBoard?.sessions ?: emptyList())
                    items.addAll(meetBoard?.boardBinder?.rosters ?: emptyList())
                    files.value = Resource(meetBoard?.recordResource, Resource.ResourceStatus.COMPLETED)
                }
            })
        }.also { it.fetchBinderById(meetBoard?.binderId ?: "", null) }
    }

    /**
     * Wraps the match in a COMPLETED resource. Like any LiveData value assignment, it must run on
     * the main thread.
     */
    fun notifySearchMatch(match: SearchMatch) {
        Log.d(TAG, "notifySearchMatch: ")
        searchMatch.value = Resource(match, Resource.ResourceStatus.COMPLETED)
    }

    fun notifySearchResults(results: List<SearchMatch>) {
        Log.d(TAG, "notifySearchResults: ")
        searchResults.value = Resource(results, Resource.ResourceStatus.COMPLETED)
    }

    companion object {

        private const val TAG = "TranscriptViewModel"
    }
}
