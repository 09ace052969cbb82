/*
 * Checks the static helpers the script calls, each on a freshly started AppActivity from GameTest
 * with Robolectric shadows standing in for device state. Each test sets up the state a helper
 * reads, then checks the value it returns, the value it keeps between calls, or the GameEvent
 * names that reach the script bridge. getGameName caches its result in a static field, so
 * appAndDeviceInfo clears that field by reflection before and after changing the label.
 */
package com.pelsaro.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import com.tendcloud.tenddata.TalkingDataGA;

import java.util.Arrays;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 2 to 14: the static helpers the script calls. */
public class ApplicationTest extends GameTest {

	@Test
	@Config(qualifiers = "zh-rCN")
	public void appAndDeviceInfo() {
		ShadowBuild.setManufacturer("Xiaomi");
		ShadowBuild.setModel("MI 9");
		ShadowBuild.setVersionRelease("15");
		assertEquals("com.billionocean.lffdzz.mi", Application.getApplicationId());
		assertEquals("1.0.0", Application.getApplicationVersion());
		assertEquals("Game", Application.getGameName());
		// The manufacturer is upper-cased and joined to the model with a space: "Xiaomi" and "MI
		// 9" give "XIAOMI MI 9".
		assertEquals("XIAOMI MI 9", Application.getDeviceModel());
		assertEquals("15", Application.getOSVersion());
		assertEquals("CN", Application.getNationCode());

		// A label given as plain text has no resource to read.
		ReflectionHelpers.setStaticField(Application.class, "mGameName", null);
		// The cached name is cleared first; with labelRes 0 the fallback "AndroidUnknown" is
		// returned.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.labelRes = 0;
		assertEquals("AndroidUnknown", Application.getGameName());
		// Cleared again so the fallback name does not carry into later tests.
		ReflectionHelpers.setStaticField(Application.class, "mGameName", null);
	}

	@Test
	public void channelComesFromTheManifest() {
		// The channel number and name come from the manifest: 2 and "XiaoMi".
		assertEquals(2, Application.getChannel());
		assertEquals("XiaoMi", Application.getChannelName());
	}

	@Test
	public void deviceIdIsKept() {
		String id = Application.getDeviceID();
		// The id equals TalkingDataGA.getDeviceId, is saved as "Identifier" in the "Device"
		// preferences, and a second call returns the same value.
		assertEquals(TalkingDataGA.getDeviceId(), id);
		assertEquals(id, activity.getSharedPreferences("Device", Context.MODE_PRIVATE).getString("Identifier", null));
		assertEquals(id, Application.getDeviceID());
	}

	@Test
	public void macAddressIsKept() {
		WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("aa:bb:cc:dd:ee:ff");
		shadowOf(wifi).setConnectionInfo(info);
		assertEquals("aa:bb:cc:dd:ee:ff", Application.getDeviceMac());
		// Once a MAC has been read it is kept: after the Wi-Fi info loses its address, the earlier
		// value still comes back.
		shadowOf(info).setMacAddress(null);
		assertEquals("aa:bb:cc:dd:ee:ff", Application.getDeviceMac());
	}

	@Test
	public void imsiNeedsReadPhoneState() {
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSubscriberId("460001234567890");
		// Without READ_PHONE_STATE the helper returns an empty string instead of the subscriber
		// id.
		assertEquals("", Application.getDeviceIMSI());
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		assertEquals("460001234567890", Application.getDeviceIMSI());
	}

	@Test
	public void guestIdentifierAsksForReadPhoneState() throws InterruptedException {
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("867530912345678");
		shadowOf(tm).setReadPhoneStatePermission(false);
		// Without the permission the identifier is an empty string.
		assertEquals("", Application.getGuestIdentifier());

		Application.requestGuestIdentifier();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// The code must equal ConstantRequestCode.PERMISSIONS_REQUEST_READ_PHONE_STATE, since
		// AppActivity forwards only that code to Application.
		assertEquals(100, request.requestCode);
		assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE), Arrays.asList(request.requestedPermissions));
		// Asking alone sends no event; the event comes with the permission result.
		assertTrue(events().isEmpty());
		// A refusal still sends one identifier event, and it also shows one toast.
		activity.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals(Arrays.asList(GameEvent.SNS_GUEST_IDENTIFIER_RECEIVED), events());
		assertEquals(1, ShadowToast.shownToastCount());
		// Every result, granted, refused or interrupted, sends one more event.
		activity.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(2, events().size());
		// An interrupted request comes back with empty arrays.
		activity.onRequestPermissionsResult(100, new String[0], new int[0]);
		assertEquals(3, events().size());

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(tm).setReadPhoneStatePermission(true);
		// When the permission is already held, the request sends its event at once without asking.
		Application.requestGuestIdentifier();
		assertEquals(4, events().size());
		String guest = Application.getGuestIdentifier();
		// The identifier is the name-based UUID of the device id's bytes.
		assertEquals(UUID.nameUUIDFromBytes("867530912345678".getBytes()).toString(), guest);
	}

	@Test
	public void networkType() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the type is an empty string.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("", Application.getNetworkType());
		// Columns: connectivity type (1 for Wi-Fi, 0 for mobile), telephony subtype, subtype name,
		// expected label; subtype 20 falls to "Other".
		String[][] cases = {
				{"1", "0", "", "WiFi"},
				{"0", "2", "EDGE", "2G"},
				{"0", "3", "UMTS", "3G"},
				{"0", "13", "LTE", "4G"},
				{"0", "17", "TD-SCDMA", "3G"},
				{"0", "20", "NR", "Other"},
		};
		for (String[] c : cases) {
			NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					Integer.parseInt(c[0]), Integer.parseInt(c[1]), true, NetworkInfo.State.CONNECTED);
			info.setSubtype(Integer.parseInt(c[1]), c[2]);
			shadowOf(cm).setActiveNetworkInfo(info);
			// The subtype name is the failure message, so a failing row names itself.
			assertEquals(c[2], c[3], Application.getNetworkType());
		}
	}

	@Test
	public void notchByBrand() {
		ShadowBuild.setBrand("Xiaomi");
		// With brand Xiaomi and ro.miui.notch set to 1, the notch height is the system status bar
		// height.
		ShadowSystemProperties.override("ro.miui.notch", "1");
		int statusBar = activity.getResources().getDimensionPixelSize(
				activity.getResources().getIdentifier("status_bar_height", "dimen", "android"));
		assertTrue(statusBar > 0);
		assertEquals(statusBar, Application.getNotchScreenHeight());

		ShadowBuild.setBrand("generic");
		// For other brands the height follows the display size: 1080×2340 gives 44 and 1080×2160
		// gives 0.
		ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
		display.setWidth(1080);
		display.setHeight(2340);
		assertEquals(44, Application.getNotchScreenHeight());
		display.setHeight(2160);
		assertEquals(0, Application.getNotchScreenHeight());
	}

	@Test
	public void keyboardHeightFollowsTheVisibleFrame() throws InterruptedException {
		View decor = activity.getWindow().getDecorView();
		// A display 300 pixels shorter than the root moves the visible frame's bottom up by 300,
		// so AppActivity's layout listener measures 300.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(decor.getRootView().getHeight() - 300);
		// Dispatched by hand so the listener runs now rather than waiting for a layout pass.
		decor.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(300, Application.getKeyboardHeight());
		// Exactly one event, because the height changed once.
		assertEquals(Arrays.asList(GameEvent.KEYBOARD_FRAME_WILL_CHANGE), events());
	}

	@Test
	public void keepScreenOnFollowsTheFlag() {
		Application.setIdleTimerDisabled(true);
		// The helper sets the window's FLAG_KEEP_SCREEN_ON bit for true and clears it for false.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		Application.setIdleTimerDisabled(false);
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void confirmDialogSendsEachButton() throws InterruptedException {
		Application.showConfirmDialog("Quit", "Leave now?", "OK", "Stay");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Leave now?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs anything the click posted before the next dialog is shown.
		shadowOf(Looper.getMainLooper()).idle();
		Application.showConfirmDialog("Quit", "Leave now?", "OK", "Stay");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Positive sends the confirm event and negative the cancel event, in click order.
		assertEquals(Arrays.asList(GameEvent.CONFIRM_BOX_CONFIRM, GameEvent.CONFIRM_BOX_CANCEL), events());
	}

	@Test
	public void openQQStartsTheChat() {
		Application.openQQ(12345);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The number becomes the uin parameter of the chat URI opened with ACTION_VIEW.
		assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=12345", intent.getDataString());
	}

	@Test
	public void sslHandshakeInstallsPlatformTrust() {
		SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
		Application.handleSSLHandshake();
		// Only checks that the default factory was replaced by a different object, not how the new
		// one behaves.
		assertNotSame(before, HttpsURLConnection.getDefaultSSLSocketFactory());
	}
}
