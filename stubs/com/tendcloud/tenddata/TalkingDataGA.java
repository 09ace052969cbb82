/*
 * Stand-in for the TalkingData analytics SDK (not served): the device id is made once and kept.
 */
package com.tendcloud.tenddata;

import java.util.UUID;

public class TalkingDataGA {
	private static String deviceId;

	public static synchronized String getDeviceId() {
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
		}
		return deviceId;
	}
}
