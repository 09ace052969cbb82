/*
 * Initializes the MiCommplatform SDK with an app id and key when the application process is
 * created, before any activity runs, so the login and payment calls made later in XiaoMi have an
 * initialized platform.
 */
package com.pelsaro.game;

import android.util.Log;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnInitProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

import java.util.List;

public class MiAppApplication extends android.app.Application {


    @Override
    public void onCreate() {
        super.onCreate();
        final MiAppInfo appInfo = new MiAppInfo();
        appInfo.setAppId("YOUR_APP_ID");
        appInfo.setAppKey("YOUR_APP_KEY");

        // The init callback only logs success; the login methods, the config value and the splash
        // end are not acted on.
        MiCommplatform.Init(this, appInfo, new OnInitProcessListener() {

            @Override
            public void finishInitProcess(List<String> loginMethods, int gameConfig) {
            
				Log.i("XiaoMi", "Init Success");
            }

            @Override
            public void onMiSplashEnd() {
            }
        });

    }

}
