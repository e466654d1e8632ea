/*
 * Shows a status row in which the spinner, the success icon or the failure icon is visible, beside
 * a text. setRunning, setSucceed and setFailed store their state at once and post the view changes
 * to the UI thread, so the context must be an Activity. A tap runs the runnable left by setSucceed
 * or setFailed, inline or on a new thread, and then switches the row back to the running state.
 */
package torsalor.up.standard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import torsalor.smb.R;

public class UpLineProgress extends LinearLayout {
	public final ProgressBar progress;
	public final ImageView succeed, failed;
	public final TextView text;
	public UpLineProgress(Context context) {
		super(context);
		this.setOrientation(LinearLayout.HORIZONTAL);
		// These paddings and sizes are raw pixels, unlike the scaled values in the sibling
		// layouts.
		this.setPadding(15, 15, 15, 15);
		this.setGravity(Gravity.CENTER);
		this.setBackgroundColor(Color.TRANSPARENT);
		
		progress = new ProgressBar(context);
		this.addView(progress, new LinearLayout.LayoutParams(56, 56));
		
		succeed = new ImageView(context);
		succeed.setImageResource(R.drawable.confirm);
		// The row starts with the spinner showing and both result icons gone.
		succeed.setVisibility(View.GONE);
		this.addView(succeed, new LinearLayout.LayoutParams(48, 48));
		
		failed = new ImageView(context);
		failed.setImageResource(R.drawable.attention);
		failed.setVisibility(View.GONE);
		this.addView(failed, new LinearLayout.LayoutParams(48, 48));
		
		text = new TextView(context);
		text.setBackgroundColor(Color.TRANSPARENT);
		text.setGravity(Gravity.LEFT);
		text.setTextSize(14);
		text.setTextColor(Color.GRAY);
		text.setPadding(20, 0, 0, 0);
		this.addView(text, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		this.setOnTouchListener(new UpTouchListener(this, 0, new Runnable() {
			@Override
			public void run() {
				if (mClickRunnable != null) {
					if (mNewThread) new Thread(mClickRunnable).start();
					else mClickRunnable.run();
					// setRunning clears the stored runnable, so a second tap before the next
					// result does nothing. With a null running title, the last result text stays.
					setRunning(mRunningTitle);
				}
			}
		}, null, null, null));
	}
	/**
	 * The last title given to setRunning, reused when a tap restarts the work.
	 */
	private String mRunningTitle = null;
	private Runnable mClickRunnable = null;
	private boolean mNewThread = false;
	public void setRunning(final String pRunningTitle) {
		mRunningTitle = pRunningTitle;
		this.mClickRunnable = null;
		this.mNewThread = false;
		((Activity)this.getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progress.setVisibility(View.VISIBLE);
				succeed.setVisibility(View.GONE);
				failed.setVisibility(View.GONE);
				if (pRunningTitle != null) text.setText(Html.fromHtml(pRunningTitle));
			}
		});
	}
	/**
	 * A null runnable makes taps do nothing; a null title keeps the current text.
	 */
	public void setSucceed(final String pSucceedTitle, Runnable pSucceedRunnable, boolean pNewThread) {
		this.mClickRunnable = pSucceedRunnable;
		this.mNewThread = pNewThread;
		((Activity)this.getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progress.setVisibility(View.GONE);
				succeed.setVisibility(View.VISIBLE);
				failed.setVisibility(View.GONE);
				if (pSucceedTitle != null) text.setText(Html.fromHtml(pSucceedTitle));
			}
		});
	}
	public void setFailed(final String pFailedTitle, Runnable pFailedRunnable, boolean pNewThread) {
		this.mClickRunnable = pFailedRunnable;
		this.mNewThread = pNewThread;
		((Activity)this.getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progress.setVisibility(View.GONE);
				succeed.setVisibility(View.GONE);
				failed.setVisibility(View.VISIBLE);
				if (pFailedTitle != null) text.setText(Html.fromHtml(pFailedTitle));
			}
		});
	}
	/**
	 * Posted to the UI thread, so show and hide can be called from a worker thread.
	 */
	public void show() {
		((Activity)this.getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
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
}
