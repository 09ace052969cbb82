/*
 * Exposes device, app and network details plus small UI actions as static methods for the game
 * layer, all of them working through AppActivity's static activity and context. Some values are
 * cached in static fields: channel data and the game name are read lazily on first request, and
 * keepScreenOn lets repeated screen-lock requests be skipped. Identifiers that must stay stable
 * across launches, the device ID and the last seen MAC, are stored in the "Device"
 * SharedPreferences. Results that arrive later, such as permission answers and dialog buttons, are
 * reported back through GameEvent.send rather than returned.
 */
package com.pelsaro.game;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tendcloud.tenddata.TalkingDataGA;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.cocos2dx.javascript.AppActivity;

public class Application {
	/**
	 * Returned as is by getDeviceToken. It stays "" until other code assigns it.
	 */
	public static String m_deviceToken = "";
	/**
	 * Stays null until initChannel runs. initChannel sets both mChannel and mChannelName on every
	 * path, so the lookup happens at most once per process.
	 */
	private static Integer mChannel;
	private static String mChannelName;
	public static Integer mKeyBoardHeight = 0;
	public static String nextIp = null;
	public static PowerManager.WakeLock mWakeLock = null;
	private static String mGameName;
	/**
	 * Last value applied by setIdleTimerDisabled. It starts false, matching a window without the
	 * keep-screen-on flag.
	 */
	private static boolean keepScreenOn = false;

	public static void cancelAllLocalNotification() {
	}

	/**
	 * Returns the package name read back from PackageInfo. The placeholder ID is returned only if
	 * the package lookup fails.
	 */
	public static String getApplicationId() {
		String result = "com.linkedfun.unknow";
		try {
			String packname = AppActivity.context.getPackageName();
			PackageInfo pi = AppActivity.context.getPackageManager().getPackageInfo(packname, 0);
			result = pi.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns versionName from the manifest, or "0.0.0" if the package lookup fails.
	 */
	public static String getApplicationVersion() {
		String result = "0.0.0";
		try {
			String packname = AppActivity.context.getPackageName();
			PackageInfo pi = AppActivity.context.getPackageManager().getPackageInfo(packname, 0);
			result = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The lazy init guarantees a non-null Integer here, so unboxing it to int cannot fail.
	 */
	public static int getChannel() {
		if (mChannel == null) {
			initChannel();
		}
		return mChannel;
	}

	public static String getChannelName() {
		if (mChannelName == null) {
			initChannel();
		}
		return mChannelName;
	}

	/**
	 * Tries sources in order: the stored "Identifier", then the analytics SDK device ID, then the
	 * IDFA (always "" here, so that step is skipped), then a random UUID. The chosen value is
	 * persisted, so every later call returns it from the first branch.
	 */
	public static String getDeviceID() {
		SharedPreferences sharedPreferences = AppActivity.context.getSharedPreferences("Device", Context.MODE_PRIVATE);
		if (sharedPreferences.contains("Identifier")) {
			String deviceid = sharedPreferences.getString("Identifier", null);
			if (deviceid != null)
				return deviceid;
		}
		String uniqueId = TalkingDataGA.getDeviceId();
		Log.e("APPLICATION", "uniqueId" + uniqueId);
		if (uniqueId == null) {
			String idfa = Application.getDeviceIDFA();
			if (idfa != null && !idfa.isEmpty()) {
				UUID uuid = UUID.fromString(idfa);
				uniqueId = uuid.toString();
			}
		}

		if (uniqueId == null) {
			uniqueId = UUID.randomUUID().toString();
		}

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("Identifier", uniqueId);
		// commit writes synchronously, so the ID is on disk before it is returned.
		editor.commit();
		return uniqueId;
	}

	public static String getDeviceIMEI() {
		return "";
	}

	/**
	 * Returns "" when READ_PHONE_STATE is not granted, when the lookup throws, or when no
	 * subscriber ID is available, so callers never receive null.
	 */
	public static String getDeviceIMSI() {
		TelephonyManager tm = (TelephonyManager) AppActivity.context.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = null;
		if (ContextCompat.checkSelfPermission(AppActivity.activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			return "";
		}
		if (tm != null) {
			try {
				imsi = tm.getSubscriberId();
			} catch (Exception e) {
				Log.e("", "", e);
				return "";
			}
		}
		if (imsi == null) {
			imsi = "";
		}
		return imsi;
	}

	public static String getDeviceIDFA() {
		return "";
	}

	/**
	 * Uses the live MAC when Wi-Fi reports one and stores it under "MAC". When none is reported,
	 * it returns the last stored value, or "" if nothing was ever stored.
	 */
	public static String getDeviceMac() {
		String result = null;
		WifiManager wifiMan = (WifiManager) AppActivity.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		result = wifiInf.getMacAddress();
		SharedPreferences sharedPreferences = AppActivity.context.getSharedPreferences("Device", Context.MODE_PRIVATE);
		if (result == null) {
			result = sharedPreferences.getString("MAC", "");
		} else {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("MAC", result);
			editor.commit();
		}

		return result;
	}

	/**
	 * For example, manufacturer "Xiaomi" and model "MI 8" give "XIAOMI MI 8".
	 */
	public static String getDeviceModel() {
		String model = Build.MODEL;
		String man = Build.MANUFACTURER;
		return man.toUpperCase(Locale.getDefault()) + " " + model;
	}

	public static String getDeviceToken() {
		return m_deviceToken;
	}

	public static String getGameName() {
		if (mGameName == null) {
			initGameName();
		}
		return mGameName;
	}

	/**
	 * Hashes the device ID into a name-based UUID with UUID.nameUUIDFromBytes, so the same device
	 * always yields the same UUID while the raw ID itself is not returned. A missing permission,
	 * any failure or a null ID gives "".
	 */
	public static String getGuestIdentifier() {
		String imei = "";
		try {
			TelephonyManager tm = (TelephonyManager) AppActivity.context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
			if (imei != null) {
				UUID uuid = UUID.nameUUIDFromBytes(imei.getBytes("utf-8"));
				imei = uuid.toString();
			}
		} catch (SecurityException e) {
			e.printStackTrace();
			return "";
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		if (imei == null) {
			imei = "";
		}
		return imei;
	}

	public static int getKeyboardHeight() {
		return Application.mKeyBoardHeight;
	}

	public static String getNationCode() {
		Locale locale = AppActivity.activity.getResources().getConfiguration().locale;
		return locale.getCountry();
	}

	/**
	 * Returns "" when there is no active network, "WiFi" for Wi-Fi, and "2G", "3G" or "4G" for
	 * known mobile subtypes. Everything else, including non-mobile transports, is "Other".
	 */
	public static String getNetworkType() {
		ConnectivityManager cm = (ConnectivityManager)
				AppActivity.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null) {
			return "";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "WiFi";
		} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			int type = info.getSubtype();
			String name = info.getSubtypeName();
			switch (type) {
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_IDEN:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_1xRTT:
					return "2G";
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
					return "3G";
				case TelephonyManager.NETWORK_TYPE_LTE:
					return "4G";
			}
			// Mobile subtypes not covered by the switch are classified by name, compared without
			// regard to case.
			if (name.equalsIgnoreCase("TD-SCDMA")
					|| name.equalsIgnoreCase("WCDMA")
					|| name.equalsIgnoreCase("CDMA2000")) {
				return "3G";
			}
		}
		return "Other";
	}

	public static int getNotchScreenHeight(){
		return AdjustAndroidNotchScreen.hasAndroidAdjustNotchScreenHeight();
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Builds a TLS context from the platform's default trust managers (a null KeyStore selects the
	 * default trust store). It installs that context as the socket factory for every
	 * HttpsURLConnection opened afterwards, and any failure leaves the previous default in place.
	 */
	public static void handleSSLHandshake() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
			HttpsURLConnection
					.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		} catch (Exception ignored) {
		}
	}

	/**
	 * If the manifest has no meta-data block, metaData is null. The resulting exception is caught
	 * and both fields fall back to 0 and "AndroidUnknown".
	 */
	private static void initChannel() {
		Activity activity = AppActivity.activity;
		try {
			ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			mChannel = appInfo.metaData.getInt("android.app.channel", 0);
			mChannelName = appInfo.metaData.getString("android.app.channelName", "AndroidUnknown");
		} catch (Exception e) {
			e.printStackTrace();
			mChannel = 0;
			mChannelName = "AndroidUnknown";
		}
	}

	/**
	 * When the manifest label is a literal string rather than a resource, labelRes is 0 and
	 * getString throws. The game name then becomes "AndroidUnknown".
	 */
	private static void initGameName() {
		try {
			int labelRes = AppActivity.context.getPackageManager().getPackageInfo(AppActivity.context.getPackageName(), 0).applicationInfo.labelRes;
			mGameName = AppActivity.context.getResources().getString(labelRes);
		} catch (Exception e) {
			e.printStackTrace();
			mGameName = "AndroidUnknown";
		}
	}

	public static boolean isDebug() {
		return false;
	}

	/**
	 * Only the first entry is inspected, and empty results count as denied; both branches send
	 * the same event so the script side continues either way.
	 */
	public static void onRequestGuestIdentifierPermissionsResult(String permissions[], int[] grantResults) {
		String readPhone = Manifest.permission.READ_PHONE_STATE;
		if (permissions.length > 0 && permissions[0].equals(readPhone) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// Permission Granted
			GameEvent.send(GameEvent.SNS_GUEST_IDENTIFIER_RECEIVED);
		} else {
			Toast.makeText(AppActivity.activity, "无法使用游客登录", Toast.LENGTH_SHORT).show();
			// Permission Denied
			GameEvent.send(GameEvent.SNS_GUEST_IDENTIFIER_RECEIVED);
		}
	}

	/**
	 * Opens a chat with the given numeric ID through the mqqwpa URI scheme. If no installed app
	 * handles the scheme, the exception is caught and only printed.
	 */
	public static void openQQ(int qq) {
		try{
			String url = "mqqwpa://im/chat?chat_type=wpa&uin="+qq;
			AppActivity.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * When the permission is already held, the event is sent immediately. Otherwise the system
	 * prompt is shown, and the request code identifies the answer in the activity's permission
	 * callback.
	 */
	public static void requestGuestIdentifier() {
		if (ContextCompat.checkSelfPermission(AppActivity.activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(AppActivity.activity,
					new String[]{Manifest.permission.READ_PHONE_STATE},
					ConstantRequestCode.PERMISSIONS_REQUEST_READ_PHONE_STATE);
		} else {
			GameEvent.send(GameEvent.SNS_GUEST_IDENTIFIER_RECEIVED);
		}
	}

	public static void sendLocalNotification(String message, String action, String sound) {
	}

	/**
	 * Window flags have to be changed on the UI thread, so the change is posted there.
	 * keepScreenOn is updated right away on the calling thread, so a repeated call with the same
	 * flag returns early even before the posted change has run.
	 */
	public static void setIdleTimerDisabled(boolean flag) {
		if (flag == keepScreenOn) {
			return;
		}
		if (flag) {
			AppActivity.activity.runOnUiThread(new Runnable() {
				public void run() {
					AppActivity.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
		} else {
			AppActivity.activity.runOnUiThread(new Runnable() {
				public void run() {
					AppActivity.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
		}
		keepScreenOn = flag;
	}

	/**
	 * Built and shown on the UI thread. Each button sends its own GameEvent, but dismissing the
	 * dialog without pressing a button sends neither event.
	 */
	public static void showConfirmDialog(final String title, final String message, final String okButton, final String cancelButton) {
		AppActivity.activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(AppActivity.activity);
				builder
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								GameEvent.send(GameEvent.CONFIRM_BOX_CONFIRM);
							}
						})
						.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								GameEvent.send(GameEvent.CONFIRM_BOX_CANCEL);
							}
						})
						.show();
			}
		});
	}

}
