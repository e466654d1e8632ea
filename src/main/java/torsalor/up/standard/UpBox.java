/*
 * Wraps one content view in a frame whose background is a stretched bitmap chosen by a mode and a
 * pressed flag, and can turn the frame into a touch target that reports events to callbacks. The
 * touch listener installed by the constructor acts only after enableTouch has stored the
 * callbacks. It sets the shared touch flag and schedules a redraw, and onDraw reads that flag
 * together with mode to pick the pressed or normal drawable. setMode changes both the padding
 * around the content and the slicing used when drawing. Each draw decodes the bitmap, copies its
 * corners unscaled, stretches its edges and centre to the view size, then recycles it.
 */
package torsalor.up.standard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import torsalor.smb.R;
import torsalor.smb.SmbActivity;

public class UpBox extends FrameLayout {	
	
	/**
	 * Mode values compared by setMode and onDraw; any other value gets the default padding and the
	 * dialog_bg bitmap, which has no pressed variant.
	 */
	public static int MODE_NONE = 0;
	public static int MODE_LEFT = 1;
	public static int MODE_LEFT_HIGHLIGHT = 2;
	public static int MODE_RIGHT = 3;
	public static int MODE_RIGHT_HIGHLIGHT = 4;
	public static int MODE_LEFT_WHITE = 5;
	
	/**
	 * Callbacks stored by enableTouch and cleared by disableTouch; each may be null, and then that
	 * event is simply not reported.
	 */
	private UpDialog.OnMotionEvent onDown = null;
	private UpDialog.OnMotionEvent onUp = null;
	private UpDialog.OnMotionEvent onClick = null;
	private UpDialog.OnMotionEvent onMove = null;
	private UpDialog.OnMotionEvent onLongPress = null;
	/**
	 * Gate for the whole touch listener: while false, every event is ignored and the listener
	 * returns false.
	 */
	private boolean touchEnabled = false;
	/**
	 * Pressed state used only for drawing. It is set on down and cleared on up, on cancel, on a
	 * long press, or when a move leaves the view bounds. onDraw reads it together with
	 * touchEnabled.
	 */
	private boolean touch = false;
	private int mode = MODE_NONE;
	
	/**
	 * The wrapped view, added once in the constructor at full width and wrapped height inside the
	 * padding.
	 */
	public final View contentView;
	
	public UpBox(Context context, View view) {
		super(context);
		this.contentView = view;
		this.setBackgroundColor(Color.TRANSPARENT);
		
		// Same padding as the default branch of setMode, so a box never given a mode is laid out
		// as MODE_NONE.
		this.setPadding(
				(int)SmbActivity.scale(15),
				(int)SmbActivity.scale(21),
				(int)SmbActivity.scale(15),
				(int)SmbActivity.scale(20)
		);
		// Both minimums go through scale like the slice sizes in onDraw. Height 70 covers
		// arrowHeight 48 plus the bottom border 20 in the left and right modes, and width 100
		// covers the 40 and 24 side corners.
		this.setMinimumHeight((int) SmbActivity.scale(70));
		this.setMinimumWidth((int) SmbActivity.scale(100));
	    this.addView(contentView, new FrameLayout.LayoutParams(
				android.widget.FrameLayout.LayoutParams.FILL_PARENT, android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
		));
	    // The box fills its parent's width and wraps its content's height.
	    this.setLayoutParams(new FrameLayout.LayoutParams(
	    		FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT
		));
	    
		// Fed events only when onClick or onLongPress is set, this turns the raw stream into taps
		// and long presses. onDown, onFling and onScroll return false and do nothing.
		final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) { return false;}
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {return false;}
			@Override
			public void onLongPress(MotionEvent e) {
				// Vibrates for 50 ms on every detected long press, even when onLongPress is null.
				Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
	            vibrator.vibrate(50);
	            if(onLongPress != null) {
					// The pressed look is cleared before onLongPress is called, so the box no
					// longer shows as pressed while the callback runs.
					touch = false;
					postInvalidate(); 
	            	onLongPress.run(e);
	            }
			}
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {return false;}
			@Override
			public void onShowPress(MotionEvent e) {}
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Reports a tap to onClick; returning false makes the listener's result false for
				// this up event.
				if(onClick != null) onClick.run(e);
				return false;
			}
		});
		
		// Installed before any callbacks exist; it reads the fields on each event, so enableTouch
		// and disableTouch take effect without reinstalling it.
		this.setOnTouchListener(new OnTouchListener() {
			@Override
			@SuppressWarnings("deprecation")
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;
				if(touchEnabled) {					
					// getAction is compared whole, so secondary-pointer actions carry other values
					// and match no case.
					switch(event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							touch = true;
							postInvalidate();
							if(onDown != null) onDown.run(event);
							break;
						// Up clears the pressed look before onUp runs; the tap itself reaches
						// onClick through the detector below, so onClick runs after onUp.
						case MotionEvent.ACTION_UP:
							touch = false;
							postInvalidate();
							if(onUp != null) onUp.run(event);
							break;
						case MotionEvent.ACTION_MOVE:
							float downX = event.getX();
							float downY = event.getY();
							// A move outside the view's own bounds drops the pressed look, e.g. x
							// = -3 or x = 201 on a 200-wide view. Moving back inside does not
							// restore it; only a new down does.
							if(downX < 0 || downX > v.getWidth() || downY < 0 || downY > v.getHeight()) {
								touch = false;
								postInvalidate();
							}
							if(onMove != null) onMove.run(event);
							break;
						// Cancel only clears the pressed look; no callback is told.
						case MotionEvent.ACTION_CANCEL:
							touch = false;
							postInvalidate();
							break;
					}
					// The detector is fed only when a tap or long-press callback exists. Its
					// return value becomes the listener's result, which otherwise stays false and
					// lets the view's own touch handling run.
					if(onClick != null || onLongPress != null) {
						result = gestureDetector.onTouchEvent(event);
					}
				}
				return result;
			}
		});
	    
	}
	
	/**
	 * Stores the mode, then sets padding to keep the content clear of the slices onDraw uses for
	 * that mode. Left modes pad 20 on the left and 10 on the right, right modes the reverse, and
	 * any other value uses the constructor's padding. postInvalidate schedules the redraw with the
	 * new bitmap.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		if(this.mode == MODE_LEFT || this.mode == MODE_LEFT_HIGHLIGHT || this.mode == MODE_LEFT_WHITE) {
			this.setPadding(
					(int)SmbActivity.scale(20),
					(int)SmbActivity.scale(15),
					(int)SmbActivity.scale(10),
					(int)SmbActivity.scale(20)
			);
		} else if(this.mode == MODE_RIGHT || this.mode == MODE_RIGHT_HIGHLIGHT) {
			this.setPadding(
					(int)SmbActivity.scale(10),
					(int)SmbActivity.scale(15),
					(int)SmbActivity.scale(20),
					(int)SmbActivity.scale(20)
			);
		} else {
			this.setPadding(
					(int)SmbActivity.scale(15),
					(int)SmbActivity.scale(21),
					(int)SmbActivity.scale(15),
					(int)SmbActivity.scale(20)
			);
		}
		this.postInvalidate();
	}
	
	/**
	 * Arms the touch listener and replaces all five callbacks at once, so passing null for one
	 * removes it. setClickable(true) makes the view's own touch handling consume the down event,
	 * so later move and up events keep arriving even when the listener returns false.
	 */
	public void enableTouch(
			UpDialog.OnMotionEvent onDown,
			UpDialog.OnMotionEvent onUp,
			UpDialog.OnMotionEvent onMove,
			UpDialog.OnMotionEvent onClick,
			UpDialog.OnMotionEvent onLongPress) {
		this.setClickable(true);
		this.touchEnabled = true;
		this.onDown = onDown;
		this.onUp = onUp;
		this.onMove = onMove;
		this.onClick = onClick;
		this.onLongPress = onLongPress;
	}
	
	/**
	 * Reverses enableTouch. touch is not reset here, but onDraw ignores it while touchEnabled is
	 * false, so the normal bitmap is drawn.
	 */
	public void disableTouch() {
		this.setClickable(false);
		this.touchEnabled = false;
		this.onDown = null;
		this.onUp = null;
		this.onMove = null;
		this.onClick = null;
		this.onLongPress = null;
	}
	
	@Override
	protected void onDraw (Canvas canvas) {
		super.onDraw(canvas);
		final int width = this.getWidth();
		final int height = this.getHeight();
		try {
			Bitmap bitmap;
	        // Pressed drawables are used only while touch is enabled and touch is set. The last
	        // branch, taken for MODE_NONE and any unknown value, has no pressed variant.
	        if(this.mode == MODE_LEFT) {
	        	bitmap = BitmapFactory.decodeResource(getContext().getResources(),
	        			(touchEnabled && touch) ? R.drawable.dialog_left_pressed : R.drawable.dialog_left);
	        } else if(this.mode == MODE_LEFT_HIGHLIGHT) {
	        	bitmap = BitmapFactory.decodeResource(getContext().getResources(),
	        			(touchEnabled && touch) ? R.drawable.dialog_left_highlight_pressed : R.drawable.dialog_left_highlight);
	        } else if(this.mode == MODE_LEFT_WHITE) {
	        	bitmap = BitmapFactory.decodeResource(getContext().getResources(),
	        			(touchEnabled && touch) ? R.drawable.dialog_left_white_pressed : R.drawable.dialog_left_white);
	        } else if(this.mode == MODE_RIGHT) {
	        	bitmap = BitmapFactory.decodeResource(getContext().getResources(),
	        			(touchEnabled && touch) ? R.drawable.dialog_right_pressed : R.drawable.dialog_right);
	        } else if(this.mode == MODE_RIGHT_HIGHLIGHT) {
	        	bitmap = BitmapFactory.decodeResource(getContext().getResources(),
	        			(touchEnabled && touch) ? R.drawable.dialog_right_pressed : R.drawable.dialog_right);
	        } else {
	        	bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.dialog_bg);
	        }
	        final int orgWidth = bitmap.getWidth();
	        final int orgHeight = bitmap.getHeight();
	        // A null Paint draws the bitmap with default settings.
	        Paint paint = null;
	        if(this.mode == MODE_LEFT || this.mode == MODE_LEFT_HIGHLIGHT || this.mode == MODE_LEFT_WHITE) {
		        // Slice sizes for the left modes, scaled like the padding. The left corner is 40
		        // wide against 24 on the right, and the left column's rows from imageBorderTop
		        // down to arrowHeight are copied at native size.
		        final int imageBorderLeft = (int) SmbActivity.scale(40);
		        final int imageBorderRight = (int) SmbActivity.scale(24);
		        final int imageBorderTop = (int) SmbActivity.scale(21);
		        final int imageBorderBottom = (int) SmbActivity.scale(20);
		        final int borderLeft = (int) SmbActivity.scale(20);
		        final int borderRight = (int) SmbActivity.scale(20);
		        final int arrowHeight = (int) SmbActivity.scale(48);
		        canvas.drawBitmap(
		        		bitmap,
		        		new Rect(0, 0, imageBorderLeft, imageBorderTop),
		        		new Rect(0, 0, imageBorderLeft, imageBorderTop),
		        		paint
		        );
		        // Top edge stretched horizontally: with these values unscaled, a 100-wide bitmap
		        // and a 300-wide view, source x 40..76 fills target x 40..276.
		        canvas.drawBitmap(
		        		bitmap,
		        		new Rect(imageBorderLeft, 0, orgWidth - imageBorderRight, imageBorderTop),
		        		new Rect(imageBorderLeft, 0, width - imageBorderRight, imageBorderTop),
		        		paint
		        );
		        canvas.drawBitmap(
		        		bitmap,
		        		new Rect(orgWidth - imageBorderRight, 0, orgWidth, imageBorderTop),
		        		new Rect(width - imageBorderRight, 0, width, imageBorderTop),
		        		paint
		        );
		        // The left column is split at arrowHeight: the upper part keeps its pixel size and
		        // only the part below stretches, so the column down to arrowHeight never scales
		        // with view height. With a 90-high bitmap in a 150-high view, source rows 48..70
		        // fill target rows 48..130.
		        canvas.drawBitmap(
		        		bitmap,
		        		new Rect(0, imageBorderTop, borderLeft, arrowHeight),
		        		new Rect(0, imageBorderTop, borderLeft, arrowHeight),
		        		paint
		        );
		        canvas.drawBitmap(
		        		bitmap,
		        		new Rect(0, arrowHeight, borderLeft, orgHeight - imageBorderBottom),
		        		new Rect(0, arrowHeight, borderLeft, height - imageBorderBottom),
		        		paint
		        );
		        // The band between imageBorderTop and arrowHeight stretches only horizontally.
		        canvas.drawBitmap(
		        		bitmap,
		        		new Rect(borderLeft, imageBorderTop, orgWidth - borderRight, arrowHeight),
		        		new Rect(borderLeft, imageBorderTop, width - borderLeft, arrowHeight),
		        		paint
		        );
		        // The centre below arrowHeight stretches both ways.
		        canvas.drawBitmap(
		        		bitmap,
		        		new Rect(borderLeft, arrowHeight, orgWidth - borderRight, orgHeight - imageBorderBottom),
		        		new Rect(borderLeft, arrowHeight, width - borderRight, height - imageBorderBottom),
		        		paint
		        );
		        canvas.drawBitmap(
		        		bitmap,
		        		new Rect(orgWidth - borderRight, imageBorderBottom, orgWidth, arrowHeight),
		        		new Rect(width - borderRight, imageBorderBottom, width, arrowHeight),
		        		paint
		        );
		        canvas.drawBitmap(
		        		bitmap,
		        		new Rect(orgWidth - borderRight, arrowHeight, orgWidth, orgHeight - imageBorderBottom),
		        		new Rect(width - borderRight, arrowHeight, width, height - imageBorderBottom),
		        		paint
		        );
		        // The bottom row mirrors the top: fixed corners and a horizontally stretched edge,
		        // anchored to the view's bottom.
		        canvas.drawBitmap(
		        		bitmap,
		        		new Rect(0, orgHeight - imageBorderBottom, imageBorderLeft, orgHeight),
		        		new Rect(0, height - imageBorderBottom, imageBorderLeft, height),
		        		paint
		        );
		        canvas.drawBitmap(
		        		bitmap,
		        		new Rect(imageBorderLeft, orgHeight - imageBorderBottom, orgWidth - imageBorderRight, orgHeight),
		        		new Rect(imageBorderLeft, height - imageBorderBottom, width - imageBorderRight, height),
		        		paint
		        );
		        canvas.drawBitmap(
		        		bitmap,
		        		new Rect(orgWidth - imageBorderRight, orgHeight - imageBorderBottom, orgWidth, orgHeight),
		        		new Rect(width - imageBorderRight, height - imageBorderBottom, width, height),
		        		paint
		        );
	        } else if(this.mode == MODE_RIGHT || this.mode == MODE_RIGHT_HIGHLIGHT) {
		        // Right modes mirror the left ones in corner widths, 24 on the left and 40 on the
		        // right, but use a narrow 8-wide left column; arrowHeight splits the strips the
		        // same way.
		        final int imageBorderLeft = (int) SmbActivity.scale(24);
		        final int imageBorderRight = (int) SmbActivity.scale(40);
		        final int imageBorderTop = (int) SmbActivity.scale(21);
		        final int imageBorderBottom = (int) SmbActivity.scale(20);
		        final int borderLeft = (int) SmbActivity.scale(8);
		        final int borderRight = (int) SmbActivity.scale(20);
		        final int arrowHeight = (int) SmbActivity.scale(48);
		        canvas.drawBitmap(
		        		bitmap,
		        		new Rect(0, 0, imageBorderLeft, imageBorderTop),
		        		new Rect(0, 0, imageBorderLeft, imageBorderTop),
		        		paint
		        );
		        canvas.drawBitmap(
		        		bitmap,
		        		new Rect(imageBorderLeft, 0, orgWidth - imageBorderRight, imageBorderTop),
		        		new Rect(imageBorderLeft, 0, width - imageBorderRight, imageBorderTop),
		        		paint
		        );
		        canvas.drawBitmap(
		        		bitmap,
		        		new Rect(orgWidth - imageBorderRight, 0, orgWidth, imageBorderTop),
		        		new Rect(width - imageBorderRight, 0, width, imageBorderTop),
		        		paint
		        );
		        canvas.drawBitmap(
		        		bitmap,
		        		new Rect(0, imageBorderTop, borderLeft, arrowHeight),
		        		new Rect(0, imageBorderTop, borderLeft, arrowHeight),
		        		paint
		        );
		        canvas.drawBitmap(
		        		bitmap,
		        		new Rect(0, arrowHeight, borderLeft, orgHeight - imageBorderBottom),
		        		new Rect(0, arrowHeight, borderLeft, height - imageBorderBottom),
		        		paint
		        );
		        canvas.drawBitmap(
		        		bitmap,
		        		new Rect(borderLeft, imageBorderTop, orgWidth - borderRight, arrowHeight),
		        		new Rect(borderLeft, imageBorderTop, width - borderRight, arrowHeight),
		        		paint
		        );
		        canvas.drawBitmap(
		        		bitmap,
		        		new Rect(borderLeft, arrowHeight, orgWidth - borderRight, orgHeight - imageBorderBottom),
		        		new Rect(borderLeft, arrowHeight, width - borderRight, height - imageBorderBottom),
		        		paint
		        );
		        canvas.drawBitmap(
		        		bitmap,
		        		new Rect(orgWidth - borderRight, imageBorderTop, orgWidth, arrowHeight),
		        		new Rect(width - borderRight, imageBorderTop, width, arrowHeight),
		        		paint
		        );
		        canvas.drawBitmap(
		        		bitmap,
		        		new Rect(orgWidth - borderRight, arrowHeight, orgWidth, orgHeight - imageBorderBottom),
		        		new Rect(width - borderRight, arrowHeight, width, height - imageBorderBottom),
		        		paint
		        );
		        canvas.drawBitmap(
		        		bitmap,
		        		new Rect(0, orgHeight - imageBorderBottom, imageBorderLeft, orgHeight),
		        		new Rect(0, height - imageBorderBottom, imageBorderLeft, height),
		        		paint
		        );
		        canvas.drawBitmap(
		        		bitmap,
		        		new Rect(imageBorderLeft, orgHeight - imageBorderBottom, orgWidth - imageBorderRight, orgHeight),
		        		new Rect(imageBorderLeft, height - imageBorderBottom, width - imageBorderRight, height),
		        		paint
		        );
		        canvas.drawBitmap(
		        		bitmap,
		        		new Rect(orgWidth - imageBorderRight, orgHeight - imageBorderBottom, orgWidth, orgHeight),
		        		new Rect(width - imageBorderRight, height - imageBorderBottom, width, height),
		        		paint
		        );
	        } else {
		        // Default slicing is symmetric: 24-wide corners, 21-high top and bottom rows and
		        // 15-wide side columns, with no arrowHeight split.
		        final int imageBorder = (int) SmbActivity.scale(24);
		        final int imageBorderTop = (int) SmbActivity.scale(21);
		        final int border = (int) SmbActivity.scale(15);
		        canvas.drawBitmap(
		        		bitmap,
		        		new Rect(0, 0, imageBorder, imageBorderTop),
		        		new Rect(0, 0, imageBorder, imageBorderTop),
		        		paint
		        );
		        canvas.drawBitmap(
		        		bitmap,
		        		new Rect(imageBorder, 0, orgWidth - imageBorder, imageBorderTop),
		        		new Rect(imageBorder, 0, width - imageBorder, imageBorderTop),
		        		paint
		        );
		        canvas.drawBitmap(
		        		bitmap,
		        		new Rect(orgWidth - imageBorder, 0, orgWidth, imageBorderTop),
		        		new Rect(width - imageBorder, 0, width, imageBorderTop),
		        		paint
		        );
		        canvas.drawBitmap(
		        		bitmap,
		        		new Rect(0, imageBorderTop, border, orgHeight - imageBorderTop),
		        		new Rect(0, imageBorderTop, border, height - imageBorderTop),
		        		paint
		        );
		        // The centre slice is inset one pixel from each side column in both source and
		        // target.
		        canvas.drawBitmap(
		        		bitmap,
		        		new Rect(border + 1, imageBorderTop, orgWidth - border - 1, orgHeight - imageBorderTop),
		        		new Rect(border + 1, imageBorderTop, width - border - 1, height - imageBorderTop),
		        		paint
		        );
		        canvas.drawBitmap(
		        		bitmap,
		        		new Rect(orgWidth - border, imageBorderTop, orgWidth, orgHeight - imageBorderTop),
		        		new Rect(width - border, imageBorderTop, width, height - imageBorderTop),
		        		paint
		        );
		        // The bottom row reuses imageBorderTop as its height, so the top and bottom rows
		        // are both 21 scaled.
		        canvas.drawBitmap(
		        		bitmap,
		        		new Rect(0, orgHeight - imageBorderTop, imageBorder, orgHeight),
		        		new Rect(0, height - imageBorderTop, imageBorder, height),
		        		paint
		        );
		        canvas.drawBitmap(
		        		bitmap,
		        		new Rect(imageBorder, orgHeight - imageBorderTop, orgWidth - imageBorder, orgHeight),
		        		new Rect(imageBorder, height - imageBorderTop, width - imageBorder, height),
		        		paint
		        );
		        canvas.drawBitmap(
		        		bitmap,
		        		new Rect(orgWidth - imageBorder, orgHeight - imageBorderTop, orgWidth, orgHeight),
		        		new Rect(width - imageBorder, height - imageBorderTop, width, height),
		        		paint
		        );
	        }
	        // A fresh bitmap is decoded on each draw, so recycle frees its pixels once every slice
	        // is drawn.
	        bitmap.recycle();
		} catch(Exception e) {}
	}
}
