/*
 * Drives the speech-to-text recording panel of a chat screen. It records audio through
 * SpeechRecorder, feeds each chunk's peak to a waveform, caps a recording at 120 seconds with a
 * countdown in the last ten, and passes the finished file to ChatViewModel for conversion to text.
 * Every UI change between the idle, listening and recognizing layouts also writes the matching
 * SttState into the view model, and the stop and close paths read that state back to decide what
 * to stop. Results come through resultLiveData, observed in init. Failures are routed by error
 * code to dialogs, and a connection error can rerun the request after a 15-second WorkManager
 * delay.
 */
package com.belrazo.binder.ui.chat

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.chatdata.Resource.ResourceStatus
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.widget.WaveformView
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import dialog.AlertDialogBuilder
import app.image.DurationFormatter
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import theme.ThemeColors

/**
 * The init block binds views at once, so rootView must already contain the listening panel.
 * Callers use show, performStop, performCancel, discardRecord and hideListeningContainer.
 */
class STTViewHelper(
    private val context: Context, private val rootView: View,
    private val chatViewModel: ChatViewModel, private val lifecycleOwner: LifecycleOwner
) {
    private lateinit var listeningContainer: ViewGroup
    private lateinit var waveformView: WaveformView
    private lateinit var durationText: TextView
    private lateinit var btnClose: MaterialButton
    private lateinit var btnStop: MaterialButton
    private lateinit var progressIndicator: CircularProgressIndicator
    private lateinit var countdownView: TextView
    /**
     * A value of 0 means the timer has not started yet. The first tick after a start stamps the
     * real time here, and stopRecording resets it to 0.
     */
    private var recordStartMillis = 0L
    /**
     * Bound to the main looper so the tick and the posted amplitude blocks can update views. It
     * handles only message 100, which reposts itself every 200 ms while listening.
     */
    private val handler = @SuppressLint("HandlerLeak")
    object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == 100) {
                val ms = System.currentTimeMillis()
                // setListeningState resets the start to 0, so the duration is counted from the
                // first tick rather than from the recorder start.
                if (recordStartMillis == 0L) {
                    recordStartMillis = ms
                }
                val duration = ms - recordStartMillis
                // Listening continues only while the duration is under 120000 ms and the phone is
                // not in call or communication mode. Otherwise the else branch stops the
                // recording.
                if (duration < 120 * 1000L && !isAudioInUse()) {
                    // Countdown window: at a duration of 115300 ms, remaining is 120000 - 115300 +
                    // 1000 = 5700 ms, which is then formatted in seconds.
                    if (duration >= 110 * 1000L) {
                        // show countdown view
                        val remaining: Long = 120 * 1000L - duration + 1000L // +1 second
                        val hint = context.getString(
                            R.string.recording_will_stop_in_seconds,
                            DurationFormatter.format(remaining, "s")
                        )
                        // update countdown view
                        countdownView.text = hint
                        // The visibility check makes the vibration and the view swap happen only
                        // on the first countdown tick. Later ticks only update the text.
                        if (countdownView.visibility != View.VISIBLE) {
                            // vibrate on show count down view
                            vibrate(1000L)
                            // hide waveform view
                            waveformView.visibility = View.GONE
                            // hide duration view
                            durationText.visibility = View.GONE
                            // show count down view
                            countdownView.visibility = View.VISIBLE
                        }
                    }
                    // The loop reposts only while the view model still says listening, so a change
                    // of state ends the loop even without removeCallbacksAndMessages.
                    if (chatViewModel.sttState.isListening()) {
                        sendMessageDelayed(obtainMessage(100), 200L)
                    }
                } else {
                    if (isAudioInUse())
                        Log.w(TAG, "handleMessage: audio in use!")
                    // Stopping at the limit or on a call goes through onStopClick, the same path
                    // as a user tap. The audio recorded so far is therefore still sent for
                    // recognition.
                    btnStop.performClick()
                }
                // This runs on the stopping tick as well, so the final duration stays on screen.
                showDuration(duration)
            }
        }
    }

    /**
     * bindViews must run before the observer is registered, because the observer's callbacks use
     * the lateinit views.
     */
    init {
        bindViews()
        // observe the stt state
        chatViewModel.resultLiveData.observe(lifecycleOwner, Observer { resource ->
            when (resource?.status) {
                ResourceStatus.COMPLETED -> {
                    // Clearing the flag means a later connection error shows the dialog again
                    // instead of scheduling a silent retry.
                    retryPending = false
                    setIdleState()
                    // delete the record
                    SpeechRecorder.deleteRecord()
                }
                ResourceStatus.FAILED -> {
                    // The UI is reset to idle first, then setErrorState picks a dialog for the
                    // failure code.
                    setIdleState()
                    setErrorState(resource.errorCode)
                }
                else -> {
                    Log.w(TAG, "state ignored!")
                }
            }
        })
    }

    /**
     * Called with each audio chunk from the recorder. The range is copied so the posted block does
     * not depend on buf after this call returns. The peak is computed and drawn on the main
     * thread.
     */
    private fun handleAudioBufChange(buf: ByteArray, offset: Int, length: Int) {
        val audioData = buf.copyOfRange(offset, offset + length)
        handler.post {
            val amplitude = computePeakAmplitude(audioData)
            waveformView.addAmplitude(amplitude)
        }
    }

    /**
     * bind the views.
     */
    private fun bindViews() {
        // Assigns every lateinit view field. All other methods assume this has already run.
        listeningContainer = rootView.findViewById(R.id.stt_listening_container)

        waveformView = rootView.findViewById(R.id.waveform)

        durationText = rootView.findViewById(R.id.tv_duration)

        // close
        btnClose = rootView.findViewById(R.id.btn_stt_close)
        btnClose.setOnClickListener { onCloseClick(it) }

        // stop
        btnStop = rootView.findViewById(R.id.btn_stt_stop)
        btnStop.setOnClickListener { onStopClick(it) }

        progressIndicator = rootView.findViewById(R.id.progressIndicator)

        countdownView = rootView.findViewById(R.id.tv_countdown)
    }

    /**
     * Hide the listening container.
     */
    fun hideListeningContainer() {
        listeningContainer.visibility = View.GONE
    }

    /**
     * Only MODE_IN_CALL and MODE_IN_COMMUNICATION count as busy. Every other audio mode lets
     * recording start or continue.
     */
    private fun isAudioInUse(): Boolean {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val mode = audioManager.mode
        val isInUse = mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION
        return isInUse
    }

    /**
     * Set when the user taps Retry on the connection error dialog. If that retry fails the same
     * way, checkInternetConnection schedules a delayed retry instead of showing another dialog.
     */
    private var retryPending = false

    /**
     * Id of the pending delayed retry, kept so that show and the close button can cancel it.
     */
    private var retryWorkRequestId: UUID? = null

    private fun cancelScheduledRetry() {
        retryWorkRequestId?.let { WorkManager.getInstance(context).cancelWorkById(it) }
        retryWorkRequestId = null
    }

    private fun setErrorState(errorCode: Int) {
        Log.d(TAG, "setErrorState: errorCode=${errorCode}")
        // Code 3000 goes to the connection path, 4 and 11 to a timeout dialog with Retry, and 100
        // and 101 to a not-recognized message. Any other code gets the generic dialog, whose
        // buttons delete the record.
        when (errorCode) {
            3000 -> {
                Log.d(TAG, "setErrorState: retryClicked=${retryPending}")
                checkInternetConnection()
            }
            4, 11 -> {
                val string = context.getString(R.string.ai_server_timeout)
                showErrorWithRetry(string)
            }
            100, 101 -> {
                val string = context.getString(R.string.text_not_recognized)
                showMessageDialog(string)
            }
            else -> {
                AndroidUtils.showGenericErrorDialogWithListener(context) { dialog, which ->
                    onErrorDialogClick(
                        dialog,
                        which
                    )
                }
            }
        }
    }

    /**
     * Also writes STT_IDLE, so a later stopRecording call only logs.
     */
    private fun setIdleState() {
        Log.d(TAG, "setIdleState: ")
        btnClose.iconTint =
            ColorStateList.valueOf(ThemeColors.resolveColor(context, R.attr.colorPrimary, 0))
        if (countdownView.visibility != View.GONE) {
            countdownView.visibility = View.GONE
        }
        listeningContainer.visibility = View.GONE
        chatViewModel.sttStateLiveData.value = SttState.STT_IDLE
    }

    private fun setListeningState() {
        Log.d(TAG, "setListeningState: ")
        // handleAudioBufChange is registered as the recorder's audio callback.
        val startResult = SpeechRecorder.startRecording(this::handleAudioBufChange)
        Log.d(TAG, "setListeningState: state=$startResult")
        when (startResult) {
            // On these failure results no state is written and the tick loop is not started. Any
            // result not listed is treated as a successful start.
            MicStartResult.UNKNOWN, MicStartResult.INIT_FAILED -> {
                AndroidUtils.showGenericErrorDialog(context)
            }
            MicStartResult.MIC_IN_USE -> {
                val string = context.getString(R.string.mic_in_use_error)
                showMessageDialog(string)
            }
            else -> {
                Log.d(TAG, "setListeningState: ignored!")
                progressIndicator.visibility = View.GONE
                btnStop.visibility = View.VISIBLE
                val primaryColor = R.attr.colorPrimary
                btnClose.iconTint = ColorStateList.valueOf(ThemeColors.resolveColor(context, primaryColor, 0))
                waveformView.isEnabled = true
                if (countdownView.visibility != View.GONE) {
                    countdownView.visibility = View.GONE
                }
                if (waveformView.visibility != View.VISIBLE) {
                    waveformView.visibility = View.VISIBLE
                }
                if (durationText.visibility != View.VISIBLE) {
                    durationText.visibility = View.VISIBLE
                }
                durationText.setTextColor(ThemeColors.resolveViewColor(durationText, primaryColor))
                recordStartMillis = 0L
                // When called on the main thread, this only queues the first tick. The tick runs
                // after the state below is set to LISTENING, so its isListening check passes and
                // the loop keeps going.
                handler.sendEmptyMessage(100)
                chatViewModel.sttStateLiveData.value = SttState.STT_LISTENING
            }
        }
    }

    /**
     * set the recognizing state
     * @param retry true for retry recognizing, false for normal recognizing.
     */
    private fun setRecognizingState(retry: Boolean) {
        // With retry true this only switches the views. With retry false it also measures the
        // recording and either discards it or sends it.
        Log.d(TAG, "setRecognizingState: ")
        progressIndicator.visibility = View.VISIBLE
        progressIndicator.isIndeterminate = true
        btnStop.visibility = View.GONE
        btnClose.iconTint = ColorStateList
            .valueOf(ThemeColors.resolveColor(context, R.attr.colorOnSurfaceVariant, 0))
        waveformView.isEnabled = false
        if (waveformView.visibility != View.VISIBLE) {
            waveformView.visibility = View.VISIBLE
        }
        if (countdownView.visibility != View.GONE) {
            countdownView.visibility = View.GONE
        }
        if (durationText.visibility != View.VISIBLE) {
            durationText.visibility = View.VISIBLE
        }
        durationText.setTextColor(ThemeColors.resolveViewColor(durationText, R.attr.colorOutline))

        if (retry) {
            // show the listening container
            if (listeningContainer.visibility != View.VISIBLE) {
                listeningContainer.visibility = View.VISIBLE
            }
        } else {
            // check the duration, delete short record
            val duration = System.currentTimeMillis() - recordStartMillis
            Log.d(TAG, "setRecognizingState: duration=$duration")
            if (duration < 1000L) {
                Log.d(TAG, "setRecognizingState: too short!")
                // This must run before setIdleState. stopRecording acts only while the state is
                // still LISTENING, and would only log afterwards.
                stopRecording(true)
                setIdleState()
                val string = context.getString(R.string.recordings_too_short)
                showMessageDialog(string)
            } else {
                // Passing false keeps the file, so startRecognizing can send
                // SpeechRecorder.recordPath.
                stopRecording(false)
                startRecognizing()
            }
        }
    }

    /**
     * Dismiss deletes the record. Retry resends the existing file through retry.
     */
    private fun showErrorWithRetry(msg: String) {
        showRetryDialog(msg) { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_NEGATIVE -> {
                    SpeechRecorder.deleteRecord()
                }
                DialogInterface.BUTTON_POSITIVE -> {
                    retry()
                }
            }
        }
    }

    /**
     * schedule a retry if one is pending, otherwise show the connection error dialog.
     */
    private fun checkInternetConnection() {
        Log.d(TAG, "checkInternetConnection: ")
        // Taken on a second connection failure after the user chose Retry. The flag is cleared, so
        // the scheduled attempt is the only automatic one.
        if (retryPending) {
            retryPending = false
            scheduleRecognizing(context)
        } else {
            // Freezes the indicator at a half-filled ring while the dialog is open.
            progressIndicator.isIndeterminate = false
            progressIndicator.progress = 50
            val msg =
                context.getString(R.string.ai_server_connection_error)
            showRetryDialog(msg) { dialog, which ->
                when (which) {
                    DialogInterface.BUTTON_NEGATIVE -> {
                        Log.d(TAG, "click dismiss")
                        setIdleState()
                        SpeechRecorder.deleteRecord()
                        retryPending = false
                    }
                    DialogInterface.BUTTON_POSITIVE -> {
                        Log.d(TAG, "click retry")
                        // Set before retry(). If startRecognizing then finds no network, it comes
                        // straight back here and takes the scheduling branch.
                        retryPending = true
                        retry()
                    }
                }
            }
        }
    }

    /**
     * show the error dialog with dismiss and retry buttons.
     */
    private fun showRetryDialog(
        msg: String,
        onClickListener: DialogInterface.OnClickListener?
    ) {
        // Both buttons share one listener, and callers switch on which. The dialog cannot be
        // cancelled, so it closes only through a button.
        AlertDialogBuilder(context)
            .setMessage(msg)
            .setNegativeButton(R.string.Dismiss, onClickListener)
            .setPositiveButton(
                R.string.Retry,
                onClickListener
            )
            .setCancelable(false)
            .show()
    }

    /**
     * Its single Dismiss button deletes the record.
     */
    private fun showMessageDialog(message: String) {
        AlertDialogBuilder(context)
            .setMessage(message)
            .setPositiveButton(R.string.Dismiss) { dialog, which ->
                SpeechRecorder.deleteRecord()
            }
            .setCancelable(false)
            .show()
    }

    private fun startRecognizing() {
        Log.d(TAG, "startRecognizing: ")
        // With no network, this takes the same path as a server connection error, before the state
        // is set to recognizing.
        if (!AndroidUtils.isNetworkConnected(context)) {
            checkInternetConnection()
            return
        }
        // change the state to recognizing
        chatViewModel.sttStateLiveData.value = SttState.STT_RECOGNIZING
        val audioPath = SpeechRecorder.recordPath
        // Only a non-empty path is sent. The !! below relies on this check.
        if (!TextUtils.isEmpty(audioPath)) {
            // convert the record to text
            chatViewModel.toText(audioPath!!)
        }
    }

    /**
     * update the recording duration.
     *
     * @param duration the duration in milliseconds
     */
    private fun showDuration(duration: Long) {
        // update the duration
        durationText.text = DurationFormatter.format(duration, "mm:ss")
    }

    /**
     * retry the AI transferring Text.
     */
    private fun retry() {
        Log.d(TAG, "retry: ")
        // Shows the recognizing views first, then checks that the recorded file still exists
        // before sending it again.
        setRecognizingState(true)
        // check if the audio file exist
        val filePath = SpeechRecorder.recordPath ?: ""
        if (File(filePath).exists()) {
            startRecognizing()
        } else {
            Log.d(TAG, "retry: invalid record file!")
            setIdleState()
        }
    }

    /**
     * click close button to stop listening.
     */
    private fun onCloseClick(view: View) {
        // The pending delayed retry is cancelled first, so it cannot resend after close.
        // stopRecording(true) then either discards the recording or cancels recognition, depending
        // on the current state.
        cancelScheduledRetry()
        stopRecording(true)
        setIdleState()
    }

    /**
     * click stop button to recognizing.
     */
    private fun onStopClick(view: View) {
        // Acts only while listening. A repeated tap, or the tick's performClick after the state
        // has changed, does nothing.
        if (chatViewModel.sttState.isListening()) {
            setRecognizingState(false)
        }
    }

    /**
     * perform the cancel operation.
     */
    fun performCancel() {
        Log.d(TAG, "performCancel: ")
        // Goes through the button's click listener, so it follows exactly the same path as a tap.
        btnClose.performClick()
    }

    /**
     * perform the stop operation.
     */
    fun performStop() {
        Log.d(TAG, "performStop: ")
        btnStop.performClick()
    }

    /**
     * show all views when start recording.
     */
    fun show() {
        // Any scheduled retry is cancelled before a new recording can begin.
        cancelScheduledRetry()
        if (isAudioInUse()) {
            Log.w(TAG, "show: mic in use!")
            val string = context.getString(R.string.mic_in_use_error)
            showMessageDialog(string)
        } else {
            // Clears the waveform so amplitudes from the previous recording are not shown again.
            waveformView.clear()
            listeningContainer.visibility = View.VISIBLE
            setListeningState()
        }
    }

    /**
     * discard the record.
     */
    fun discardRecord() {
        Log.d(TAG, "discardRecord: ")
        stopRecording(true)
    }

    /**
     * Branches on the view model state. While listening, it stops the recorder, resets the timer
     * and removes queued ticks as well as pending amplitude posts. While recognizing, it deletes
     * the file and cancels the request.
     */
    private fun stopRecording(discard: Boolean) {
        Log.d(TAG, "stopRecording: discard=$discard")
        if (chatViewModel.sttState.isListening()) {
            SpeechRecorder.stopRecording(discard)
            recordStartMillis = 0L
            // clear the handler message
            handler.removeCallbacksAndMessages(null)
        } else if (chatViewModel.sttState.isRecognizing()) {
            Log.d(TAG, "stopRecording: cancel recognizing")
            SpeechRecorder.deleteRecord()
            chatViewModel.cancelRecognizing()
        } else {
            Log.w(TAG, "stopRecording: current state is ${chatViewModel.sttState}")
        }
    }

    /**
     * vibrate the device.
     * @param milliseconds the duration of vibration in milliseconds
     */
    private fun vibrate(milliseconds: Long) {
        // on android 12+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager =
                context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            // use default vibrator
            val vibrator = vibratorManager.defaultVibrator
            // -1 is VibrationEffect.DEFAULT_AMPLITUDE, the device's default strength.
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, -1))
        } else {
            @Suppress("DEPRECATION")
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // check if the android version
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, -1))
            } else {
                // Below API 26 only the millisecond overload exists.
                vibrator.vibrate(milliseconds)
            }
        }
    }

    /**
     * on click the error dialog button.
     */
    private fun onErrorDialogClick(dialog: DialogInterface, which: Int) {
        // Both buttons of the generic error dialog only delete the record.
        SpeechRecorder.deleteRecord()
    }


    /**
     * Reads byte pairs as signed 16-bit little-endian samples. The low byte is masked to unsigned,
     * and the high byte keeps its sign through toInt before the shift. For example, bytes
     * 0x00,0x80 give -32768, whose abs is 32768, and 0xFF,0x7F give 32767. The result therefore
     * lies in 0..32768.
     */
    private fun computePeakAmplitude(audioData: ByteArray): Int {
        var max = 0
        // 16-bit little-endian samples
        for (i in audioData.indices step 2) {
            val sample = (audioData[i].toInt() and 0xFF) or (audioData[i + 1].toInt() shl 8)
            val amplitude = abs(sample)
            if (amplitude > max) {
                max = amplitude
            }
        }
        return max
    }

    /**
     * Does no work and reports success. Its completion is the signal that the observer in
     * scheduleRecognizing waits for after the initial delay.
     */
    class RecognizingWorker(context: Context, params: WorkerParameters) :
        Worker(context, params) {
        override fun doWork(): Result {
            Log.d(TAG, "doWork: ")
            return Result.success()
        }
    }

    /**
     * Schedule the retry work after 15 seconds.
     * @param context the context
     */
    private fun scheduleRecognizing(context: Context) {
        Log.d(TAG, "scheduleRecognizingWorker: ")
        // With NOT_REQUIRED, the work finishes after the delay whatever the connectivity. retry
        // then checks the network again through startRecognizing.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
            .build()
        val workRequest: OneTimeWorkRequest = OneTimeWorkRequest.Builder(
            RecognizingWorker::class.java
        )
            .setInitialDelay(15, TimeUnit.SECONDS)
            .setConstraints(constraints)
            .build()
        // Stored before enqueueing so cancelScheduledRetry can cancel it.
        retryWorkRequestId = workRequest.id
        WorkManager.getInstance(context)
            .getWorkInfoByIdLiveData(workRequest.id).observe(lifecycleOwner, Observer {
                val state = it?.state
                Log.d(TAG, "scheduleRecognizingWorker: state=$state")
                // get success message
                if (state == WorkInfo.State.SUCCEEDED) {
                    retry()
                }
            })
        WorkManager.getInstance(context).enqueue(workRequest)
        // Shows the recognizing views while waiting for the delay.
        setRecognizingState(true)
    }

    companion object {
        private const val TAG = "STTViewHelper"
    }
}
