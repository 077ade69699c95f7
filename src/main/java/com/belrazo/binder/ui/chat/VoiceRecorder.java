/*
 * Records voice messages from the microphone as AAC in an MPEG-4 file through one shared instance,
 * which the holder class creates lazily. createOutputFile picks a new path and must run before
 * startRecording, which reads filePath. startRecording takes audio focus, starts the recorder and
 * turns user interaction on. stopRecording stops and releases the recorder, turns interaction off,
 * deletes the file when the recording is cancelled and gives focus back. recorder is null whenever
 * nothing is recording, so a second stopRecording returns at once.
 */
package com.belrazo.binder.ui.chat;

import app.core2.ApplicationDelegate;

import android.media.AudioManager;
import android.media.MediaRecorder;
import android.text.TextUtils;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;

import app.audio.SpeakerDevice;

public class VoiceRecorder {

    private static final String TAG = "k";
    private MediaRecorder recorder;
    private String filePath;
    /**
     * Only logs focus changes; a loss of focus does not stop the recording.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    Log.d(TAG, "onAudioFocusChange(), focusChange:{}", focusChange);
                }
            };
    private String recordingDir;
    private SpeakerDevice focusRequest;

    private VoiceRecorder() {
        focusRequest = new SpeakerDevice(
                ApplicationDelegate.getContext(),
                false,
                AndroidUtils.hasTelephony(ApplicationDelegate.getContext()));
    }

    public static VoiceRecorder getInstance() {
        return VoiceRecorder.InstanceHolder.INSTANCE;
    }

    /**
     * With no directory set, the log directory is used. Each call makes a new name of the form
     * chat/voice<ms>.m4a under it and creates the chat folder and an empty file. An IOException is
     * only printed, and filePath is set to the path either way.
     */
    public void createOutputFile() {
        if (recordingDir == null || TextUtils.isEmpty(recordingDir)) {
            recordingDir = ApplicationDelegate.getLogDirectory();
        }
        String fileName = "chat/"
                + "voice" + System.currentTimeMillis() + ".m4a";
        File outputFile = new File(recordingDir, fileName);
        if (!outputFile.exists()) {
            outputFile.getParentFile().mkdirs();
            try {
                boolean isNewFile = outputFile.createNewFile();
                Log.d(TAG, "create new file is ={}", isNewFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        filePath = outputFile.getAbsolutePath();
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * MediaRecorder needs its source, output format, encoder and output file set, and prepare
     * called, before start, so these steps keep that order. The method returns false, with the
     * recorder released and null, when focus is refused or any step throws.
     */
    public boolean startRecording() {
        boolean sucess = true;
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        boolean hasFocus = focusRequest.requestAudioFocus2(focusListener);
        // Focus was not granted here, so it returns without abandoning focus.
        if (!hasFocus) {
            sucess = false;
            Log.w(TAG, "request audio focus failed.");
            recorder.release();
            recorder = null;
            return sucess;
        }
        Log.d(TAG, "request audio focus successful.");
        try {
            recorder.setOutputFile(filePath);
            recorder.prepare();
            recorder.start();
            ApplicationDelegate.getInstance().setUserInteractionEnabled(true);
        } catch (IllegalStateException e) {
            sucess = false;
            Log.e(TAG, "start recording error", e);
            recorder.release();
            recorder = null;
        } catch (IOException e) {
            sucess = false;
            Log.e(TAG, "start recording error", e);
            recorder.release();
            recorder = null;
        } catch (RuntimeException e) {
            sucess = false;
            Log.e(TAG, "start recording error", e);
            recorder.release();
            recorder = null;
        }
        // Only the exception paths arrive here with sucess false; focus was granted on them, so it
        // is given back.
        if (!sucess) {
            focusRequest.abandonAudioFocus2(focusListener);
        }
        return sucess;
    }

    /**
     * MediaRecorder.stop can throw, for example when no audio data has been written yet. Any
     * Throwable is therefore logged, and the finally block still releases the recorder, clears the
     * field and turns interaction off.
     */
    public void stopRecording(boolean isCanceled) {
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
        } catch (Throwable e) {
            Log.e(TAG, "AudioRecorder", "stop()", e);
        } finally {
            recorder.release();
            recorder = null;
            ApplicationDelegate.getInstance().setUserInteractionEnabled(false);
        }
        // Only a cancelled recording's file is deleted; filePath still holds the old path
        // afterwards.
        if (isCanceled && !TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists()) {
                boolean isDeleted = file.delete();
                Log.d(TAG, "file is deleted={}", isDeleted);
            }
        }
        focusRequest.abandonAudioFocus2(focusListener);
    }

    private static class InstanceHolder {
        private static final VoiceRecorder INSTANCE = new VoiceRecorder();
    }


}
