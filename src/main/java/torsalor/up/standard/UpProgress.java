package torsalor.up.standard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.KeyEvent;

/**
 * A single shared dialog serves the whole app. A second show updates it; under another Activity
 * a new dialog takes its place.
 */
public class UpProgress {
	static ProgressDialog mProgressDialog = null;
	public static void show(final Context context, final String pText, final Runnable pCancelRunnable) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog == null || mProgressDialog.getOwnerActivity() != context) {
					mProgressDialog = new ProgressDialog(context);
					mProgressDialog.setOwnerActivity((Activity)context);
					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							// Consumes only the search key, so it cannot dismiss the dialog. Back
							// still cancels when the dialog is cancelable.
							return ((keyCode == KeyEvent.KEYCODE_SEARCH));
						}
					});
				}
				mProgressDialog.setMessage(Html.fromHtml(pText));
				// With no cancel runnable, back cannot close the dialog. A listener left by an
				// earlier call stays set but cannot fire.
				if (pCancelRunnable == null) {
					mProgressDialog.setCancelable(false);
				} else {
					mProgressDialog.setCancelable(true);
					mProgressDialog.setCanceledOnTouchOutside(false);
					mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pCancelRunnable.run();
						}
					});
				}
				mProgressDialog.show();
			}
		});
	}
	public static void show(Context context, String pText) {
		show(context, pText, null);
	}
	public static void hide(Context context) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Exceptions from dismiss, such as a window already gone, are swallowed, and the
				// static field is cleared either way.
				try {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
				} catch (Exception e) {
					mProgressDialog = null;
				}
			}
		});
	}
}
