/*
 * Starts the game as the launcher activity and routes what Android delivers to it. onCreate stores
 * this instance in two static fields before FlavorHelper.sdkInit runs, then watches layout passes
 * to measure the soft keyboard. requestIntent files a handler under its request code, and
 * onActivityResult passes the result to that handler once before FlavorHelper sees it too. The
 * phone-state permission result goes to Application, and the back key is offered to
 * FlavorHelper.onExit before the default handling.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.pelsaro.game.Application;
import com.pelsaro.game.ConstantRequestCode;
import com.pelsaro.game.FlavorHelper;
import com.pelsaro.game.GameEvent;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The launcher activity: sets the statics the script helpers read and hands its lifecycle to
 * FlavorHelper.
 */
public class AppActivity extends Cocos2dxActivity {
	/**
	 * Reassigned by every onCreate, so these point at the most recently created instance and stay
	 * null until the first one.
	 */
	public static AppActivity activity;
	public static Context context;

	/**
	 * Receives the result of one startActivityForResult made through requestIntent.
	 */
	public interface IntentRequestHandler {
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	/**
	 * Keyed by request code, so a second request with the same code replaces the first handler,
	 * which then never hears back.
	 */
	private final SparseArray<IntentRequestHandler> intentRequestHandlers = new SparseArray<IntentRequestHandler>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both are assigned before FlavorHelper.sdkInit, so the statics already point at this
		// instance while it runs.
		activity = this;
		context = this;
		FlavorHelper.sdkInit(this);

		// The soft keyboard covers the bottom of the window's visible frame.
		final View decorView = getWindow().getDecorView();
		// Runs on every layout pass, so the keyboard height is measured again each time the window
		// is laid out.
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect frame = new Rect();
				decorView.getWindowVisibleDisplayFrame(frame);
				// The keyboard height is the strip under the visible frame: a 2340-pixel root with
				// a visible bottom of 2040 gives 300, and a frame reaching the root's bottom gives
				// 0.
				int height = decorView.getRootView().getHeight() - frame.bottom;
				// Only a change is stored and announced, so repeated layouts at the same height
				// send no event.
				if (height != Application.mKeyBoardHeight) {
					Application.mKeyBoardHeight = height;
					GameEvent.send(GameEvent.KEYBOARD_FRAME_WILL_CHANGE);
				}
			}
		});
	}

	/**
	 * Starts the intent for a result; the result goes to the handler that asked for it.
	 */
	public void requestIntent(final Intent intent, final int requestCode, IntentRequestHandler handler) {
		// The handler is filed before the start is posted, so it is in place before any result can
		// come back.
		intentRequestHandlers.put(requestCode, handler);
		// Posting through runOnUiThread lets callers on any thread use this; on the UI thread it
		// runs at once.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				startActivityForResult(intent, requestCode);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		IntentRequestHandler handler = intentRequestHandlers.get(requestCode);
		if (handler != null) {
			// Removed before the call so each handler gets one result, and a handler that asks
			// again with the same code keeps its new entry.
			intentRequestHandlers.remove(requestCode);
			handler.onActivityResult(requestCode, resultCode, data);
		}
		// FlavorHelper sees every result, including those a handler has already taken.
		FlavorHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Results for any other request code are ignored here.
		if (requestCode == ConstantRequestCode.PERMISSIONS_REQUEST_READ_PHONE_STATE) {
			Application.onRequestGuestIdentifierPermissionsResult(permissions, grantResults);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed only when FlavorHelper.onExit returns true; otherwise the
		// default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && FlavorHelper.onExit(this)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		FlavorHelper.onNewIntent(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlavorHelper.onStart(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		FlavorHelper.onRestart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		FlavorHelper.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		FlavorHelper.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlavorHelper.onStop(this);
	}

	@Override
	protected void onDestroy() {
		// Unlike the other hooks, FlavorHelper runs before super here, while the activity is not
		// yet destroyed.
		FlavorHelper.onDestroy(this);
		super.onDestroy();
	}
}
