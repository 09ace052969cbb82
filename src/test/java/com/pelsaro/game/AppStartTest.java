/*
 * Starts the app from its manifest under Robolectric and checks the application class, the statics
 * AppActivity sets, the SDK start-up log lines, and what the back key does for each exit answer.
 */
package com.pelsaro.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.cocos2dx.javascript.AppActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/** Job 1: the app starts from its manifest as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@After
	public void tearDown() {
		// The exit answer is static, so it is set back to 10001, which MiCommplatform reports as
		// the player confirming the exit.
		MiCommplatform.answerExit(10001);
	}

	@Test
	public void startsFromTheManifestAndHandsBackToTheSdk() {
		// The manifest must name MiAppApplication as the application class.
		assertTrue(RuntimeEnvironment.getApplication() instanceof MiAppApplication);
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
		AppActivity started = controller.get();
		System.out.println("AppActivity started: " + started.getLocalClassName());
		assertSame(started, AppActivity.activity);
		assertSame(started, AppActivity.context);
		assertTrue(logged("Init Success"));
		assertTrue(logged("onMainActivityCreate"));

		// With an answer other than 10001 the back key is still consumed, but the process stays
		// alive.
		MiCommplatform.answerExit(-1);
		assertTrue(started.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		// With 10001 the same key press ends with the process killed.
		MiCommplatform.answerExit(10001);
		assertTrue(started.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	/**
	 * True when any captured log message contains the text; it matches substrings, so longer lines
	 * that include it also count.
	 */
	private static boolean logged(String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg.contains(message)) {
				return true;
			}
		}
		return false;
	}
}
