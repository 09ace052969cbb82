package com.pelsaro.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.ShadowGameEvent;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the game's activity as Android does, and reads what reaches the script bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
	protected AppActivity activity;

	@Before
	public void startGame() throws InterruptedException {
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		// Drains events queued while the activity started, so they are cleared here and not seen
		// by the test.
		events();
		ShadowGameEvent.events.clear();
	}

	/** The events delivered so far, once the GL thread has run all that was queued before. */
	protected List<String> events() throws InterruptedException {
		final CountDownLatch latch = new CountDownLatch(1);
		activity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				latch.countDown();
			}
		});
		// On timeout the result is ignored and whatever has arrived is returned.
		latch.await(5, TimeUnit.SECONDS);
		// A copy, so later events do not change a list already returned.
		return new ArrayList<String>(ShadowGameEvent.events);
	}

	/** Waits for an event sent from another thread, moving the clock on for its delayed posts. */
	protected List<String> awaitEvent(String event) throws InterruptedException {
		// At most 250 rounds: 50 ms of looper time plus 20 ms of real sleep each, about 5 s of
		// real time.
		for (int i = 0; i < 250 && !ShadowGameEvent.events.contains(event); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		return events();
	}
}
