/*
 * Receives broadcasts and either hands download commands to DownloadService or opens the received
 * data in SmbActivity. Download and stop actions are re-addressed to the service using the same
 * intent, so every extra set by DownloadService reaches onStartCommand; a null or any other action
 * opens the intent's data string. Failures are logged rather than thrown.
 */
package torsalor.smb.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import torsalor.smb.LogListeners;
import torsalor.smb.SmbActivity;
import torsalor.smb.Storage;

public class UpReceiver extends BroadcastReceiver {
	
	public static final String ACTION_DOWNLOAD = "torsalor.smb.intent.action.DOWNLOAD";
	public static final String ACTION_STOPDOWNLOAD = "torsalor.smb.intent.action.STOPDOWNLOAD";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			if (action == null) open(context, intent.getDataString());
			else if (action.equals(ACTION_DOWNLOAD) || action.equals(ACTION_STOPDOWNLOAD)) {
				intent.setClass(context, DownloadService.class);
				context.startService(intent);
			}
			else {
				open(context, intent.getDataString());
			}
		} catch (Exception ex) {
			Storage.log("UpReceiver", LogListeners.LOG_TYPE_MESSAGE, "onReceive:" + intent.getAction() + "/" + ex.getLocalizedMessage());
		}
	}
	
	public static void open(Context context, String urlIn) {
		try {
			Intent intent = new Intent();
			intent.setClass(context, SmbActivity.class);
			intent.setData(Uri.parse(urlIn));
			// NEW_TASK is required because the activity is started from a non-activity context
			// such as a receiver.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		} catch (Exception e) {
			Storage.log("UpReceiver", LogListeners.LOG_TYPE_MESSAGE, "open:" + urlIn + "/" + e.getLocalizedMessage());
		}
	}
}
