/*
 * Offers a static payment-channel picker and tracks one purchase at a time per instance. selectPay
 * parses a JSON array of channel objects, shows each "display" string in a list dialog on the UI
 * thread, and on a tap stores that item's "name" in lastSelectPay before sending
 * EVT_PAYMENT_SELECTED. doPay claims curProductInfo for a purchase. The sendEvent methods release
 * it (except for a processing failure), record lastError and lastReceipt, and send the matching
 * event. Listeners then read the outcome from these public fields.
 */
package com.pelsaro.payment;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pelsaro.game.GameEvent;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONArray;
import org.json.JSONException;

public class Payment {
    /**
     * Name of the item last tapped, or "Cancel" if that item had no "name"; null until the first
     * tap, and shared by every dialog, so a later tap overwrites it.
     */
    static private String lastSelectPay = null;

    static public String getLastSelectPay() {
        return lastSelectPay;
    }

    /**
     * Returns PAYMENT_ERROR_NONE once the dialog has been queued and PAYMENT_ERROR_COMMON if
     * parsing failed. The picked channel arrives later through EVT_PAYMENT_SELECTED.
     */
    public static int selectPay(String payChannelInfoJSONStr, String title) {
        // Stays COMMON unless every step up to posting the dialog completes.
        int ret = PAYMENT_ERROR_COMMON;
        try {
            final JSONArray items = new JSONArray(payChannelInfoJSONStr);
            final String[] payChannelNames = new String[items.length()];
            for (int idx = 0; idx < items.length(); idx++) {
                // Each element must be an object with a "display" string; otherwise the
                // JSONException lands in the outer catch, no dialog is built and COMMON is
                // returned.
                payChannelNames[idx] = items.getJSONObject(idx).getString("display");
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(AppActivity.activity)
                    .setTitle(title)
                    .setItems(payChannelNames, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // which is the tapped row, and rows were built in the same order
                                // as items, so it indexes the matching channel object.
                                lastSelectPay = items.getJSONObject(which).getString("name");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // The selected event is still sent below, so listeners must treat
                                // "Cancel" as a possible value.
                                lastSelectPay = "Cancel";
                            }
                            GameEvent.send("EVT_PAYMENT_SELECTED");
                        }
                    });
            // The back key cannot dismiss the dialog, so the only way to close it is a tap, which
            // always ends in EVT_PAYMENT_SELECTED.
            builder.setCancelable(false);
            // show() must run on the UI thread; it is posted, so selectPay can be called from
            // another thread and returns before the dialog appears.
            AppActivity.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.show();
                }
            });

            ret = PAYMENT_ERROR_NONE;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    public static final int PAYMENT_ERROR_NONE              = 0;    // 支付成功
    public static final int PAYMENT_ERROR_COMMON            = 1;    // 支付失败
    public static final int PAYMENT_ERROR_PROCESSING        = 2;    // 支付中
    public static final int PAYMENT_ERROR_INVALID_PRODUCT   = 3;    // 无效商品
    public static final int PAYMENT_ERROR_CUSTOM            = 100;  // 错误代码偏移量，用于自定义错误码

    /**
     * Non-empty while a purchase is pending; doPay refuses new purchases until cancel, success or
     * a non-processing failure sets it back to null.
     */
    public String curProductInfo;
    public String lastReceipt;
    public Integer lastError;

    public boolean doPay(String info) {
        // Example: a second doPay while one is pending sends EVT_PAYMENT_FAILURE with lastError 2,
        // and curProductInfo keeps the first purchase because PROCESSING does not clear it.
        if (null != curProductInfo && curProductInfo.length() > 0) {
            sendEventFailure(PAYMENT_ERROR_PROCESSING);
            return false;
        }

        if (null == info || info.length() == 0) {
            sendEventFailure(PAYMENT_ERROR_INVALID_PRODUCT);
            return false;
        }

        curProductInfo = info;
        // Dropped so a receipt from an earlier purchase is not read as this one's.
        lastReceipt = null;
        return true;
    }

    public void sendEventCancel() {
        curProductInfo = null;
        // Cancel also records NONE, so only the event name tells a cancel from a success.
        lastError = PAYMENT_ERROR_NONE;
        GameEvent.send("EVT_PAYMENT_CANCELLED");
    }

    public void sendEventFailure() {
        sendEventFailure(PAYMENT_ERROR_COMMON);
    }

    public void sendEventSuccess(String receipt) {
        curProductInfo = null;
        lastReceipt = receipt;
        lastError = PAYMENT_ERROR_NONE;
        GameEvent.send("EVT_PAYMENT_SUCCESS");
    }

    public void sendEventFailure(int err) {
        lastError = err;
        // A PROCESSING failure refers to the rejected call, not the pending purchase, so the
        // pending purchase stays claimed.
        if (err != PAYMENT_ERROR_PROCESSING) {
            curProductInfo = null;
        }
        GameEvent.send("EVT_PAYMENT_FAILURE");
    }
}
