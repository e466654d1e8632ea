package torsalor.file;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import torsalor.smb.LogListeners;
import torsalor.smb.R;
import torsalor.smb.SmbLayout;
import torsalor.smb.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.UpProgress;

public class GifViewer extends Dialog {
	
	public final GifLayout layout;
	private final Context mContext;
	
	private GifViewer(SmbLayout upLayout, final String path) {
		super(upLayout.getContext(), android.R.style.Theme_Panel);
		mContext = upLayout.getContext();
		((Activity)mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		layout = new GifLayout(upLayout);
		
		final Window window = this.getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		// Touches outside the window's bounds are passed to the windows behind it.
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		setCancelable(true);
		// The back key closes the viewer, but a touch outside it does not.
		setCanceledOnTouchOutside(false);
		setContentView(layout);
		setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				layout.destroy();
			}
		});
		show();
		
		// Size and gravity are changed after show, and setAttributes applies them to the window
		// that is now showing.
		final WindowManager.LayoutParams attr = window.getAttributes();
		attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attr.windowAnimations = android.R.style.Animation_Dialog;
		attr.alpha = 1f;
		attr.gravity = Gravity.CENTER;
		attr.width = WindowManager.LayoutParams.MATCH_PARENT;
		attr.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(attr);
		// The load is delayed by 100 ms so the layout can be measured first; GifView scales frames
		// by its own width and height. A viewer dismissed by then loads nothing.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (isShowing()) layout.load(path);
			}
		}, 100);
	}
	
	public static void view(SmbLayout layout, String imageUrl) {
		if (imageUrl!=null) new GifViewer(layout, imageUrl);
	}
	
	public static class GifLayout extends LinearLayout {
		
		@SuppressWarnings("unused")
		private final Context mContext;
		GifView mView = null;
		
		public GifLayout(SmbLayout upLayout) {
			super(upLayout.getContext());
			mContext = upLayout.getContext();
			
			setBackgroundColor(Color.BLACK);
			setOrientation(VERTICAL);
			mView = new GifView(upLayout.getContext());
			addView(mView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
		}
		
		public void load(String imageUrl) {
			if (imageUrl.toLowerCase().startsWith("file://")) {
				loadLocal(imageUrl);
			} else {
				UpDialog.toast(getContext(), "Invalid scheme!");
			}
		}
		
		public void loadLocal(
				final String url
				) {
			((Activity)mContext).runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (url==null) UpDialog.toast(getContext(), "Null address.");
						else if (!url.startsWith("file://")) UpDialog.toast(getContext(), "Not local address.");
						else {
							mView.setGif(url, ImageView.ScaleType.CENTER_INSIDE, new Runnable() {
								public void run() {
									// Runs on the UI thread, because setGif is called from inside
									// runOnUiThread.
									UpProgress.show(getContext(), getContext().getString(R.string.waiting));
								}
							}, new Runnable() {
								public void run() {
									// Runs on GifView's decoding thread after success, failure or
									// a stale load.
									UpProgress.hide(getContext());
								}
							});
						}
					} catch(Error err) {
						// Errors such as running out of memory and ordinary exceptions from setGif
						// both show the oom message and are logged under "GifLayout.load".
						UpDialog.toast(getContext(), R.string.oom);
						Storage.log("GifLayout.load", LogListeners.LOG_TYPE_MESSAGE, err.getLocalizedMessage());
					} catch(Exception e) {
						UpDialog.toast(getContext(), R.string.oom);
						Storage.log("GifLayout.load", LogListeners.LOG_TYPE_MESSAGE, e.getLocalizedMessage());
					}
				}
			});
		}
		
		public void destroy() {
			mView.destroy();
			System.gc();
		}
	}
}
