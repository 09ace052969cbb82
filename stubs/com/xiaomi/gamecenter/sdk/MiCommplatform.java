/*
 * Stand-in for the Xiaomi game SDK (sign-in and billing, not served), with the members the game
 * calls. Init reports the init finished; miLogin signs in an account it makes; miUniPay answers
 * unpaid (-18003), from a thread of its own as the SDK does; miAppExit reports that the player
 * confirmed leaving (10001). Only a test's own call to answerLogin, answerPay or answerExit sets
 * another answer.
 */
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class MiCommplatform {
	private static final String TAG = "MiCommplatform";
	private static final MiCommplatform instance = new MiCommplatform();
	private static final AtomicLong nextUid = new AtomicLong(1);
	private static int loginAnswer = 0;
	private static int payAnswer = -18003;
	private static int exitAnswer = 10001;

	public static MiCommplatform getInstance() {
		return instance;
	}

	public static void Init(Context context, MiAppInfo appInfo, OnInitProcessListener listener) {
		Log.i(TAG, "Init");
		listener.finishInitProcess(new ArrayList<String>(), 0);
	}

	/** For tests: the code miLogin reports; 0 signs in an account. */
	public static void answerLogin(int code) {
		loginAnswer = code;
	}

	/** For tests: the code miUniPay reports. */
	public static void answerPay(int code) {
		payAnswer = code;
	}

	/** For tests: the code miAppExit reports. */
	public static void answerExit(int code) {
		exitAnswer = code;
	}

	public void onMainActivityCreate(Activity activity) {
		Log.i(TAG, "onMainActivityCreate " + activity.getClass().getName());
	}

	public void onMainActivityDestory() {
		Log.i(TAG, "onMainActivityDestory");
	}

	public void miLogin(Activity activity, OnLoginProcessListener listener) {
		MiAccountInfo account = null;
		if (loginAnswer == 0) {
			account = new MiAccountInfo(String.valueOf(nextUid.getAndIncrement()), UUID.randomUUID().toString());
		}
		listener.finishLoginProcess(loginAnswer, account);
	}

	public void miUniPay(Activity activity, MiBuyInfo buyInfo, final OnPayProcessListener listener) {
		final int code = payAnswer;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				listener.finishPayProcess(code);
			}
		}, "MiUniPay");
		thread.setDaemon(true);
		thread.start();
	}

	public void miAppExit(Activity activity, OnExitListner listener) {
		listener.onExit(exitAnswer);
	}
}
