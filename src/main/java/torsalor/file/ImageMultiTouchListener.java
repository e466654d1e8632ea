/*
 * Gives an ImageView drag and pinch zoom by editing one Matrix and handing it to the view after
 * each touch event. The constructor switches the view to the MATRIX scale type. Only for
 * CENTER_INSIDE with a BitmapDrawable does it compute and apply a fitted "original" scale and
 * offset. onTouch moves between none, drag and scale modes, rebuilding the matrix from savedMatrix
 * on every move. When the last finger lifts and an original exists, a zoom below it is animated
 * back by restore; otherwise align animates the image into the view bounds and may report a drag
 * past the threshold. Both animations run in 10 steps 10 ms apart through animationHandler and
 * share animationRunnable and animationStepCount.
 */
package torsalor.file;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ImageMultiTouchListener implements View.OnTouchListener {
	private static final int MODE_NONE = 0;
	private static final int MODE_DRAG = 1;
	private static final int MODE_SCALE = 2;
	private int mode = MODE_NONE;
	private final Matrix matrix = new Matrix();
	/**
	 * Snapshot of the matrix when a drag or pinch starts; each move restarts from it, so offsets
	 * measure from the gesture's start and do not pile up.
	 */
	private final Matrix savedMatrix = new Matrix();
	private final PointF dragStart = new PointF();
	private final PointF scaleCenter = new PointF();
	/**
	 * Distance between the first two fingers when the second finger went down; it is the divisor
	 * for the pinch scale.
	 */
	private float scaleStart;
	private final int mDistanceThreshold;
	private final OnImageDraggedOverThresholdListener mDraggedListener;
	/**
	 * Measured once in the constructor and never updated; the drawable size is 0 when the view
	 * does not hold a BitmapDrawable.
	 */
	private final int viewWidth, viewHeight, drawableWidth, drawableHeight;
	/**
	 * True only for a BitmapDrawable shown with CENTER_INSIDE; it decides whether lifting the last
	 * finger restores or aligns.
	 */
	private boolean hasOriginal = false;
	private float originalScale = 1;
	private float originalTranslateX = 0, originalTranslateY = 0;
	
	public abstract static class OnImageDraggedOverThresholdListener {
		public static final int DIRECTION_UP = 0;
		public static final int DIRECTION_DOWN = 1;
		public static final int DIRECTION_LEFT = 2;
		public static final int DIRECTION_RIGHT = 3;
		public abstract void draggedOverThreshold(int direction);
	}
	
	public ImageMultiTouchListener(ImageView view, int distanceThreshold, OnImageDraggedOverThresholdListener draggedListener) {
		// Passing -1 makes the constructor read the view's current size, so the view must already
		// be laid out or the sizes come out as 0.
		this(view, -1, -1, distanceThreshold, draggedListener);
	}
	
	public ImageMultiTouchListener(ImageView view, int viewWidth, int viewHeight, int distanceThreshold, OnImageDraggedOverThresholdListener draggedListener) {
		this.view = view;
		this.mDistanceThreshold = distanceThreshold;
		this.mDraggedListener = draggedListener;
		
		this.view.setClickable(true);
		
		this.viewWidth = viewWidth<=0 ? view.getWidth() : viewWidth;
		this.viewHeight = viewHeight<=0 ? view.getHeight() : viewHeight;
		
	    final Drawable drawable = view.getDrawable();
	    if (drawable!=null && drawable instanceof BitmapDrawable) {
		    this.drawableWidth = drawable.getIntrinsicWidth();
		    this.drawableHeight = drawable.getIntrinsicHeight();
		    // The old scale type is read before it is replaced, because it picks which starting
		    // matrix to build.
		    final ImageView.ScaleType scaleType = view.getScaleType();
		    view.setScaleType(ImageView.ScaleType.MATRIX);
		    
		    if (scaleType.equals(ImageView.ScaleType.CENTER) || scaleType.equals(ImageView.ScaleType.CENTER_CROP)) {
		        hasOriginal = false;
		    } else if (scaleType.equals(ImageView.ScaleType.CENTER_INSIDE)) {
		    	hasOriginal = true;
		        // With a 1000x1500 view and a 500x500 image: scale = min(2, 3) = 2, offset x =
		        // (1000-1000)/2 = 0, offset y = (1500-1000)/2 = 250.
		        originalScale = Math.min((float)this.viewWidth/(float)drawableWidth, (float)this.viewHeight/(float)drawableHeight);
		        originalTranslateX = (this.viewWidth-drawableWidth*originalScale)/2;
		        originalTranslateY = (this.viewHeight-drawableHeight*originalScale)/2;
		        // A zero-sized view gives scale 0, which is skipped so that the image is not
		        // collapsed.
		        if (originalScale>0) matrix.postScale(originalScale, originalScale, 0, 0);
		        matrix.postTranslate(originalTranslateX, originalTranslateY);
		        view.setImageMatrix(matrix);
		    } else if (scaleType.equals(ImageView.ScaleType.FIT_CENTER) || scaleType.equals(ImageView.ScaleType.FIT_START) || scaleType.equals(ImageView.ScaleType.FIT_END)) {
		    	hasOriginal = false;
		    } else if (scaleType.equals(ImageView.ScaleType.FIT_XY)) {
		    	hasOriginal = false;
		    }
	    } else {
	    	this.drawableWidth = 0;
	    	this.drawableHeight = 0;
	    }
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v instanceof ImageView) {
			final ImageView view = (ImageView)v;
			// Masking drops the pointer index so that second-finger events match
			// ACTION_POINTER_DOWN and ACTION_POINTER_UP.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					savedMatrix.set(matrix);
					dragStart.set(event.getX(), event.getY());
					mode = MODE_DRAG;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					scaleStart = spacing(event);
					// Pinch mode starts only if the fingers are more than 10 px apart, which keeps
					// scaleStart well away from zero.
					if (scaleStart > 10f) {
						savedMatrix.set(matrix);
						midPoint(scaleCenter, event);
						mode = MODE_SCALE;
					}
					break;
				case MotionEvent.ACTION_UP:
					final float[] values = new float[9];
					matrix.getValues(values);
					if (hasOriginal) {
						// Zoomed out below the fitted size: animate back to it; at or above it,
						// pull the edges into bounds.
						if (values[Matrix.MSCALE_X]<originalScale) {
							restore();
							mode = MODE_NONE;
						} else {
							align();
							mode = MODE_NONE;
						}
					} else {
						mode = MODE_NONE;
					}
					break;
				case MotionEvent.ACTION_POINTER_UP:
					// Lifting one of two fingers ends the gesture; the remaining finger does not
					// drag until a new ACTION_DOWN.
					mode = MODE_NONE;
					break;
				case MotionEvent.ACTION_MOVE:
					if (mode==MODE_DRAG) {
						matrix.set(savedMatrix);
						final float translateX = event.getX() - dragStart.x;
						final float translateY = event.getY() - dragStart.y;
						matrix.postTranslate(translateX, translateY);
					} else if (mode==MODE_SCALE) {
						final float newDist = spacing(event);
						if (newDist > 10f) {
							matrix.set(savedMatrix);
							// Fingers that started 200 px apart and are now 300 px apart give
							// scale 1.5 around the starting midpoint.
							final float scale = (newDist / scaleStart);
							matrix.postScale(scale, scale, scaleCenter.x, scaleCenter.y);
						}
					}
					break;
			}
			// Applied after every event, including ones that leave the matrix unchanged.
			view.setImageMatrix(matrix);
		}
		// The event is never consumed.
		return false;
	}
	
	private float spacing(MotionEvent event) {
		// Uses pointers 0 and 1, so it is only called when at least two fingers are down.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}
	 
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x/2, y/2);
	}
	
	private final ImageView view;
	private final int animationSteps = 10;
	private int animationStepCount = 0;
	/**
	 * Created with the no-argument constructor, so this listener must be built on a thread with a
	 * Looper, such as the UI thread.
	 */
	private final Handler animationHandler = new Handler();
	private final int animationStepCycle = 10;
	private Runnable animationRunnable;
	
	/**
	 * Works on each axis separately. If the image is wider than the view, an edge that leaves a
	 * gap is pulled to the border: with viewWidth 1000 and width 1500, x 100 becomes 0 and x -600
	 * (right edge 900) becomes -500. If the image is narrower, the test is in effect x !=
	 * (viewWidth-width)/2, so the image is re-centred. Several directions can be reported from one
	 * release, one per axis.
	 */
	public void align() {
		final float[] values = new float[9];
		matrix.getValues(values);
		
		float targetTranslateX = values[Matrix.MTRANS_X];
		float targetTranslateY = values[Matrix.MTRANS_Y];
		
		final float width = drawableWidth*values[Matrix.MSCALE_X];
		final float height = drawableHeight*values[Matrix.MSCALE_Y];
		
		if (width>viewWidth) {
			if (values[Matrix.MTRANS_X]>0) {
				 targetTranslateX = 0;
			} else if (values[Matrix.MTRANS_X]+width<viewWidth) {
				targetTranslateX = viewWidth-width;
			}
		} else {
			final float x = (viewWidth-width)/2;
			if (values[Matrix.MTRANS_X]>x || values[Matrix.MTRANS_X]+width<viewWidth-x) {
				targetTranslateX = x;
			}
		}
		
		if (height>viewHeight) {
			if (values[Matrix.MTRANS_Y]>0) {
				targetTranslateY = 0;
			} else if(values[Matrix.MTRANS_Y]+height<viewHeight) {
				targetTranslateY = viewHeight-height;
			}
		} else {
			final float y = (viewHeight-height)/2;
			if (values[Matrix.MTRANS_Y]>y || values[Matrix.MTRANS_Y]+height<viewHeight-y) {
				targetTranslateY = y;
			}
		}
		
		if (targetTranslateX!=values[Matrix.MTRANS_X] || targetTranslateY!=values[Matrix.MTRANS_Y]) {
			
			final float translateXOffset = targetTranslateX-values[Matrix.MTRANS_X];
			final float translateYOffset = targetTranslateY-values[Matrix.MTRANS_Y];
			
			// Reports the direction of the correction: pulling back left (offset below -threshold)
			// after the image was dragged right past its edge reports LEFT, which the image viewer
			// takes as a step back.
			if (mDistanceThreshold>0 && mDraggedListener!=null) {
				if (translateXOffset<-mDistanceThreshold) mDraggedListener.draggedOverThreshold(OnImageDraggedOverThresholdListener.DIRECTION_LEFT);
				if (translateXOffset>mDistanceThreshold) mDraggedListener.draggedOverThreshold(OnImageDraggedOverThresholdListener.DIRECTION_RIGHT);
				if (translateYOffset<-mDistanceThreshold) mDraggedListener.draggedOverThreshold(OnImageDraggedOverThresholdListener.DIRECTION_UP);
				if (translateYOffset>mDistanceThreshold) mDraggedListener.draggedOverThreshold(OnImageDraggedOverThresholdListener.DIRECTION_DOWN);
			}
			
			// Slides the image back into bounds in equal steps
			final float stepXOffset = translateXOffset/animationSteps;
			final float stepYOffset = translateYOffset/animationSteps;
			animationStepCount = 0;
			animationRunnable = new Runnable() {
				public void run() {
					if (animationStepCount==animationSteps) {
						animationStepCount = 0;
					} else {
						animationStepCount++;
						try {
							matrix.postTranslate(stepXOffset, stepYOffset);
							view.setImageMatrix(matrix);
							animationHandler.postDelayed(animationRunnable, animationStepCycle);
						} catch (Exception e) {
							return;
						}
					}
				}
			};
			animationHandler.postDelayed(animationRunnable, animationStepCycle);
		}
	}
	
	/**
	 * Interpolates linearly from the current values, captured once here, to the original ones:
	 * starting at scale 1 with an original of 2, the steps are 1.1, 1.2 and so on up to 2.0. Each
	 * step rebuilds the matrix from reset, so only scale and translation survive.
	 */
	public void restore() {
		final float[] values = new float[9];
		matrix.getValues(values);
		
		final float scaleOffset = (originalScale-values[Matrix.MSCALE_X])/animationSteps;
		final float translateXOffset = (originalTranslateX-values[Matrix.MTRANS_X])/animationSteps;
		final float translateYOffset = (originalTranslateY-values[Matrix.MTRANS_Y])/animationSteps;
		animationStepCount = 0;
		animationRunnable = new Runnable() {
			public void run() {
				if (animationStepCount==animationSteps) {
					animationStepCount = 0;
				} else {
					animationStepCount++;
					try {
						matrix.reset();
						final float scale = values[Matrix.MSCALE_X] + scaleOffset*animationStepCount;
						final float translateX = values[Matrix.MTRANS_X] + translateXOffset*animationStepCount;
						final float translateY = values[Matrix.MTRANS_Y] + translateYOffset*animationStepCount;
						matrix.postScale(scale, scale, 0, 0);
						matrix.postTranslate(translateX, translateY);
						view.setImageMatrix(matrix);
						animationHandler.postDelayed(animationRunnable, animationStepCycle);
					} catch (Exception e) {
						return;
					}
				}
			}
		};
		animationHandler.postDelayed(animationRunnable, animationStepCycle);
	}
	
	/**
	 * True when the current scale is not above originalScale and no pinch is in progress; without
	 * a CENTER_INSIDE start, originalScale stays 1.
	 */
	public boolean isOriginal() {
		final float[] values = new float[9];
		matrix.getValues(values);
		return originalScale-values[Matrix.MSCALE_X]>=0 && mode!=MODE_SCALE;
	}
}
