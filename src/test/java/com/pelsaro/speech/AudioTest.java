/*
 * Plays and records voice through Robolectric's audio shadows and checks the AudioQueueBuffer
 * block arithmetic. Playback bytes are caught by a listener on every AudioTrack write, and
 * recording reads from a source that fills each read with 5. Both shadow hooks are static, so
 * tearDown removes them after each test.
 */
package com.pelsaro.speech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;

import com.pelsaro.game.GameTest;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 20 and 21: voice played and recorded through the buffer queue. */
public class AudioTest extends GameTest {
	/**
	 * Guarded by its own lock because the test polls it while writes may arrive from another
	 * thread.
	 */
	private final ByteArrayOutputStream written = new ByteArrayOutputStream();
	/**
	 * The last track written to, kept so its volume can be read.
	 */
	private final AtomicReference<AudioTrack> track = new AtomicReference<AudioTrack>();
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener = new ShadowAudioTrack.OnAudioDataWrittenListener() {
		@Override
		public void onAudioDataWritten(AudioTrack audioTrack, byte[] audioData, AudioFormat format) {
			track.set(audioTrack);
			synchronized (written) {
				written.write(audioData, 0, audioData.length);
			}
		}
	};

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(listener);
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void playsQueuedBytesAtTheSetVolume() throws InterruptedException {
		ShadowAudioTrack.addAudioDataListener(listener);
		AudioPlayer player = new AudioPlayer();
		// Mono, 16-bit, 16 kHz is accepted.
		assertTrue(player.open(1, 16, 16000));
		AudioQueueBuffer buffer = player.getEmptyQueueBuffer();
		// Exactly one buffer's capacity of bytes, all 7.
		byte[] voice = new byte[buffer.getCapacity()];
		Arrays.fill(voice, (byte) 7);
		buffer.appendData(voice, voice.length);
		player.setVolume(0.5f);
		assertTrue(player.play());
		// Polls for up to 100 × 20 ms, two seconds, until a buffer's worth has been written.
		for (int i = 0; i < 100 && writtenBytes().length < voice.length; i++) {
			Thread.sleep(20);
		}
		// Only the first buffer's worth is compared, since more may have been written after it.
		assertArrayEquals(voice, Arrays.copyOf(writtenBytes(), voice.length));
		// setVolume(0.5f) reaches the track's left volume, read by reflection.
		assertEquals(0.5f, (Float) ReflectionHelpers.getField(track.get(), "mLeftVolume"), 0f);
		player.stop();
	}

	@Test
	public void refusesUnsupportedFormats() {
		// Both player and recorder refuse 24-bit samples and three channels.
		assertFalse(new AudioPlayer().open(1, 24, 16000));
		assertFalse(new AudioPlayer().open(3, 16, 16000));
		assertFalse(new AudioRecorder().open(1, 24, 16000));
		assertFalse(new AudioRecorder().open(3, 16, 16000));
	}

	@Test
	public void recordsTheMicrophoneIntoTheQueue() throws InterruptedException {
		AudioRecorder recorder = new AudioRecorder();
		assertTrue(recorder.open(1, 16, 16000));
		// Without RECORD_AUDIO, record returns false and requests that permission.
		assertFalse(recorder.record());
		assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 5);
				return sizeInBytes;
			}
		});
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		assertTrue(recorder.record());
		AudioQueueBuffer full = null;
		for (int i = 0; i < 100 && (full = recorder.getFullQueueBuffer()) == null; i++) {
			Thread.sleep(20);
		}
		recorder.stop();
		assertNotNull(full);
		assertTrue(full.isFull());
		// A final byte of 5 shows the data came from the source.
		assertEquals(5, full.getData()[full.getSize() - 1]);

		AudioRecorder stereo = new AudioRecorder();
		assertTrue(stereo.open(2, 16, 16000));
		// The stereo buffer holds five times the minimum record buffer for stereo 16-bit audio at
		// 16 kHz.
		assertEquals(5 * AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT),
				stereo.nextQueueBuffer().getCapacity());
	}

	@Test
	public void queueBufferCountsWholeBlocks() {
		// Capacity counts whole blocks: 1000 bytes of 300-byte blocks hold 3, so 900.
		AudioQueueBuffer buffer = new AudioQueueBuffer(1000, 300);
		assertEquals(900, buffer.getCapacity());
		buffer.appendData(new byte[250], 250);
		// 250 bytes make no whole block, so the buffer still counts as empty; the next 100 make
		// 350, one block.
		assertTrue(buffer.isEmpty());
		buffer.appendData(new byte[100], 100);
		assertFalse(buffer.isEmpty());
		assertFalse(buffer.isFull());
		buffer.appendData(new byte[700], 700);
		// 350 + 700 is capped at the 900-byte capacity, which makes the buffer full.
		assertEquals(900, buffer.getSize());
		assertTrue(buffer.isFull());
	}

	/**
	 * Copies under the same lock the listener writes under.
	 */
	private byte[] writtenBytes() {
		synchronized (written) {
			return written.toByteArray();
		}
	}
}
