/*
 * Stand-in for the Cocos2d-x engine's activity (the engine is not served): a plain Activity whose
 * GL thread is one thread of its own, so that work queued with runOnGLThread runs later than the
 * call, in order.
 */
package org.cocos2dx.lib;

import android.app.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Cocos2dxActivity extends Activity {
	private static final ExecutorService glThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "GLThread");
			thread.setDaemon(true);
			return thread;
		}
	});

	/**
	 * The engine queues this on its GL surface view's thread instead.
	 */
	public void runOnGLThread(Runnable runnable) {
		glThread.execute(runnable);
	}
}
