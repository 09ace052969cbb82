/*
 * Plays PCM audio queued in three rotating AudioQueueBuffer slots. After open sets the format, a
 * producer fills slots found by getEmptyQueueBuffer and calls play, which runs a PlayThread on a
 * shared pool. That thread creates a track, writes the current slot, empties it and moves to the
 * next, ending when stop is called or the next slot holds less than one block. A static list of
 * live tracks, changed only under the class lock, lets setAudioVolume set every player's volume at
 * once, while setVolume sets one player's.
 */
package com.pelsaro.speech;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AudioPlayer {

    /**
     * Every initialized track from any player, until destroyAudioTrack removes it; touched only
     * inside operationAudioTrackList.
     */
    private static List<AudioTrack> audioTrackList = new LinkedList<>();
    /**
     * Core and maximum are both 32 with an unbounded queue, so up to 32 players run at once and
     * later ones wait; idle threads end after 30 seconds (see the static block).
     */
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(32, 32,  30, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
    private static float volume = 1.0f;

    static {
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * static synchronized, so every action runs under the AudioPlayer.class lock and list changes
     * from different threads never overlap.
     */
    public static synchronized void operationAudioTrackList(Runnable action)
    {
        action.run();
    }

    public static void setAudioVolume(float v)
    {
        // Stored for tracks created later, and applied below to every live track, including those
        // whose player had called setVolume.
        volume = v;
        operationAudioTrackList(new Runnable() {
            @Override
            public void run() {
                for (ListIterator<AudioTrack> iter = audioTrackList.listIterator(); iter.hasNext(); ) {
                    AudioTrack t = iter.next();
                    t.setStereoVolume(volume, volume);
                }
            }
        });
    }

    private int audioFormatSampleRate;
    private int audioFormatChannel;
    private int audioFormatEncoding;
    private int minAudioBufSize;
    private int curBufferIndex;
    private boolean isOpened;
    private volatile boolean isPlaying;
    private AudioQueueBuffer curWorkingBuffer;
    private AudioQueueBuffer[] bufferQueue;
    private PlayThread playThread;
    private AudioTrack mAudioTrack;
    /**
     * Negative means the shared volume is used; setVolume sets it for this player only.
     */
    private float customVolume = -1.0f;

    public AudioTrack createAudioTrack()
    {
        // Sizes come from open, which must have succeeded first.
        AudioTrack t = new AudioTrack(AudioManager.STREAM_MUSIC, audioFormatSampleRate,
                audioFormatChannel, audioFormatEncoding,
                minAudioBufSize, AudioTrack.MODE_STREAM);
        // On failure the track is released and null returned, and PlayThread then clears
        // isPlaying.
        if (t.getState() == AudioTrack.STATE_INITIALIZED) {
            final AudioTrack track = t;
            operationAudioTrackList(new Runnable() {
                @Override
                public void run() {
                    audioTrackList.add(track);
                }
            });

            float lv, rv;
            if (customVolume < 0.0f) {
                lv = rv = volume;
            } else {
                lv = rv = customVolume;
            }
            t.setStereoVolume(lv, rv);

            // Started before any data arrives; in stream mode written bytes play as they are
            // written.
            t.play();
            return t;
        }

        t.release();
        return null;
    }

    public void destroyAudioTrack(final AudioTrack track)
    {
        // The track leaves the list under the lock before it is stopped and released, so a later
        // setAudioVolume no longer reaches it.
        if (null != track) {
            operationAudioTrackList(new Runnable() {
                @Override
                public void run() {
                    audioTrackList.remove(track);
                }
            });

            track.stop();
            track.release();
        }
    }

    public AudioQueueBuffer getEmptyQueueBuffer()
    {
        // While playing, the search starts after the buffer being drained and skips it. Otherwise
        // every slot is checked from index 0.
        boolean playing = isPlaying;
        // Example: playing with curBufferIndex 1 checks slots 2 then 0 and skips slot 1; when not
        // playing, slots 0, 1 and 2 are checked. null means every slot still holds at least one
        // block.
        int offset = playing ? curBufferIndex : 0;
        for (int i = playing ? 1 : 0; i < bufferQueue.length; i++) {
            int idx = (offset + i) % bufferQueue.length;
            if (bufferQueue[idx].isEmpty()) {
                return bufferQueue[idx];
            }
        }

        return null;
    }

    public boolean isPlaying()
    {
        return isPlaying;
    }

    public AudioQueueBuffer nextQueueBuffer()
    {
        // Moves cyclically, 2 to 0; the index advances even when null is returned, and null ends
        // playAudioLoop.
        curBufferIndex = ++curBufferIndex % bufferQueue.length;
        if (!bufferQueue[curBufferIndex].isEmpty()) {
            return bufferQueue[curBufferIndex];
        }

        return null;
    }

    public boolean open(int channel, int bits, int sampleRate)
    {
        if (isOpened) {
            Log.e("AudioPlayer", "Player has been opened, can't open again!");
            return false;
        }

        // Initial android buffer format
        audioFormatEncoding = AudioFormat.ENCODING_DEFAULT;
        if (bits == 16) {
            audioFormatEncoding = AudioFormat.ENCODING_PCM_16BIT;
        } else if (bits == 8) {
            audioFormatEncoding = AudioFormat.ENCODING_PCM_8BIT;
        } else {
            Log.e("AudioPlayer", "Unsuppoted bits per sample " + bits);
            return false;
        }
        audioFormatChannel = AudioFormat.CHANNEL_OUT_DEFAULT;
        if (channel == 1) {
            audioFormatChannel = AudioFormat.CHANNEL_OUT_MONO;
        } else if (channel == 2) {
            audioFormatChannel = AudioFormat.CHANNEL_OUT_STEREO;
        } else {
            Log.e("AudioPlayer", "Unsuppoted audio channel " + channel);
            return false;
        }
        audioFormatSampleRate = sampleRate;
        minAudioBufSize = AudioTrack.getMinBufferSize(audioFormatSampleRate,
                audioFormatChannel, audioFormatEncoding);

        // Three slots, each two minimum buffers long, counted in blocks of one minimum buffer.
        bufferQueue = new AudioQueueBuffer[3];
        for (int i = 0; i < bufferQueue.length; i++) {
            bufferQueue[i] = new AudioQueueBuffer(minAudioBufSize * 2, minAudioBufSize);
        }
        isOpened = true;
        return true;
    }

    public boolean play()
    {
        if (!isOpened) {
            Log.e("AudioPlayer", "Player can't play before open!");
            return false;
        }

        if (isPlaying) {
            Log.e("AudioPlayer", "Player is running, can't start playing!");
            return false;
        }

        // Playback always begins at slot 0, which is written whatever it holds, even less than one
        // block.
        curBufferIndex = 0;
        curWorkingBuffer = bufferQueue[curBufferIndex];
        isPlaying = true;
        playThread = new PlayThread();
        // The loop runs on the pool, so play returns at once.
        executor.execute(playThread);
        return true;
    }

    public void playAudioLoop(AudioTrack audioTrack)
    {
        mAudioTrack = audioTrack;
        // Each pass writes a whole slot, empties it and takes the next; the loop ends when stop
        // clears isPlaying, the next slot lacks a block, or the sleep is interrupted.
        while (isPlaying) {
            if (null == curWorkingBuffer) {
                isPlaying = false;
                break;
            } else {
                byte[] buf = curWorkingBuffer.getData();
                int size = curWorkingBuffer.getSize();
                audioTrack.write(buf, 0, size);
                curWorkingBuffer.reset();
                curWorkingBuffer = nextQueueBuffer();
            }
            try {
                // The next slot must hold a full block by the end of this 50 ms pause, or playback
                // ends.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        // Cleared so setVolume stops reaching this track once writing is over.
        mAudioTrack = null;

        // 等待较长时间后关闭，以保证语音能够完全播放。
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Emptying slots while playing ends playback after the slot currently being written.
     */
    public void resetQueueBuffer()
    {
        for (int i = 0; i < bufferQueue.length; i++) {
            bufferQueue[i].reset();
        }
    }

    public void setVolume(float v)
    {
        // Kept for tracks this player creates later, and applied at once to the current track if
        // any.
        customVolume = v;
        AudioTrack t;
        // Read once into a local because the play thread can clear mAudioTrack at any time.
        if (null != (t = mAudioTrack)) {
            t.setStereoVolume(v, v);
        }
    }

    public void stop()
    {
        // Only signals the loop; it exits after its current write and sleep, then waits 500 ms
        // before the track is destroyed.
        if (isPlaying) {
            isPlaying = false;
        }
    }

    class PlayThread implements Runnable {
        @Override
        public void run() {
            // 创建语音播放器
            final AudioTrack audioTrack = createAudioTrack();
            if (null == audioTrack) {
                Log.e("AudioPalyer", "Create audio track failed!");
                isPlaying = false;
                return;
            }
            playAudioLoop(audioTrack);
            // Runs after the loop and its 500 ms wait, whichever way the loop ended.
            destroyAudioTrack(audioTrack);
        }
    }
}
