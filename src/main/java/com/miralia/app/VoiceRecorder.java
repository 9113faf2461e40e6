/*
 * Records microphone audio to a file as AMR narrowband in a 3GP container, and reads a finished
 * file back as a Base64 string. startRecording creates a new MediaRecorder and keeps it in
 * mRecorder. stopRecording and release each free it and clear the field.
 */
package com.miralia.app;

import android.media.MediaRecorder;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class VoiceRecorder {

    public MediaRecorder mRecorder = null;

    public void startRecording(String mFileName)  {
        mRecorder = new MediaRecorder();
        // MediaRecorder needs the source set before the format, and the format before the file and
        // encoder, all before prepare. A different order throws IllegalStateException.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            mRecorder.prepare();
        } catch (IOException e) {
            // An unprepared recorder cannot start, so it is released and nothing is recorded.
            Log.e("Recorder", "prepare() failed");
            release();
            return;
        }
        Log.d("Before", "StartRcording");
        mRecorder.start();
    }

    public void stopRecording() {
        if(mRecorder != null) {
            // stop comes before release, which runs even when stop fails because nothing was
            // captured. Clearing the field makes repeat calls no-ops.
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                Log.e("Recorder", "stop() failed");
            }
            mRecorder.release();
            mRecorder = null;
        }
    }

    public String getRecordBytes(String record) {

        // Returned unchanged when the file can't be read or encoded, so a failure yields an empty
        // string instead of an exception.
        String content = "";
        try {
            byte[] bytes = FileUtils.readFileToByteArray(new File(record));
            // NO_WRAP produces a single line with no inserted line breaks.
            content = Base64.encodeToString(bytes, Base64.NO_WRAP).trim();
            Log.i("~~~~~~~~ Encoded: ", content);
        } catch (Exception e) {
            Log.e("audio encode execption", "");
        }

        return content;
    }

    /**
     * Frees the recorder without calling stop(), and does nothing when no recorder is held.
     */
    public void release() {
        if(mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
    }
}
