/*
 * Records microphone PCM into three rotating AudioQueueBuffer slots for a consumer to drain. open
 * fixes the format and sizes each slot at five minimum buffers. record finds the foreground
 * activity through reflection on ActivityThread, asks for RECORD_AUDIO if it is missing, then
 * clears the slots and starts a RecordThread. That thread appends each read to the current slot
 * and moves on once it is full, stopping when stop clears isRecording or no empty slot is left.
 * Consumers find filled slots with getFullQueueBuffer and empty them with reset.
 */
package com.pelsaro.speech;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.ArrayMap;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class AudioRecorder {
    /**
     * Never assigned here, so the permission request always uses request code 0.
     */
    private static int MY_PERMISSIONS_REQUEST_RECORD_AUDIO;
    private int audioFormatSampleRate;
    private int audioFormatChannel;
    private int audioFormatEncoding;
    private int minAudioBufSize;
    private int curBufferIndex;
    private boolean isOpened;
    private volatile boolean isRecording;
    private AudioQueueBuffer curWorkingBuffer;
    private AudioQueueBuffer[] bufferQueue;

    public static Activity getTopActivity(){
        Log.i("activity", "[getTopActivity]");
        try {
            // Reads ActivityThread internals by reflection; any failure is caught below and yields
            // null.
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map activities;
            // Below API 19 the field is cast to HashMap, from 19 on to ArrayMap.
            if (Build.VERSION.SDK_INT < 19) {
                activities = (HashMap) activitiesField.get(activityThread);
            } else {
                activities = (ArrayMap) activitiesField.get(activityThread);
            }
            if (activities.size() < 1)
                return null;
            // Returns the first record whose paused flag is false, in the map's value order; null
            // if every activity is paused.
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    public AudioQueueBuffer getFullQueueBuffer()
    {
        // Starting at 1 skips the slot being written; with curBufferIndex 0 it checks slot 1, then
        // slot 2.
        for (int i = 1; i < bufferQueue.length; i++) {
            int idx = (curBufferIndex + i) % bufferQueue.length;
            if (!bufferQueue[idx].isEmpty()) {
                return bufferQueue[idx];
            }
        }

        return null;
    }

    public AudioQueueBuffer nextQueueBuffer()
    {
        int idx = (curBufferIndex + 1) % bufferQueue.length;
        // Advances only when the next slot has been drained; otherwise the index stays and null is
        // returned, which stops recording.
        if (bufferQueue[idx].isEmpty()) {
            curBufferIndex = idx;
            return bufferQueue[idx];
        }

        return null;
    }

    public boolean open(int channel, int bits, int sampleRate)
    {
        if (isOpened) {
            Log.e("AudioRecorder", "Recorder has been opened, can't open again!");
            return false;
        }

        // Initial android buffer format
        audioFormatEncoding = AudioFormat.ENCODING_DEFAULT;
        if (bits == 16) {
            audioFormatEncoding = AudioFormat.ENCODING_PCM_16BIT;
        } else if (bits == 8) {
            audioFormatEncoding = AudioFormat.ENCODING_PCM_8BIT;
        } else {
            Log.e("AudioRecorder", "Unsuppoted bits per sample " + bits);
            return false;
        }
        audioFormatChannel = AudioFormat.CHANNEL_IN_DEFAULT;
        if (channel == 1) {
            audioFormatChannel = AudioFormat.CHANNEL_IN_MONO;
        } else if (channel == 2) {
            audioFormatChannel = AudioFormat.CHANNEL_IN_STEREO;
        } else {
            Log.e("AudioRecorder", "Unsuppoted audio channel " + channel);
            return false;
        }
        audioFormatSampleRate = sampleRate;
        minAudioBufSize = AudioRecord.getMinBufferSize(audioFormatSampleRate,
                audioFormatChannel, audioFormatEncoding);

        bufferQueue = new AudioQueueBuffer[3];
        for (int i = 0; i < bufferQueue.length; i++) {
            // Each read is at most one minimum buffer, so with full reads a slot becomes full
            // after five: at size 5*min no block of room is left.
            bufferQueue[i] = new AudioQueueBuffer(minAudioBufSize * 5, minAudioBufSize);
        }
        isOpened = true;
        return true;
    }

    public boolean record()
    {
        Activity topActivity = getTopActivity();
        if (topActivity == null)
            return false;
        if (ContextCompat.checkSelfPermission(topActivity,
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous and record returns false, so it must be called again
            // once the permission is granted.
            ActivityCompat.requestPermissions(topActivity,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
            return false;
        }
        if (!isOpened) {
            Log.e("AudioRecorder", "Recorder can't play before open!");
            return false;
        }

        if (isRecording) {
            Log.e("AudioRecorder", "Recorder is running, can't start record!");
            return false;
        }

        // Slots are cleared at each start, so data a consumer has not read from an earlier
        // recording is lost.
        for (int i = 0; i < bufferQueue.length; i++) {
            bufferQueue[i].reset();
        }
        curBufferIndex = 0;
        curWorkingBuffer = bufferQueue[curBufferIndex];
        isRecording = true;
        (new RecordThread()).start();
        return true;
    }

    public void stop()
    {
        isRecording = false;
    }

    class RecordThread extends Thread {
        @Override
        public void run() {
            AudioRecord audioRecord = null;
            try {
                // One minimum buffer, matching the most read per call below.
                byte[] audioData = new byte[minAudioBufSize];

                audioRecord = new AudioRecord(
                        MediaRecorder.AudioSource.MIC,
                        audioFormatSampleRate,
                        audioFormatChannel,
                        audioFormatEncoding,
                        minAudioBufSize);

                audioRecord.startRecording();
                while(isRecording) {
                    int readSize = audioRecord.read(audioData, 0, minAudioBufSize);
                    // Reads of zero or error codes are skipped and the loop keeps polling.
                    if (readSize > 0) {
                        curWorkingBuffer.appendData(audioData, readSize);
                        if (curWorkingBuffer.isFull()) {
                            curWorkingBuffer = nextQueueBuffer();
                            if (null == curWorkingBuffer) {
                                Log.e("RecordThread", "No empty queue buffer to queue audio data! Stop!");
                                // The filled slots keep their data for the consumer; only
                                // recording stops.
                                isRecording = false;
                            }
                        }
                    }
                }

                // Reached only on a normal exit; failures release the recorder in the catch.
                audioRecord.stop();
                audioRecord.release();
            } catch (Throwable t) {
                // Any failure, including recorder creation, ends the thread, frees the recorder
                // and clears isRecording.
                t.printStackTrace();
                isRecording = false;
                if (null != audioRecord) {
                    audioRecord.release();
                }
            }
        }
    }
}
