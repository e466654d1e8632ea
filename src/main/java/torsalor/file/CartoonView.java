package torsalor.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;

/**
 * Plays an animation: on each tick, every time the interval runs out, it asks its interfaces for
 * the units to show and draws each unit's bitmap from srcRect into targetRect.
 */
public class CartoonView extends View {
	
	public static class CartoonUnit {
		public Bitmap bitmap;
		public Rect srcRect;
		public Rect targetRect;
		/**
		 * The bitmap is recycled once it has been drawn.
		 */
		public boolean autoRecycle;
	}
	
	public static interface CartoonInterface {
		public ArrayList<CartoonUnit> getUnits(CartoonView view);
	}
	
	private final ArrayList<CartoonInterface> interfaces = new ArrayList<CartoonInterface>();
	private ArrayList<CartoonUnit> units = new ArrayList<CartoonUnit>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private int interval = 100;
	private boolean playing = false;
	
	/**
	 * Rebuilds the unit list from every interface in the order they were added, then schedules
	 * itself again. An interface that returns null adds nothing for this tick.
	 */
	private final Runnable tick = new Runnable() {
		public void run() {
			if (!playing) return;
			final ArrayList<CartoonUnit> next = new ArrayList<CartoonUnit>();
			for (int i = 0; i < interfaces.size(); i++) {
				final ArrayList<CartoonUnit> u = interfaces.get(i).getUnits(CartoonView.this);
				if (u != null) next.addAll(u);
			}
			// The old list is swapped for a new one rather than filled in place. onDraw removes
			// auto-recycled units from whichever list it drew.
			units = next;
			invalidate();
			handler.postDelayed(this, interval);
		}
	};
	
	public CartoonView(Context context) {
		super(context);
	}
	
	/**
	 * May be called from any thread; the list is changed on the UI thread, where the ticks read it.
	 */
	public void add(final CartoonInterface cartoonInterface) {
		handler.post(new Runnable() {
			public void run() {
				interfaces.add(cartoonInterface);
			}
		});
	}
	
	public void setInterval(int interval) {
		this.interval = interval;
	}
	
	/**
	 * May be called from any thread; the ticks start on the UI thread.
	 */
	public void play() {
		handler.post(new Runnable() {
			public void run() {
				// Removing a pending tick first keeps a second play() from running two tick chains
				// at once.
				handler.removeCallbacks(tick);
				playing = true;
				tick.run();
			}
		});
	}
	
	public void stop() {
		playing = false;
		handler.removeCallbacks(tick);
	}
	
	public void clear() {
		handler.post(new Runnable() {
			public void run() {
				interfaces.clear();
				units = new ArrayList<CartoonUnit>();
				invalidate();
			}
		});
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final ArrayList<CartoonUnit> drawn = units;
		for (CartoonUnit unit : drawn) {
			if (unit.bitmap == null || unit.bitmap.isRecycled()) continue;
			canvas.drawBitmap(unit.bitmap, unit.srcRect, unit.targetRect, paint);
		}
		// Walks backwards so that removing an entry does not shift the ones still to be checked.
		for (int i = drawn.size() - 1; i >= 0; i--) {
			if (drawn.get(i).autoRecycle) drawn.remove(i).bitmap.recycle();
		}
	}
}
