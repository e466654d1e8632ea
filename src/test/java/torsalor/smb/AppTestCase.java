package torsalor.smb;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import torsalor.smb.service.DownloadService;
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
		// Each test is a fresh start of the app's process, where no download manager is open yet.
		DownloadManager.isOpen = false;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		sdcard = Environment.getExternalStorageDirectory();
	}

	protected SmbActivity start() {
		controller = Robolectric.buildActivity(SmbActivity.class).setup();
		activity = controller.get();
		// Runs the work that start-up posts to the main looper.
		idle(200);
		return activity;
	}

	protected static void idle(long millis) {
		// Moves the paused looper's clock ahead, running every post that falls due within the
		// window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Idles the main looper until the condition holds, for 20 s at most. */
	protected static void waitFor(BooleanSupplier condition) {
		final long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle(50);
			// A real pause lets other threads, such as downloads, make progress; idle only runs
			// the main looper.
			try { Thread.sleep(20); } catch (InterruptedException e) { }
		}
	}

	private static View touchTarget(View view) {
		View v = view;
		while (shadowOf(v).getOnTouchListener() == null) v = (View) v.getParent();
		return v;
	}

	private static void touch(View v, int action, long down) {
		// Touches at the centre. Both events carry the same down time, so they read as one
		// gesture.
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
		// Holding past the long-press timeout lets the long press fire before the finger lifts.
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
		// A hidden view and everything under it are skipped.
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
		// When several views match, the last one in depth-first order is taken.
		return found.get(found.size() - 1);
	}

	protected String string(int id) {
		return activity.getString(id);
	}

	protected static <T> T find(View v, Class<T> type) {
		// Unlike collect, this still searches inside hidden groups; only the match itself must be
		// visible.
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
		// Null when there is no dialog or the latest one has been dismissed.
		return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
	}

	/** Opens the drop-down menu of the top dialog and taps the line. */
	protected static void menu(UpDialog dialog, String line) {
		tap(dialog.menu);
		tap(text(dialog.frame, line));
	}

	protected static ListView list(View root) {
		return find(root, ListView.class);
	}

	/** The first text of each row the list shows: a file's name, a log's date. */
	protected static List<String> rows(ListView list) {
		final List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(find(list.getChildAt(i), TextView.class).getText().toString());
		}
		return names;
	}

	/** A private field of the app's own views, such as the confirm button of a message. */
	@SuppressWarnings("unchecked")
	protected static <T> T field(Object o, String name) {
		// Walks up the superclasses, so a field declared in a parent class is found. The lowest
		// class that declares the name wins.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				final java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		throw new IllegalArgumentException(name);
	}

	/** The text of the message, confirm or prompt that the dialog layout shows. */
	protected static String message(View frame) {
		final TextView view = field(frame, "messageView");
		final View layout = field(frame, "messageLayout");
		// Null when the message layout is hidden.
		return layout.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** Plays the phone's part in starting the service that UpReceiver asked for. */
	protected static DownloadService runStartedService() {
		final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull("no service started", intent);
		// Flags 0 and start id 1, as for the first command a service gets.
		return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
	}

	protected static File write(File f, String content) throws Exception {
		// Makes the parent folders first.
		f.getParentFile().mkdirs();
		java.nio.file.Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f;
	}

	/** Starts the app and taps File. */
	protected torsalor.file.FileManager openFiles() {
		start();
		tap(text(activity.layout.footer, "File"));
		return (torsalor.file.FileManager) latestDialog();
	}

	protected static String read(File f) {
		try {
			return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
		} catch (java.io.IOException e) {
			// Null when the file is missing or can't be read.
			return null;
		}
	}

	/** Types the value into the prompt shown and confirms it; a null value just confirms. */
	protected static void confirm(View frame, String value) {
		if (value != null) ((TextView) field(frame, "promptEdit")).setText(value);
		tap(field(frame, "promptConfirm"));
		idle(100);
	}
}
