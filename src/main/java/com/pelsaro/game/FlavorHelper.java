/*
 * Ties activity lifecycle hooks to the Xiaomi game center SDK for this build. sdkInit registers
 * the main activity on create, and onDestroy tells the SDK that activity is gone, so the two calls
 * belong in that order. onExit hands the exit prompt to the SDK. The remaining hooks are empty.
 */
package com.pelsaro.game;

import android.app.Activity;
import android.content.Intent;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;

public class FlavorHelper {

	public static void sdkInit(Activity activity) {
		MiCommplatform.getInstance().onMainActivityCreate(activity);
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	public static void onDestroy(Activity activity) {
		MiCommplatform.getInstance().onMainActivityDestory();
	}

	/**
	 * Returns true right away, before the user answers. The SDK reports the decision later through
	 * the listener.
	 */
	public static Boolean onExit(Activity activity) {
		MiCommplatform.getInstance().miAppExit(activity, new OnExitListner() {
			@Override
			public void onExit(int code) {
				// 10001: the user confirmed leaving the game
				if (code == 10001) {
					// The process is ended only when the SDK reports code 10001. Any other code
					// keeps the game running.
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		});
		return true;
	}

	public static void onNewIntent(Intent intent) {

	}

	public static void onPause(Activity activity) {

	}

	public static void onRestart(Activity activity) {

	}

	public static void onResume(Activity activity) {

	}

	public static void onStart(Activity activity) {

	}

	public static void onStop(Activity activity) {

	}

}
