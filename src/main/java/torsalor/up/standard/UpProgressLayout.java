/*
 * Full-size overlay with an almost fully transparent backdrop, centring a rounded panel that holds
 * a spinner and a message text. show and hide post their changes to the UI thread, so the context
 * must be an Activity. isShowing reports this view's own visibility flag.
 */
package torsalor.up.standard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import torsalor.smb.R;
import torsalor.smb.SmbActivity;

public class UpProgressLayout extends LinearLayout {
	public UpProgressLayout(Context context) {
		super(context);
		
		final int pPadding = (int)SmbActivity.scale(30);
		
		this.setOrientation(LinearLayout.VERTICAL);
		this.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#01000000")));
		this.setGravity(Gravity.CENTER);
		this.setPadding(pPadding, pPadding, pPadding, pPadding);
		
		LinearLayout progressInner = new LinearLayout(context);
		progressInner.setOrientation(LinearLayout.VERTICAL);
		progressInner.setBackgroundResource(R.drawable.transparentroundrect);
		progressInner.setGravity(Gravity.CENTER);
		progressInner.setPadding(pPadding, pPadding, pPadding, pPadding);
		this.addView(progressInner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		ProgressBar progress = new ProgressBar(context);
		final int progressSize = (int)SmbActivity.scale(64);
		progressInner.addView(progress, new LinearLayout.LayoutParams(progressSize, progressSize));
		
		progressMessage = new TextView(context);
		progressMessage.setPadding(0, (int)SmbActivity.scale(15), 0, 0);
		progressMessage.setGravity(Gravity.CENTER);
		progressMessage.setTextColor(Color.parseColor("#EEEEEE"));
		progressMessage.setTextSize(14);
		progressMessage.setMaxWidth((int)SmbActivity.scale(240));
		progressMessage.setBackgroundColor(Color.TRANSPARENT);
		progressInner.addView(progressMessage, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		// A clickable view consumes the touches it receives, so taps on the backdrop do not reach
		// the views underneath.
		this.setClickable(true);
	}
	
	/**
	 * Assigned once in the constructor; show replaces its text each time.
	 */
	private final TextView progressMessage;
	
	public void show(final String pMessage) {
		((Activity)this.getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressMessage.setText(Html.fromHtml(pMessage));
				// Moves the overlay to the top of its parent's drawing order, so it covers
				// siblings added after it.
				bringToFront();
				setVisibility(View.VISIBLE);
			}
		});
	}
	public void hide() {
		((Activity)this.getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * INVISIBLE and GONE both give false, and a hidden parent is not considered.
	 */
	public boolean isShowing() {
		if (this.getVisibility() == View.VISIBLE) {
			return true;
		} else {
			return false;
		}
	}
}
