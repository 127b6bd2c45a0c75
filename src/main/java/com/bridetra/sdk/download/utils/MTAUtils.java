/*
 * Reports a custom event with the given id to the Tencent MTA statistics service.
 */
package com.bridetra.sdk.download.utils;

import android.content.Context;

import com.tencent.stat.StatService;

/**
 * MTA 点击事件上报，事件id见 DLMTAEvent
 */
public class MTAUtils {

	public static void sendMTAReportUtil(Context context, String eventId) {
		StatService.trackCustomEvent(context, eventId);
	}
}
