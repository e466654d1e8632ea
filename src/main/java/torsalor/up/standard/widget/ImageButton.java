/*
 * An ImageView that works as a button with tap, long-press and fling callbacks, plus an optional
 * colored overlay on the corners outside a rounded rect. The constructor's touch listener dims the
 * image on press and restores it on release, cancel or dragging out, and fires the click runnable
 * itself. It then forwards every event to a GestureDetector, which handles long press with a short
 * vibration, and fling. The two listeners share the longPressed flag, so a release after a
 * long-press action is no click.
 */
package torsalor.up.standard.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import torsalor.smb.SmbActivity;

public class ImageButton extends ImageView {
	
	/**
	 * Corner radius before scaling through SmbActivity.scale in onDraw; a change takes effect at
	 * the next draw.
	 */
	public int radius = 10;
	private int mRoundRectColor = Color.TRANSPARENT;
	
	private Runnable clickRunnable = null;
	private Runnable longPressRunnable = null;
	private OnFling onFling = null;
	/**
	 * Set when a long-press action ran during the current touch, so its release is no click.
	 */
	private boolean longPressed = false;
	/**
	 * The other constructors delegate here. A null drawable leaves the image unset, and a null
	 * runnable makes its gesture do nothing.
	 */
	public ImageButton(final Context context, final Drawable drawable, final Runnable click, final Runnable longPress) {
		super(context);
		this.setBackgroundColor(Color.TRANSPARENT);
		if (drawable != null) this.setImageDrawable(drawable);
		this.setClickable(true);
		clickRunnable = click;
		longPressRunnable = longPress;
		final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
	        @Override
	        public boolean onDown(MotionEvent e) {
	        	return false;
	        }
	        @Override
	        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	            return onFling == null ? false : onFling.run(e1, e2, velocityX, velocityY);
	        }
	        @Override
	        public void onLongPress(MotionEvent e) {
	            // The vibration runs on every long press. The flag is set only when a long-press
	            // runnable exists, so with none set, a release inside the bounds still fires the
	            // click.
	            Vibrator vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
	            vibrator.vibrate(50);
	            if (longPressRunnable != null) {
	            	longPressed = true;
	            	longPressRunnable.run();
	            }
	        }
	        @Override
	        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
	        	return false;
	        }
	        @Override
	        public void onShowPress(MotionEvent e) {}
	        @Override
	        public boolean onSingleTapUp(MotionEvent e) {
	            return false;
	        }
	    });
		this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				float x = event.getX(), y = event.getY();
				if (action == MotionEvent.ACTION_DOWN) {
					// The pressed state is half opacity on the 0–255 image alpha scale. The flag
					// is reset because each down event starts a new gesture.
					setAlpha(127);
					longPressed = false;
				} else if (action == MotionEvent.ACTION_UP) {
					setAlpha(255);
					// The release counts as a click only when it lands strictly inside the view
					// bounds, so dragging off the button before lifting cancels the click, and
					// only when no long-press action ran.
					if (!longPressed && x > 0 && x < v.getWidth() && y > 0 && y < v.getHeight()) {
						if (clickRunnable != null) clickRunnable.run();
					}
				} else if (action == MotionEvent.ACTION_MOVE) {
					// Restore full opacity once the finger leaves the button
					if (x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight()) {
						setAlpha(255);
					}
				} else if (action == MotionEvent.ACTION_CANCEL) {
					setAlpha(255);
				}
				// Every action reaches the detector, even those handled above, and the detector's
				// result becomes the listener's return value.
				return gestureDetector.onTouchEvent(event);
			}
		});
	}
	public ImageButton(Context context, int resid, Runnable clickRunnable) {
		this(context, resid, clickRunnable, null);
	}
	public ImageButton(Context context, Drawable drawable, Runnable click) {
		this(context, drawable, click, null);
	}
	public ImageButton(Context context, int resid, Runnable clickRunnable, Runnable longPressRunnable) {
		this(context, context.getResources().getDrawable(resid), clickRunnable, longPressRunnable);
	}
	public void setClickRunnable(Runnable click) {
		clickRunnable = click;
	}
	public void setLongPressRunnable(Runnable longPress) {
		longPressRunnable = longPress;
	}
	public void setFlingRunnable(OnFling onFling) {
		this.onFling = onFling;
	}
	public void setRoundRectColor(int roundRectColor) {
		// Color.TRANSPARENT (0) also means no overlay, so passing it equals clearRoundRectColor.
		mRoundRectColor = roundRectColor;
		postInvalidate();
	}
	public void clearRoundRectColor() {
		mRoundRectColor = Color.TRANSPARENT;
		postInvalidate();
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mRoundRectColor != Color.TRANSPARENT) {
			// Paint the color outside a rounded rect, leaving the inner area nearly transparent
			Bitmap cover = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas coverCanvas = new Canvas(cover);
			coverCanvas.drawColor(mRoundRectColor);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// SRC replaces the cover pixels inside the rounded rect with alpha-1 black instead of
			// blending, so only the corners outside the curve keep the full color.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.argb(1, 0, 0, 0));
			int r = (int)SmbActivity.scale(radius);
			coverCanvas.drawRoundRect(new RectF(0, 0, this.getWidth(), this.getHeight()), r, r, paint);
			Paint coverPaint = new Paint();
			// SRC_ATOP draws the cover only where the view's drawn content already has alpha, so
			// the corners tint the picture and leave the transparent background alone.
			coverPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
			canvas.drawBitmap(cover, 0f, 0f, coverPaint);
			cover.recycle();
		}
	}
	public abstract static class OnFling {
		public abstract boolean run(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
	}
	
}
