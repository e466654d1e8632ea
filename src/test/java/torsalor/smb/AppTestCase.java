package torsalor.smb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import torsalor.up.standard.UpDialog;

/**
 * Drives the app as a user does: the activity started with its SD card in, taps and long presses
 * dispatched as touches, and the looper idled until what other threads do shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected ActivityController<SmbActivity> controller;
	protected SmbActivity activity;
	protected File sdcard;

	@Before
	public void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		sdcard = Environment.getExternalStorageDirectory();
	}

	protected SmbActivity start() {
		controller = Robolectric.buildActivity(SmbActivity.class).setup();
		activity = controller.get();
		idle(200);
		return activity;
	}

	protected static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Idles the main looper until the condition holds, for 20 s at most. */
	protected static void waitFor(BooleanSupplier condition) {
		final long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle(50);
			try { Thread.sleep(20); } catch (InterruptedException e) { }
		}
	}

	private static View touchTarget(View view) {
		View v = view;
		while (shadowOf(v).getOnTouchListener() == null) v = (View) v.getParent();
		return v;
	}

	private static void touch(View v, int action, long down) {
		final MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, v.getWidth() / 2f, v.getHeight() / 2f, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	protected static void tap(View view) {
		final View v = touchTarget(view);
		final long down = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, down);
		touch(v, MotionEvent.ACTION_UP, down);
		idle(100);
	}

	protected static void longPress(View view) {
		final View v = touchTarget(view);
		final long down = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, down);
		idle(ViewConfiguration.getLongPressTimeout() + 100);
		touch(v, MotionEvent.ACTION_UP, down);
		idle(100);
	}

	/** The shown views under root, list rows included, whose text is the given one. */
	protected static List<TextView> texts(View root, String text) {
		final List<TextView> found = new ArrayList<TextView>();
		collect(root, text, found);
		return found;
	}

	private static void collect(View v, String text, List<TextView> found) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) found.add((TextView) v);
		if (v instanceof ViewGroup) {
			final ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), text, found);
		}
	}

	protected static TextView text(View root, String text) {
		final List<TextView> found = texts(root, text);
		assertTrue("no view shows " + text, found.size() > 0);
		return found.get(found.size() - 1);
	}

	protected String string(int id) {
		return activity.getString(id);
	}

	protected static <T> T find(View v, Class<T> type) {
		if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) return type.cast(v);
		if (v instanceof ViewGroup) {
			final ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				final T t = find(g.getChildAt(i), type);
				if (t != null) return t;
			}
		}
		return null;
	}

	protected static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	protected static View screen() {
		final Dialog dialog = latestDialog();
		return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
	}

	/** Opens the drop-down menu of the top dialog and taps the line. */
	protected void menu(String line) {
		final UpDialog dialog = (UpDialog) latestDialog();
		tap(dialog.menu);
		tap(text(dialog.frame, line));
	}

	protected static ListView list(View root) {
		return find(root, ListView.class);
	}
}
