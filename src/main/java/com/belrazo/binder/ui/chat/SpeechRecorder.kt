/*
 * Records 16-bit mono PCM from the microphone at 44.1 kHz into a timestamped WAV file, and can
 * also stream each chunk to a callback the caller supplies. startRecording sets up the shared
 * AudioRecord, creates the file and starts a reader thread. That thread writes a placeholder
 * 44-byte header, copies samples while the volatile recording flag is true, then patches the size
 * fields. stopRecording clears the flag and stops the recorder from the caller's thread, and it
 * waits for the reader only when the recording is discarded, before deleting the file. All state
 * lives in this singleton and is shared by every caller.
 */
package com.belrazo.binder.ui.chat

import kotlin.text.Charsets
import app.core2.ApplicationDelegate
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder.AudioSource
import android.text.TextUtils
import com.belrazo.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object SpeechRecorder {
    /**
     * These three values must match the header written by recordAudioToFile, which passes 1
     * channel and 16 bits; at 44100 Hz that gives 88200 bytes per second.
     */
    private const val SAMPLE_RATE = 44100
    private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
    private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
    private var audioRecord: AudioRecord? = null
    /**
     * Holds the minimum buffer size reported by AudioRecord; the reader's chunk array has this
     * size, so each read returns at most this many bytes.
     */
    private var bufferSize = 0
    /**
     * Written by stopRecording on the caller's thread and polled by the reader thread's loop, so
     * changes must be visible across threads.
     */
    @Volatile
    private var recording = false
    private var readerThread: Thread? = null
    /**
     * Called on the reader thread with buffer, offset and length; the same buffer is refilled by
     * the next read, so a callback that keeps the data must copy it.
     */
    private var audioCallback: ((ByteArray, Int, Int) -> Unit)? = null
    /**
     * Absolute path of the latest file; it stays set after stopRecording unless the record is
     * discarded or deleteRecord runs.
     */
    var recordPath: String? = null
        private set

    private fun createRecordFile() {
        // The yyMMddHHmmss pattern has one-second resolution, so two recordings started within the
        // same second share a path and the later one overwrites the earlier.
        val fileName = "record_" + (SimpleDateFormat("yyMMddHHmmss", Locale.getDefault()).format(Date()) + ".wav")
        val file = File(ApplicationDelegate.getLogDirectory() + File.separator + "chat", fileName)
        if (!file.exists()) {
            val parent = file.parentFile
            parent?.mkdirs()
            try {
                // A failure here is only logged, and recordPath is still assigned below.
                file.createNewFile()
            } catch (e: IOException) {
                Log.e("MXSpeechRecognizer", "createRecordPath: $e")
            }
        }
        recordPath = file.absolutePath
    }

    private fun initializeRecorder(): Boolean {
        var initResult = true
        Log.d("MXSpeechRecognizer", "initialize: ")
        val minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT)

        bufferSize = minBufferSize
        // getMinBufferSize reports unsupported parameters or a failed query through these error
        // codes instead of a size.
        if (bufferSize == AudioRecord.ERROR || bufferSize == AudioRecord.ERROR_BAD_VALUE) {
            initResult = false
            Log.e("MXSpeechRecognizer", "Buffer size error: $bufferSize")
        }
        audioRecord = AudioRecord(AudioSource.MIC, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize)
        // A constructed AudioRecord can still fail to initialize; it is then released and the
        // field cleared so no half-built recorder is kept.
        if (audioRecord!!.state != AudioRecord.STATE_INITIALIZED) {
            initResult = false
            audioRecord?.release()
            audioRecord = null
            Log.e("MXSpeechRecognizer", "Audio Record initialization failed")
        }
        return initResult
    }

    private fun recordAudioToFile(audioRecord: AudioRecord) {
        val audioData = ByteArray(bufferSize)
        var outputStream: FileOutputStream? = null
        try {
            val recordFile = File(recordPath!!)
            outputStream = FileOutputStream(recordFile)
            // The header goes first with zeroed size fields, because the total length is only
            // known after the loop ends.
            writeWavHeader(outputStream, SAMPLE_RATE, 1, 16)
            while (recording) {
                // Blocking read; results of zero or below, which include error codes, are skipped,
                // and the loop ends once stopRecording clears the flag.
                val bytesRead = audioRecord.read(audioData, 0, audioData.size)
                if (bytesRead > 0) {
                    audioCallback?.invoke(audioData, 0, bytesRead)
                    outputStream.write(audioData, 0, bytesRead)
                }
            }
            // Update the WAV header with the correct file size and audio data size.
            updateWavHeader(recordFile)
        } catch (e: IOException) {
            // Any IOException, including one from updateWavHeader, lands here and may leave a file
            // whose header sizes are still zero.
            Log.e("MXSpeechRecognizer", "startRecording: $e")
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close()
                } catch (e: IOException) {
                    Log.e("MXSpeechRecognizer", "startRecording: $e")
                }
            }
        }
    }

    /**
     * Runs after all samples are written and assumes the 44-byte layout from writeWavHeader;
     * RandomAccessFile.writeInt writes big-endian, so each value is byte-reversed to store it
     * little-endian.
     */
    private fun updateWavHeader(wavFile: File) {
        val file = RandomAccessFile(wavFile, "rw")
        // toInt limits this to files under 2 GiB, about 6.7 hours at 88200 bytes per second.
        val fileSize = wavFile.length().toInt()

        // Update sub_chunk2_size (audio data size); WAV fields are little-endian
        file.seek(40) // sub_chunk2_size is at offset 40
        // Example: a 88244-byte file, one second of audio, gives a data size of 88200 here and a
        // RIFF chunk size of 88236 below.
        file.writeInt(Integer.reverseBytes(fileSize - 44))

        // Update chunk_size (file size - 8)
        file.seek(4) // chunk_size is at offset 4
        file.writeInt(Integer.reverseBytes(fileSize - 8))
        file.close()
    }

    private fun writeWavHeader(out: FileOutputStream, sampleRate: Int, channels: Int, bitsPerSample: Int) {
        val header = ByteBuffer.allocate(44)
        // RIFF stores multi-byte numbers little-endian; the four-character tags are written as raw
        // bytes, so byte order does not affect them.
        header.order(ByteOrder.LITTLE_ENDIAN)

        // RIFF/WAVE header
        header.put("RIFF".toByteArray(Charsets.UTF_8))
        header.putInt(0) // chunk_size, to be updated later when we know the total file size
        header.put("WAVE".toByteArray(Charsets.UTF_8))

        // format chunk
        header.put("fmt ".toByteArray(Charsets.UTF_8))
        header.putInt(16) // sub_chunk1_size for PCM
        header.putShort(1.toShort()) // audio_format: 1 for PCM
        header.putShort(channels.toShort()) // num_channels
        header.putInt(sampleRate) // sample_rate
        // For mono 16-bit at 44100 Hz this is 44100 * 1 * 16 / 8 = 88200.
        header.putInt(sampleRate * channels * bitsPerSample / 8) // byte_rate
        // Bytes per sample frame, here 1 * 16 / 8 = 2.
        header.putShort((channels * bitsPerSample / 8).toShort()) // block_align
        header.putShort(bitsPerSample.toShort()) // bits_per_sample

        // data chunk
        header.put("data".toByteArray(Charsets.UTF_8))
        header.putInt(0) // sub_chunk2_size, to be updated later when we know the total data size

        // Write header to file
        out.write(header.array(), 0, 44)
    }

    /**
     * Removes the current file if there is one and clears recordPath in every case; a failed
     * delete is only logged.
     */
    fun deleteRecord() {
        Log.d("MXSpeechRecognizer", "deleteRecord: ")
        if (!TextUtils.isEmpty(recordPath)) {
            val file = File(recordPath)
            if (file.exists()) {
                val deleted = file.delete()
                if (!deleted) {
                    Log.w("MXSpeechRecognizer", "discardRecord: delete file failed")
                }
            }
        }
        recordPath = null
    }

    val isRecording: Boolean
        get() = recording

    /**
     * Returns INIT_FAILED when no usable AudioRecord could be built, MIC_IN_USE when the recorder
     * did not enter the recording state, and otherwise SUCCESS with the reader thread started; the
     * callback and file are set up before recording begins so the reader always finds them.
     */
    fun startRecording(audioCallback: ((ByteArray, Int, Int) -> Unit)?): MicStartResult {
        if (!initializeRecorder()) {
            Log.w("MXSpeechRecognizer", "startRecording: initialization failed")
            return MicStartResult.INIT_FAILED
        }
        SpeechRecorder.audioCallback = audioCallback
        createRecordFile()
        Log.d("MXSpeechRecognizer", "startRecording: ")
        val recorder = audioRecord
        if (recorder != null) {
            // Set before the reader thread starts so its loop condition already holds.
            recording = true
            recorder.startRecording()
            // A recorder that fails to enter RECORDSTATE_RECORDING here is reported as the
            // microphone being in use.
            if (recorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                return MicStartResult.MIC_IN_USE
            }
            readerThread = Thread { recordAudioToFile(recorder) }
            readerThread!!.start()
        }
        return MicStartResult.SUCCESS
    }

    /**
     * Clearing the flag before stop lets the reader leave its loop once its read on the stopped
     * recorder returns.
     */
    fun stopRecording(discardRecord: Boolean) {
        Log.d("MXSpeechRecognizer", "stopRecording: ")
        if (audioRecord != null) {
            recording = false
            audioRecord!!.stop()
            audioRecord!!.release()
        }
        audioRecord = null
        if (discardRecord) {
            // Waiting lets the reader finish its last write and header update before the file is
            // deleted; when not discarding, the method returns without waiting, so the header may
            // still be patched after it returns.
            readerThread?.join()
            deleteRecord()
        }
        readerThread = null
        audioCallback = null
    }
}
