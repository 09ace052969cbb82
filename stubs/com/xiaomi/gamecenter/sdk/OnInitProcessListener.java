/*
 * Stand-in for the Xiaomi game SDK (sign-in and billing, not served); see MiCommplatform.
 */
package com.xiaomi.gamecenter.sdk;

import java.util.List;

public interface OnInitProcessListener {
	void finishInitProcess(List<String> loginMethods, int gameConfig);

	void onMiSplashEnd();
}
