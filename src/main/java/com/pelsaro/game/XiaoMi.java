/*
 * Connects the game to the MiCommplatform SDK for login and payment. Static entry points route
 * through one lazily created instance. Login results fill the shared static uid and session and
 * send a GameEvent. Payment results are mapped to the Payment base class's success, cancel or
 * failure events, posted to the main looper after 200 ms.
 */
package com.pelsaro.game;

import android.os.Handler;
import android.os.Looper;

import com.pelsaro.payment.Payment;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class XiaoMi extends Payment {
    /**
     * Set only by a successful login and cleared by loginOut; null before that.
     */
    private static String uid;
    private static String session;
    private static XiaoMi _instance;
    private static String orderId;
    private static String productCode;
    private static Integer amount;
    public static final String TAG = "XIAOMI";	

    /**
     * Creates the instance on first use; login and pay both go through it.
     */
    private static XiaoMi getInstance() {
        if (_instance == null) {
            _instance = new XiaoMi();
        }

        return _instance;
    }

    public static void login()
    {
        // The SDK login is always started from the UI thread, whichever thread calls login.
        AppActivity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getInstance().doLogin();
            }
        });
    }

    /**
     * Clears only the locally stored user info, with no SDK call, and sends the logout event at
     * once.
     */
    public static void loginOut() {
        resetUserInfo();
        GameEvent.send(GameEvent.SNS_LOGIN_OUT);
    }

    public static void pay(String message)
    {
        getInstance().miPay(message);
    }

    public static String getSession()
    {
        return session;
    }

    public static String getUid()
    {
        return uid;
    }

    private static void resetUserInfo()
    {
        uid = null;
        session = null;
    }

    /**
     * Posts the event to the main looper after 200 ms, whichever thread the SDK calls back on.
     */
    private void sendPaymentCancel() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                sendEventCancel();
            }

        }, 200);
    }

    /**
     * Same main-looper 200 ms delay as sendPaymentCancel, ending in the failure event.
     */
    private void sendPaymentFailure() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                sendEventFailure();
            }

        }, 200);
    }

    /**
     * Same main-looper 200 ms delay, ending in the success event.
     */
    private void sendPaymentSuccess() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                sendEventSuccess("");
            }

        }, 200);
    }

    /**
     * Result 0 stores the uid prefixed with "xm_" (a uid of 123 becomes "xm_123") together with
     * the session, then sends the OK event. -18006 sends nothing, -12 sends cancel, and -102 and
     * every other code send failed.
     */
    void doLogin() {
        MiCommplatform.getInstance().miLogin(AppActivity.activity, new OnLoginProcessListener() {
            public void finishLoginProcess(int resultID, MiAccountInfo userInfo) {
                switch (resultID) {
                    case 0:
                        // 登录成功
                        uid = "xm_" + userInfo.getUid();
                        session = userInfo.getSessionId();
                        GameEvent.send(GameEvent.SNS_LOGIN_OK);
                        break;
                    case -18006:
                        // 此结果不发送事件
                        break;
                    case -12:
                        // 取消登录
                    	GameEvent.send(GameEvent.SNS_LOGIN_CANCEL);
                        break;
                    case -102:
                        // 登录失败
                    default:
                        GameEvent.send(GameEvent.SNS_LOGIN_FAILED);
                        break;
                }
            }
        });

    }

    /**
     * Expects JSON with orderId, orderAmount and code; a missing or mistyped key throws
     * JSONException. For example, {"orderId":"A1","orderAmount":6,"code":"p1"} buys product p1
     * under order A1, with a count of always 1.
     */
    public void miPay(String accountInfo) {
        try {
            JSONObject json = new JSONObject(accountInfo);
            orderId = json.getString("orderId");
            amount = json.getInt("orderAmount");
            productCode = json.getString("code");

            // 设置支付信息
            MiBuyInfo miBuyInfo = new MiBuyInfo();
            miBuyInfo.setCpOrderId(orderId);
            miBuyInfo.setProductCode(productCode);
            miBuyInfo.setCount(1);

            MiCommplatform.getInstance().miUniPay(AppActivity.activity, miBuyInfo, new OnPayProcessListener() {

                public void finishPayProcess(int code) {
                    // 0 maps to success and -18004 to cancel; every other code, including -18003
                    // and -18006, maps to failure. Each is posted with the delayed main-looper
                    // send.
                    switch (code) {
                        case 0:
                            // 支付成功
                            XiaoMi.this.sendPaymentSuccess();
                            break;
                        case -18004:
                            // 取消支付
                            XiaoMi.this.sendPaymentCancel();
                            break;
                        case -18003:
                            // 支付失败
                            XiaoMi.this.sendPaymentFailure();
                            break;
                        case -18006:
                            XiaoMi.this.sendPaymentFailure();
                            break;
                        default:
                            XiaoMi.this.sendPaymentFailure();
                            break;
                    }
                }
            });   
        } catch (JSONException e) {
            e.printStackTrace();
            // A parse failure reports failure immediately on the calling thread, without the 200
            // ms delay used for SDK results.
            sendEventFailure();
        } 
    }
}
