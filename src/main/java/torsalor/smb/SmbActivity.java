/*
 * Hosts the app's main screen. On create it locks the screen to portrait and stores the display
 * metrics in static fields, which scale() turns into pixel sizes for the other views. It then
 * either shows a blocking error when external storage is not mounted, or installs an SmbLayout and
 * calls init. init starts the push service on a worker thread and opens any data string from the
 * launch intent, and onNewIntent does the same for later intents. Back and menu keys go to the
 * layout, and start and stop are passed on to the push library.
 */
package torsalor.smb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;

import torsalor.file.FileListeners;
import torsalor.up.standard.UpDialog;

public class SmbActivity extends Activity {
	
	/**
	 * The density that the pixel sizes in this code are tuned for; scale() divides by it.
	 */
	private static float DEFAULT_SCREENDENSITY = 1.5f;
	/**
	 * Static, and starts equal to the default, so scale() returns its input unchanged until
	 * onCreate stores the real density.
	 */
	public static float screenDensity = DEFAULT_SCREENDENSITY;
	public static int screenWidth = 320;
	public static int screenHeight = 480;
	/**
	 * Converts a size tuned for density 1.5 to the current screen: at density 2.0, scale(15) = 2.0
	 * / 1.5 * 15 = 20, and at density 1.5 it returns 15.
	 */
	public static float scale(float number){
    	return screenDensity / DEFAULT_SCREENDENSITY * number;
    }	

	public static int orientation;
	
	protected SmbLayout layout;
	
	public final MediaStoreCache mediaStore = new MediaStoreCache();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Read after portrait is requested; onConfigurationChanged keeps it current afterwards.
		orientation = getResources().getConfiguration().orientation;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenDensity = dm.density;
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		// When storage is not mounted, layout stays null, so the key handlers return false and no
		// intent data is opened; the dialog can't be cancelled, and its OK button finishes the
		// activity.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setIcon(R.drawable.icon);
			dialog.setTitle(R.string.error);
			dialog.setMessage(getString(R.string.error_sdcard_notfound));
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					SmbActivity.this.finish();
				}
			});
			dialog.setCancelable(false);
			dialog.show();
		}else{
			layout = new SmbLayout(this);
			this.setContentView(layout);
			final Intent intent = getIntent();
			init((intent != null && intent.getDataString() != null) ? intent.getDataString() : null);
		}
	}
	
	public void init(final String dataString){
		final Activity activity = this;
		// The push calls run off the calling thread; any exception is logged and shown as a toast
		// instead of being thrown.
		final Thread thread = new Thread() {
		    @Override
		    public void run() {
		    	try{
					PushConstants.restartPushService(activity);
			        PushManager.startWork(activity, 0, "YOUR_BAIDU_PUSH_API_KEY");
				} catch (Exception ex) {
					Storage.log("UpLayout.init", LogListeners.LOG_TYPE_EXCEPTION, ex.getLocalizedMessage());
					UpDialog.toast(activity, "Error:" + ex.getLocalizedMessage());
				}
		    }
		};
		thread.start();
		
		// The data string is opened at once, without waiting for the push thread.
		if (dataString != null){
			FileListeners.popup(layout, dataString);
		}
	}
	
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Null while the storage error dialog is showing, so keys are reported as unhandled.
		if (layout == null) return false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			layout.goBack();
        } else if (keyCode == KeyEvent.KEYCODE_MENU){
        	// Tracking the menu key is what lets a long press reach onKeyLongPress below.
        	event.startTracking();
        } else return super.onKeyDown(keyCode, event);
		return true;
	}
	
	@Override
	public final boolean onKeyLongPress(int keyCode, KeyEvent event) {
		if (layout == null) return false;
		// A long press on menu opens the log viewer over the layout.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			new LogManager(layout);
			return true;
		} else return super.onKeyLongPress(keyCode, event);
	}
	
	@Override
    protected final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        final String dataString = intent.getDataString();
		if (dataString != null) FileListeners.popup(layout, dataString);
    }
	
	@Override
    public void onStart() {
    	super.onStart();
    	// Errors from the push library are ignored, so the lifecycle call always completes.
    	try{ PushManager.activityStarted(this); } catch (Exception ex) { }
    }
	
	@Override
	public void onStop() {
        super.onStop();
        try{ PushManager.activityStoped(this); } catch (Exception ex) { }
    }
	
	@Override
    protected final void onPause(){
        super.onPause();
    }
	
	@Override
    protected final void onResume(){
        super.onResume();
    }
	
	@Override
    protected final void onDestroy(){
		super.onDestroy();
    }
	
	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(orientation != newConfig.orientation) orientation = newConfig.orientation;
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
}
