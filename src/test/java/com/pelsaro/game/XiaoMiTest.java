/*
 * Runs XiaoMi login, logout and payment against MiCommplatform, whose static answers each test
 * sets and restores. Login answers arrive on the calling thread, so events() sees them at once.
 * Pay answers come from a thread named "MiUniPay", so payment tests wait with awaitEvent.
 */
package com.pelsaro.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.xiaomi.gamecenter.sdk.MiCommplatform;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** Jobs 18 and 19: Xiaomi login and logout, and Xiaomi payment. */
public class XiaoMiTest extends GameTest {
	/**
	 * A complete order; the incomplete-order test leaves out each of its three fields in turn.
	 */
	private static final String ORDER = "{\"orderId\":\"o-1\",\"orderAmount\":6,\"code\":\"gem_6\"}";

	@After
	public void restoreAnswers() {
		// The answers are static, so they go back to 0 (an account signs in) and -18003 (unpaid)
		// for the next test.
		MiCommplatform.answerLogin(0);
		MiCommplatform.answerPay(-18003);
	}

	@Test
	public void loginAndLogout() throws InterruptedException {
		XiaoMi.login();
		// The uid carries an "xm_" prefix, and logout clears both uid and session.
		assertTrue(XiaoMi.getUid().startsWith("xm_"));
		assertNotNull(XiaoMi.getSession());
		XiaoMi.loginOut();
		assertNull(XiaoMi.getUid());
		assertNull(XiaoMi.getSession());
		assertEquals(Arrays.asList(GameEvent.SNS_LOGIN_OK, GameEvent.SNS_LOGIN_OUT), events());
	}

	@Test
	public void loginCancelAndFailure() throws InterruptedException {
		MiCommplatform.answerLogin(-12);
		XiaoMi.login();
		MiCommplatform.answerLogin(-18006);
		XiaoMi.login();
		MiCommplatform.answerLogin(-102);
		XiaoMi.login();
		// The three refusal answers together yield exactly one cancel event followed by one
		// failure event.
		assertEquals(Arrays.asList(GameEvent.SNS_LOGIN_CANCEL, GameEvent.SNS_LOGIN_FAILED), events());
	}

	@Test
	public void unpaidFails() throws InterruptedException {
		XiaoMi.pay(ORDER);
		// The unpaid answer ends in a payment failure.
		assertEquals(Arrays.asList("EVT_PAYMENT_FAILURE"), awaitEvent("EVT_PAYMENT_FAILURE"));
		// The SDK's callback thread is let go once the event is on its way.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("MiUniPay")) {
				// Each pay-callback thread must end within five seconds after the event is sent.
				thread.join(5000);
				assertFalse(thread.isAlive());
			}
		}
	}

	@Test
	public void paidAndCancelled() throws InterruptedException {
		MiCommplatform.answerPay(0);
		XiaoMi.pay(ORDER);
		assertEquals(Arrays.asList("EVT_PAYMENT_SUCCESS"), awaitEvent("EVT_PAYMENT_SUCCESS"));
		MiCommplatform.answerPay(-18004);
		XiaoMi.pay(ORDER);
		assertEquals(Arrays.asList("EVT_PAYMENT_SUCCESS", "EVT_PAYMENT_CANCELLED"), awaitEvent("EVT_PAYMENT_CANCELLED"));
	}

	@Test
	public void incompleteOrderFailsWithoutTheSdk() throws InterruptedException {
		MiCommplatform.answerPay(0);
		XiaoMi.pay("{\"orderId\":\"o-1\",\"orderAmount\":6}");
		XiaoMi.pay("{\"orderId\":\"o-1\",\"code\":\"gem_6\"}");
		XiaoMi.pay("{\"orderAmount\":6,\"code\":\"gem_6\"}");
		XiaoMi.pay(ORDER);
		// Each order missing a field fails, and the complete order still succeeds after them, so
		// events follow call order.
		assertEquals(Arrays.asList("EVT_PAYMENT_FAILURE", "EVT_PAYMENT_FAILURE", "EVT_PAYMENT_FAILURE", "EVT_PAYMENT_SUCCESS"),
				awaitEvent("EVT_PAYMENT_SUCCESS"));
	}
}
