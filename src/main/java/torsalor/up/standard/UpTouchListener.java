/*
 * Turns a plain view into a button with tap and long-press actions and visual feedback. Each touch
 * event goes first through onTouch, which handles release and cancel, and then to a
 * GestureDetector whose inner listener reacts to show-press, scroll and long-press. Both sides
 * share the canceled flag. Both switch the view between bg and PRESSED_BG, calling onDown or onUp
 * just before each switch. The flag is cleared on every ACTION_DOWN, so each gesture starts fresh.
 */
package torsalor.up.standard;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class UpTouchListener implements View.OnTouchListener {
	
	/**
	 * Highlight color shown while the view is pressed; the resting color is the bg given to the
	 * constructor.
	 */
	public static final int PRESSED_BG = Color.parseColor("#3FA5D6");
	
	private final Context context;
	private final View view;
	private final int bg;
	private final Runnable runnable;
	private final UpDialog.OnMotionEvent longPressRunnable;
	private final Runnable onDown;
	private final Runnable onUp;
	
	private boolean canceled = false;
	private final GestureDetector gestureDetector;
	
	public UpTouchListener(View view, int bg, Runnable runnable, UpDialog.OnMotionEvent longPressRunnable) {
		this(view, bg, runnable, longPressRunnable, null, null);
	}

	/**
	 * onShowPress and onShowUp are stored as onDown and onUp and run before each switch to the
	 * pressed or resting color; either may be null.
	 */
	public UpTouchListener(View view, int bg, Runnable runnable, UpDialog.OnMotionEvent longPressRunnable, Runnable onShowPress, Runnable onShowUp) {
		this.context = view.getContext();
		this.view = view;
		this.bg = bg;
		this.runnable = runnable;
		this.longPressRunnable = longPressRunnable;
		this.onDown = onShowPress;
		this.onUp = onShowUp;
		
		// Clickable, so the view's own onTouchEvent claims ACTION_DOWN and the later MOVE and UP
		// events still arrive, even though the detector returns false for DOWN.
		this.view.setClickable(true);
		this.gestureDetector = new GestureDetector(new UpGestureListener());
	}
	
	private class UpGestureListener implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		/**
		 * Fires while the finger is still down: it vibrates for 25 ms, restores the resting color
		 * and hands the event to longPressRunnable. It then sets canceled, so the later ACTION_UP
		 * runs no tap.
		 */
		@Override
		public void onLongPress(MotionEvent event) {
			((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(25);
			if (onUp != null) onUp.run();
			view.setBackgroundColor(bg);
			if (longPressRunnable != null) longPressRunnable.run(event);
			canceled = true;
		}

		/**
		 * A drag counts as abandoning the tap: the color is restored, and canceled blocks the tap
		 * on release.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (onUp != null) onUp.run();
			view.setBackgroundColor(bg);
			canceled = true;
			return false;
		}

		/**
		 * Called only once a press has lasted long enough to show, so a quick tap gets no
		 * highlight here; onTouch supplies one on release instead.
		 */
		@Override
		public void onShowPress(MotionEvent e) {
			if (onDown != null) onDown.run();
			view.setBackgroundColor(PRESSED_BG);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}
	}
	
	@Override
	public boolean onTouch(final View v, MotionEvent event) {
		final int action = event.getAction();
		final float x = event.getX();
		final float y = event.getY();
		// A new gesture clears the flag left by the previous one.
		if (action == MotionEvent.ACTION_DOWN) {
			canceled = false;
		} else if (action == MotionEvent.ACTION_MOVE) {
			// Leaving the bounds only restores the color and does not set canceled, so the release
			// position decides whether the tap runs.
			if (x < 0 ||  x > v.getWidth() ||  y < 0 || y > v.getHeight()) {
				if (onUp != null) onUp.run();
				view.setBackgroundColor(bg);
			}
		} else if (action == MotionEvent.ACTION_UP) {
			// Bounds are strict, so a release at x = 0 or exactly at the width counts as outside.
			if (!canceled && x > 0 && x < v.getWidth() &&  y > 0 && y < v.getHeight()) {
				if (runnable != null) {
					if (onDown != null) onDown.run();
					view.setBackgroundColor(PRESSED_BG);
					// The pressed color stays for 50 ms before the action runs, so even a tap
					// released before onShowPress fired flashes visibly. The Handler binds to the
					// looper of the thread delivering the touch event.
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (onUp != null) onUp.run();
							view.setBackgroundColor(bg);
							if (runnable != null) runnable.run();
						}
					}, 50);
				} else {
					if (onUp != null) onUp.run();
					view.setBackgroundColor(bg);
				}
				canceled = true;				
			}
		} else if (action == MotionEvent.ACTION_CANCEL) {
			if (onUp != null) onUp.run();
			view.setBackgroundColor(bg);
			canceled = true;
		}
		// Every event, including those handled above, also goes to the detector, which drives the
		// show-press, scroll and long-press callbacks.
		return gestureDetector.onTouchEvent(event);
	}
	
}
