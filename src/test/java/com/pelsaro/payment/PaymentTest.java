/*
 * Checks Payment's channel choice dialog and its rule of one payment at a time, reading the events
 * sent to the script bridge through GameTest.
 */
package com.pelsaro.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.pelsaro.game.GameTest;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 16 and 17: choosing a payment channel, and one payment at a time. */
public class PaymentTest extends GameTest {

	@Test
	public void selectPayListsTheChannelsAndKeepsTheChoice() throws InterruptedException {
		String channels = "[{\"display\":\"Alipay\",\"name\":\"alipay\"},{\"display\":\"WeChat Pay\",\"name\":\"wechat\"}]";
		// Valid JSON returns PAYMENT_ERROR_NONE and shows one dialog item per entry's display
		// text.
		assertEquals(Payment.PAYMENT_ERROR_NONE, Payment.selectPay(channels, "Pay with"));
		ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
		assertEquals(Arrays.asList("Alipay", "WeChat Pay"), Arrays.asList(dialog.getItems()));
		dialog.clickOnItem(1);
		// Choosing item 1 keeps that entry's name, not its display text.
		assertEquals("wechat", Payment.getLastSelectPay());
		assertEquals(Arrays.asList("EVT_PAYMENT_SELECTED"), events());
	}

	@Test
	public void selectPayRefusesUnreadableJson() {
		// An entry without "display" is refused with PAYMENT_ERROR_COMMON and no dialog is shown.
		assertEquals(Payment.PAYMENT_ERROR_COMMON, Payment.selectPay("[{\"name\":\"alipay\"}]", "Pay with"));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void onePaymentAtATime() throws InterruptedException {
		Payment payment = new Payment();
		assertTrue(payment.doPay("gem_6"));
		// While "gem_6" is open a second payment is refused with PAYMENT_ERROR_PROCESSING, and the
		// first product stays current.
		assertFalse(payment.doPay("gem_30"));
		assertEquals(Integer.valueOf(Payment.PAYMENT_ERROR_PROCESSING), payment.lastError);
		assertEquals("gem_6", payment.curProductInfo);
		// Success stores the receipt and frees the payment for the next one.
		payment.sendEventSuccess("receipt");
		assertEquals("receipt", payment.lastReceipt);

		// An empty product is refused with PAYMENT_ERROR_INVALID_PRODUCT.
		assertFalse(payment.doPay(""));
		assertEquals(Integer.valueOf(Payment.PAYMENT_ERROR_INVALID_PRODUCT), payment.lastError);
		assertTrue(payment.doPay("gem_30"));
		payment.sendEventCancel();
		assertTrue(payment.doPay("gem_30"));
		// Starting a new payment clears the previous receipt.
		assertNull(payment.lastReceipt);
		payment.sendEventFailure();
		assertEquals(Integer.valueOf(Payment.PAYMENT_ERROR_COMMON), payment.lastError);
		assertTrue(payment.doPay("gem_30"));
		// Trace: the busy refusal fails, success, the empty product fails, cancel, then the
		// explicit failure.
		assertEquals(Arrays.asList("EVT_PAYMENT_FAILURE", "EVT_PAYMENT_SUCCESS", "EVT_PAYMENT_FAILURE",
				"EVT_PAYMENT_CANCELLED", "EVT_PAYMENT_FAILURE"), events());
	}
}
