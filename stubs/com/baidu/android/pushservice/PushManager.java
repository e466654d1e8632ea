/*
 * Stand-in for the push service's client library, which can't be had here. It holds only the
 * members the app calls and does nothing: no registration, no messages. It is not a defect.
 */
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

	public static void startWork(Context context, int loginType, String apiKey) {
	}

	public static void activityStarted(Context context) {
	}

	public static void activityStoped(Context context) {
	}
}
