/*
 * Defines the event names shared with the game's script side, and delivers them to native code
 * through the JNI method onEvent. send posts each delivery to the GL thread, so events reach the
 * native side on the thread that runs the game loop, and in the order they were posted.
 */
package com.pelsaro.game;

import org.cocos2dx.javascript.AppActivity;

public class GameEvent {

	public static final String CONFIRM_BOX_CANCEL = "EVT_SYS_CONFIRM_BOX_CANCEL";
	public static final String CONFIRM_BOX_CONFIRM = "EVT_SYS_CONFIRM_BOX_CONFIRM";
	public static final String KEYBOARD_FRAME_WILL_CHANGE = "EVT_SYSTEM_KEYBOARD_FRAME_WILL_CHANGE";
	public static String IMAGE_PICKER_DONE = "IMAGE_PICKER_DONE";
	public static String IMAGE_PICKER_CANCELED = "IMAGE_PICKER_CANCELED";

	public static String SNS_LOGIN_OK = "EVT_SNS_LOGIN_SUCCESS";
	public static String SNS_LOGIN_CANCEL = "EVT_SNS_LOGIN_CANCEL";
	public static String SNS_LOGIN_FAILED = "EVT_SNS_LOGIN_FAILED";
	public static String SNS_GUEST_IDENTIFIER_RECEIVED = "EVT_SNS_GUEST_IDENTIFIER_RECEIVED";
	public static String SNS_CERTIFICATION_SUCCESS = "EVT_SNS_CERTIFICATION_SUCCESS";
	public static String SNS_REQUEST_SUCCESS = "EVT_SNS_REQUEST_SUCCESS";
	public static String SNS_REQUEST_FAILED = "EVT_SNS_REQUEST_FAILED";
	public static String SNS_SHARE_OK = "EVT_SNS_SHARE_OK";
	public static String SNS_LOGIN_OUT = "EVT_SNS_LOGIN_OUT";

	public static String SNS_LOGIN_FROMSDK_OK = "EVT_SNS_LOGIN_FROMSDK_SUCCESS";
	public static String SNS_LOGOUT_FROMSDK_OK = "EVT_SNS_LOGOUT_FROMSDK_SUCCESS";


	/**
	 * Implemented in the native library. In the code shown, send is its only caller, and it always
	 * calls it from the GL thread.
	 */
	private static native void onEvent(final String event);

	/**
	 * Returns before the event is delivered, because delivery happens later on the GL thread. The
	 * parameter is final so the anonymous Runnable can capture it.
	 */
	public static void send(final String event) {
		AppActivity.activity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				GameEvent.onEvent(event);
			}
		});
	}

}
