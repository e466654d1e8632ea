/*
 * A button built from a frame that stacks a stretched background image under centered white text.
 * Its touch listener dims the image to half opacity on press and restores it on release, cancel or
 * dragging outside. It runs the tap action when the finger lifts inside the bounds. Each event
 * also goes to a GestureDetector whose only active callback answers a long press with a 50 ms
 * vibration and the long-press action.
 */
package torsalor.up.standard.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class FrameButton extends FrameLayout {

	/**
	 * Callers can change the label or its style through this field after construction.
	 */
	public final TextView textView;

	/**
	 * The constructors taking an int resolve the string resource first; all three shorter
	 * constructors end in the five-argument one.
	 */
	public FrameButton(Context context, int backgroundId, int textId, Runnable runnable) {
		this(context, backgroundId, context.getString(textId), runnable, null);
	}
	
	public FrameButton(Context context, int backgroundId, String text, Runnable runnable) {
		this(context, backgroundId, text, runnable, null);
	}
	
	public FrameButton(Context context, int backgroundId, int textId, Runnable runnable, final Runnable longPressRunnable) {
		this(context, backgroundId, context.getString(textId), runnable, longPressRunnable);
	}

	public FrameButton(Context context, int backgroundId, String text, final Runnable runnable, final Runnable longPressRunnable) {
		super(context);
		
		// Both the frame and the image background are transparent, so only the image content
		// shows.
		this.setBackgroundColor(Color.TRANSPARENT);
		
		final ImageView bg = new ImageView(context);
		bg.setBackgroundColor(Color.TRANSPARENT);
		// FIT_XY stretches the image to the frame regardless of aspect ratio.
		bg.setScaleType(ImageView.ScaleType.FIT_XY);
		bg.setImageResource(backgroundId);
		// Both the image and the text fill the frame.
		this.addView(bg, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		textView = new TextView(context);
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(14);
		textView.setGravity(Gravity.CENTER);
		textView.setPadding(10, 10, 10, 10);
		textView.setText(text);
		this.addView(textView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		// Clickable, so the frame keeps getting MOVE and UP events after DOWN even though the
		// detector returns false.
		this.setClickable(true);	
		
		// Only onLongPress acts; the other callbacks return false or do nothing.
		@SuppressWarnings("deprecation")
		final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				return false;
			}
			
			@Override
			public void onLongPress(MotionEvent e) {
				Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(50);
				if (longPressRunnable != null) longPressRunnable.run();
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dX, float dY) {
				return false;
			}
			
			@Override
			public void onShowPress(MotionEvent e) {}
			
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}
		});
		
		this.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();
				final float x = event.getX();
				final float y = event.getY();
				if (action == MotionEvent.ACTION_DOWN) {
					// 127 of 255 is about half opacity.
					bg.setAlpha(127);
				} else if (action == MotionEvent.ACTION_UP) {
					bg.setAlpha(255);
					// Only the release position matters, so dragging out and back in still runs
					// the action. Bounds are strict, so x = 0 counts as outside.
					if (x > 0 && x < v.getWidth() &&  y > 0 && y < v.getHeight()) {
						if (runnable != null) runnable.run();
					}
				} else if (action == MotionEvent.ACTION_MOVE) {
					if (x < 0 ||  x > v.getWidth() ||  y < 0 || y > v.getHeight()) {
						bg.setAlpha(255);
					}
				} else if (action == MotionEvent.ACTION_CANCEL) {
					bg.setAlpha(255);
				}
				// Every event also goes to the detector so it can time the long press.
				return gestureDetector.onTouchEvent(event);
			}
		});
	}

}
