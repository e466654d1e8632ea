/*
 * Checks the main SMB screen: what it shows at start, how it handles a missing SD card, the saved
 * connection history, Back and Menu keys, the progress dialog, the image button and how opened
 * URLs are routed by kind. Most tests call start to build the activity and then drive views and
 * key events. Results are checked on views, started intents, toasts, the clipboard and files under
 * sdcard. The history file and the log folder are written by hand before start, so the screen must
 * read what is already on disk.
 */
package torsalor.smb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import torsalor.file.FileManager;
import torsalor.up.standard.UpLineLayout;
import torsalor.up.standard.UpProgress;
import torsalor.up.standard.widget.ImageButton;

public class MainScreenTest extends AppTestCase {

	@Test
	public void startShowsTheMainScreen() {
		start();
		final SmbLayout layout = activity.layout;
		assertEquals("SMB", layout.title.getText().toString());
		for (int field : new int[] {R.string.ip, R.string.username, R.string.password, R.string.domain}) {
			assertNotNull(text(layout, string(field)));
		}
		// The header holds exactly four input fields, one per label.
		assertEquals(4, countEdits(layout.header));
		assertNotNull(find(layout.content, ListView.class));
		for (String button : new String[] {"Help", "WiFi", "Download", "File", "OK"}) {
			assertNotNull(text(layout.footer, button));
		}
	}

	/**
	 * Counts EditText views depth-first; an EditText counts as 1 without looking inside it, and a
	 * plain view counts as 0.
	 */
	private static int countEdits(android.view.View v) {
		if (v instanceof EditText) return 1;
		int n = 0;
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) n += countEdits(((android.view.ViewGroup) v).getChildAt(i));
		}
		return n;
	}

	@Test
	public void startWithoutSdCardShowsErrorAndOkFinishes() {
		// Set before the activity is built, so its startup sees no card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		final SmbActivity a = Robolectric.buildActivity(SmbActivity.class).setup().get();
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(a.getString(R.string.error_sdcard_notfound), org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
		// The error alone does not finish the activity; only its OK does.
		assertFalse(a.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertTrue(a.isFinishing());
	}

	@Test
	public void historyNewestFirstFillsFieldsAndDeletes() throws Exception {
		final File history = new File(sdcard, ".smb/jcifs.cfg");
		history.getParentFile().mkdirs();
		// One connection per line as key=value pairs ended by semicolons, with passwords
		// percent-encoded, so p%3B2 must show as p;2.
		Files.write(history.toPath(), ("ip=127.0.0.3;domain=;username=old;password=p%3D1%u4E2D;date=1000;\n"
				+ "ip=127.0.0.2;domain=WORK;username=new;password=p%3B2;date=2000;").getBytes());
		start();
		final ListView list = find(activity.layout.content, ListView.class);
		// The newest entry comes first by date, 2000 over 1000, titled username@ip.
		assertEquals("new@127.0.0.2", ((SmbItemView) list.getChildAt(0)).title.getText().toString());
		assertEquals("old@127.0.0.3", ((SmbItemView) list.getChildAt(1)).title.getText().toString());

		// Tapping an entry fills the four header fields with its values.
		tap(list.getChildAt(0));
		for (String value : new String[] {"127.0.0.2", "new", "p;2", "WORK"}) {
			assertEquals(1, texts(activity.layout.header, value).size());
		}

		longPress(list.getChildAt(0));
		tap(text(activity.layout, "Delete"));
		assertEquals(1, list.getChildCount());
		// Deleting rewrites the file with the remaining line byte for byte, its encoded password
		// included.
		assertEquals("ip=127.0.0.3;domain=;username=old;password=p%3D1%u4E2D;date=1000;", new String(Files.readAllBytes(history.toPath())));
		longPress(list.getChildAt(0));
		tap(text(activity.layout, "Clear"));
		assertEquals(0, list.getChildCount());
		// Clear leaves an empty file rather than removing it.
		assertEquals(0, history.length());
	}

	@Test
	public void helpThenBackClosesMessageThenFinishes() {
		start();
		tap(text(activity.layout.footer, "Help"));
		assertEquals(string(R.string.jcifs_user_help), message(activity.layout));
		back();
		// The first Back closes only the help message; the second finishes the activity.
		assertNull(message(activity.layout));
		assertFalse(activity.isFinishing());
		back();
		assertTrue(activity.isFinishing());
	}

	/**
	 * Sends a full key press, down then up.
	 */
	private void back() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle(100);
	}

	@Test
	public void progressBelongsToTheActivityShowingIt() {
		start();
		UpProgress.show(activity, "first");
		idle(100);
		final android.app.Dialog first = latestDialog();
		// The first activity is destroyed before a second one shows progress.
		controller.pause().stop().destroy();
		final SmbActivity second = start();
		UpProgress.show(second, "second");
		idle(100);
		// The second activity gets its own showing dialog instead of the one tied to the destroyed
		// activity.
		assertNotSame(first, latestDialog());
		assertTrue(latestDialog().isShowing());
		// Hidden again so no dialog is left showing.
		UpProgress.hide(second);
	}

	@Test
	public void imageButtonLongPressIsNoClick() {
		start();
		// Slot 0 counts clicks and slot 1 counts long presses.
		final int[] runs = new int[2];
		final ImageButton button = new ImageButton(activity, R.drawable.close, () -> runs[0]++, () -> runs[1]++);
		activity.layout.footer.addView(button, new LinearLayout.LayoutParams(100, 100));
		idle(100);
		longPress(button);
		// A long press runs only the long-press action, with no click after it.
		assertEquals("[0, 1]", Arrays.toString(runs));
		tap(button);
		assertEquals("[1, 1]", Arrays.toString(runs));
	}

	@Test
	public void wifiButtonStartsTheWifiPicker() {
		start();
		tap(text(activity.layout.footer, "WiFi"));
		assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void menuLongPressShowsLogsByDayAndEntries() throws Exception {
		start();
		Storage.log("tag.one", 0, "first message");
		Storage.log("tag.two", 1, "second message");
		final File logs = new File(sdcard, ".smb/log");
		// A file for an older day, named by date, so the day list has two entries.
		Files.write(new File(logs, "20240105.txt").toPath(), "\n[01:02:03][Message][old]older".getBytes());
		final KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
		activity.dispatchKeyEvent(down);
		// The repeat, 600 ms after the down and flagged as a long press, makes the Menu press a
		// long press, which opens the log screen.
		activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, down.getEventTime() + 600, 1, KeyEvent.FLAG_LONG_PRESS));
		idle(200);
		final LogManager logManager = (LogManager) latestDialog();
		final ListView days = list(logManager.frame);
		final String today = new SimpleDateFormat("yyyy-M-d").format(new Date());
		// Days are listed oldest first as year-month-day without zero padding.
		assertEquals(Arrays.asList("2024-1-5", today), values(days));

		tap(days.getChildAt(1));
		final ListView entries = list((android.view.View) field(logManager.frame, "fullscreenLayout"));
		final SmbItemView error = (SmbItemView) entries.getChildAt(0);
		// Level 0 is shown as Error, with its own hint color; level 1 gets a different color.
		assertEquals("Error", error.hint.getText().toString());
		assertEquals(Color.parseColor("#FF8040"), error.hint.paint.getColor());
		assertEquals("tag.one", error.footer.getText().toString());
		assertEquals("first message", error.content.getText().toString());
		assertEquals(Color.parseColor("#F82525"), ((SmbItemView) entries.getChildAt(1)).hint.paint.getColor());
		// Tapping an entry copies its message to the clipboard.
		tap(error);
		assertEquals("first message", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		logManager.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		idle(100);

		longPress(days.getChildAt(0));
		// Delete removes only the pressed day.
		tap(text(logManager.frame, "Delete"));
		assertEquals(Arrays.asList(today), values(days));
		longPress(days.getChildAt(0));
		tap(text(logManager.frame, "Clear"));
		confirm(logManager.frame, null);
		waitFor(() -> days.getChildCount() == 0);
		// Clear leaves the log folder gone or empty.
		assertFalse(logs.exists() && logs.list().length > 0);
	}

	private static List<String> values(ListView list) {
		final List<String> values = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) values.add(((UpLineLayout) list.getChildAt(i)).valueView.getText().toString());
		return values;
	}

	@Test
	public void openUrlsByKind() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Started straight from the download shortcut URL, so the download screen opens first.
		controller = Robolectric.buildActivity(SmbActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(DownloadManager.SHORTCUT))).setup();
		activity = controller.get();
		idle(200);
		assertTrue(latestDialog() instanceof DownloadManager);

		final File folder = new File(sdcard, "folder");
		folder.mkdirs();
		open("file://" + folder.getPath());
		assertTrue(latestDialog() instanceof FileManager);
		assertTrue(texts(screen(), "file://" + folder.getPath()).size() > 0);

		// Each row is the opened URL, the expected intent action and its data: the wtai number
		// loses its dash and sms: becomes smsto:.
		final String[][] links = {
			{"http://127.0.0.1/page.html", Intent.ACTION_VIEW, "http://127.0.0.1/page.html"},
			{"tel:123", Intent.ACTION_DIAL, "tel:123"},
			{"wtai://wp/mc;123-45", Intent.ACTION_DIAL, "tel:12345"},
			{"mailto:a@b.c", Intent.ACTION_SENDTO, "mailto:a@b.c"},
			{"sms:123", Intent.ACTION_SENDTO, "smsto:123"},
			{"smsto:456", Intent.ACTION_SENDTO, "smsto:456"},
		};
		for (String[] link : links) {
			open(link[0]);
			final Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(link[1], started.getAction());
			assertEquals(link[2], started.getDataString());
		}
		// An ftp URL has no handler and gives the can't-open toast.
		open("ftp://127.0.0.1/what");
		assertEquals(string(R.string.msg_cant_open), ShadowToast.getTextOfLatestToast());
		// A missing file gives the not-found toast instead.
		open("file://" + sdcard.getPath() + "/missing.txt");
		assertEquals(string(R.string.error_filenotfound), ShadowToast.getTextOfLatestToast());
	}

	private void open(String url) {
		// Delivers the URL to the running activity instead of building a new one.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		idle(100);
	}
}
