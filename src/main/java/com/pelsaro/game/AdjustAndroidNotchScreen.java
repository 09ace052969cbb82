/*
 * Computes how many pixels the game should keep clear at the top of the screen for a notch.
 * hasAndroidAdjustNotchScreenHeight picks a detection path from Build.BRAND. Xiaomi, vivo, OPPO
 * and HUAWEI each have their own vendor check, reached through reflection, a system property or a
 * system feature. A detected notch on the first three returns the status bar height, and on HUAWEI
 * it returns the vendor-reported notch size. samsung returns 0, and any other brand falls back to
 * an aspect-ratio test. The helpers catch their failures and return false or zero, and all of them
 * need AppActivity's static activity or context to be set first.
 */
package com.pelsaro.game;

import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;

import org.cocos2dx.javascript.AppActivity;

public class AdjustAndroidNotchScreen {
	//vivo
	public static final int NOTCH_IN_SCREEN_VOIO = 0x00000020;//是否有凹槽
	public static final int ROUNDED_IN_SCREEN_VOIO = 0x00000008;//是否有圆角
	/**
	 * Loads HwNotchSizeUtil through the activity's class loader and invokes its static
	 * getNotchSize. On any failure it returns {0, 0}, so the caller reads a height of 0 instead of
	 * crashing.
	 */
	public static int[] getNotchSizeHuawei() {
		int[] ret = new int[]{0, 0};
		try {
			ClassLoader cl = AppActivity.activity.getClassLoader();
			Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
			Method get = HwNotchSizeUtil.getMethod("getNotchSize");
			// The method is static, so the receiver passed to invoke is ignored. The returned
			// array is handed back as is.
			return (int[]) get.invoke(HwNotchSizeUtil);
		} catch (ClassNotFoundException e) {
			Log.e("test", "getNotchSize ClassNotFoundException");
		} catch (NoSuchMethodException e) {
			Log.e("test", "getNotchSize NoSuchMethodException");
		} catch (Exception e) {
			Log.e("test", "getNotchSize Exception");
		} catch (Throwable e) {
		}
		return ret;
	}
	/**
	 * Reads an Android system property through reflection on the hidden
	 * android.os.SystemProperties class. defValue is returned only when the reflective lookup
	 * throws.
	 */
	public static String getProperty(String param, String defValue){
		String value = defValue;
		try {
			Class SystemProperties = Class.forName("android.os.SystemProperties");
			Method get = SystemProperties.getMethod("get", String.class, String.class);
			value = (String) get.invoke(SystemProperties, param, "unknown");
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			// Returning from finally also discards any Error thrown inside the try, so callers
			// always get a string back.
			return value;
		}
	}
	// 获取手机状态栏高度
	private static int getStatusBarHeight() {
		int result = 0;
		// 获得状态栏高度
		int resourceId = AppActivity.activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = AppActivity.activity.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
	
	/**
	 * Brand names are compared exactly and case-sensitively, so a brand string of "Huawei" would
	 * not match "HUAWEI" and would fall through to the aspect-ratio branch.
	 */
	public static int hasAndroidAdjustNotchScreenHeight(){
		int notchHeightNumber = 0;
		String brandStr = Build.BRAND;
		String modelStr = Build.MODEL;
		String displayStr = Build.DISPLAY;
		Log.e("brand:", brandStr);
		Log.e("model:", modelStr);
		Log.e("displayStr:", displayStr);
		if(brandStr.equals("Xiaomi") && hasNotchInXiaomi()){
			notchHeightNumber = getStatusBarHeight();
		}else if(brandStr.equals("vivo") && hasNotchInScreenAtVoio()){
			notchHeightNumber = getStatusBarHeight();
		}else if(brandStr.equals("OPPO") && hasNotchInOppo()){
			notchHeightNumber = getStatusBarHeight();
		}else if(brandStr.equals("HUAWEI") && hasNotchInHuawei()){
			int[] notchSize = getNotchSizeHuawei();
			// Only the second element of the vendor array is used as the height.
			notchHeightNumber = notchSize[1];
		} else if(brandStr.equals("samsung")){
			notchHeightNumber = 0;
		} else {
			WindowManager wm = AppActivity.activity.getWindowManager();
			Display display = wm.getDefaultDisplay(); // 获取屏幕宽度、高度
			int width = display.getWidth();
			int height = display.getHeight();
			System.out.println("width-display :" + width);
			System.out.println("heigth-display :" + height);
			// Compared as a fraction: 2340/1080 (2.17) gets 44, 2160/1080 (2:1) gets 0.
			if ((float) height / width > 2){
				notchHeightNumber = 44;
			}
		}
		Log.e("zh_wj notchHeight:", String.valueOf(notchHeightNumber));
		return notchHeightNumber;
	}
	
	//1 Huawei
	public static boolean hasNotchInHuawei() {
		boolean ret = false;
		try {
			ClassLoader cl = AppActivity.activity.getClassLoader();
			Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
			Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
			ret = Boolean.TRUE.equals(get.invoke(HwNotchSizeUtil));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			return ret;
		}
	}
	
	//2 OPPO
	/**
	 *是否有刘海
	 */
	public static boolean hasNotchInOppo(){
		PackageManager packageManager = AppActivity.context.getPackageManager();
		if (packageManager == null) {
			return false;
		}
		return packageManager.hasSystemFeature("com.oppo.feature.screen.heteromorphism");
	}
	//3 vivo
	/**
	 * 判断vivo是否有凹槽
	 */
	public static boolean hasNotchInScreenAtVoio(){
		boolean ret = false;
		try {
			ClassLoader classLoader = AppActivity.activity.getClassLoader();
			Class FtFeature =classLoader.loadClass("com.util.FtFeature");
			Method method = FtFeature.getMethod("isFeatureSupport", int.class);
			ret = Boolean.TRUE.equals(method.invoke(FtFeature,NOTCH_IN_SCREEN_VOIO));
		} catch (ClassNotFoundException e) {
			Log.e("test", "hasNotchInScreen ClassNotFoundException");
		} catch (NoSuchMethodException e) {
			Log.e("test", "hasNotchInScreen NoSuchMethodException");
		} catch (Exception e) {
			Log.e("test", "hasNotchInScreen Exception");
		} finally {
			return ret;
		}
	}
	//4 小米
	/**
	 * 判断小米是否有刘海
	 */
	public static boolean hasNotchInXiaomi(){
		String miNotch = getProperty("ro.miui.notch","0");
		return miNotch.equals("1");
	}
	
	
}
