/*
 * Stand-in for the push service's client library, which can't be had here. It holds only the
 * member the app calls and does nothing. It is not a defect.
 */
package com.baidu.android.pushservice;

import android.content.Context;

public class PushConstants {

	public static void restartPushService(Context context) {
	}
}
