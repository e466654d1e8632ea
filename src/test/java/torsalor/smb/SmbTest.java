/*
 * Runs the SMB features end to end against a live Samba share. The share's local folder, the
 * credentials and the share name come from environment variables. Each test first empties that
 * folder, drives the app's screens with taps, typing and menus, and then checks what the viewer
 * lists and what the files on disk now hold. connect types the address and credentials into the
 * main screen and waits for the share list. openShare then enters the share, and open and path
 * follow each move through the viewer's current-path text. Results appear some time after each
 * tap, so the tests poll with waitFor instead of asserting at once.
 */
package torsalor.smb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import torsalor.file.FileManager;
import torsalor.file.TextViewer;
import torsalor.jcifs.JcifsViewer;

/**
 * The SMB jobs against the Samba server that .ci/test starts on 127.0.0.1.
 */
public class SmbTest extends AppTestCase {

	/**
	 * new File(String) throws NullPointerException on a null path, so the class fails to load
	 * unless SMB_SHARE_DIR is set.
	 */
	protected static final File SHARE = new File(System.getenv("SMB_SHARE_DIR"));
	protected static final String USER = System.getenv("SMB_USER");
	protected static final String PASSWORD = System.getenv("SMB_PASSWORD");
	protected static final String SHARE_NAME = System.getenv("SMB_SHARE");

	@Before
	public void emptyShare() throws Exception {
		// Runs before every test, so each test starts from an empty share folder while the folder
		// itself stays in place.
		for (File f : SHARE.listFiles()) delete(f);
	}

	protected static void delete(File f) {
		// Children are deleted first because File.delete removes a directory only when it is
		// empty.
		if (f.isDirectory()) for (File c : f.listFiles()) delete(c);
		f.delete();
	}

	/**
	 * The four fields are looked up by hint text in the order ip, username, password, domain, and
	 * the setText calls below rely on that order. The domain hint comes from a string resource
	 * rather than a literal.
	 */
	protected void type(String ip, String user, String password, String domain) {
		final EditText[] fields = new EditText[4];
		int n = 0;
		for (String hint : new String[] {"ip", "username", "password", activity.getString(R.string.jcifs_domain)}) {
			fields[n++] = (EditText) findHint(activity.layout.header, hint);
		}
		fields[0].setText(ip);
		fields[1].setText(user);
		fields[2].setText(password);
		fields[3].setText(domain);
	}

	private static TextView findHint(android.view.View v, String hint) {
		// Searches depth first and returns the first EditText whose hint matches, or null.
		// String.valueOf turns a missing hint into "null" instead of throwing.
		if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) return (EditText) v;
		if (v instanceof android.view.ViewGroup) {
			final android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				final TextView t = findHint(g.getChildAt(i), hint);
				if (t != null) return t;
			}
		}
		return null;
	}

	/** Connects from the main screen and waits for the share list. */
	protected JcifsViewer connect() {
		return connect(USER, PASSWORD);
	}

	protected JcifsViewer connect(String user, String password) {
		start();
		type("127.0.0.1", user, password, "");
		tap(text(activity.layout.footer, "OK"));
		waitFor(() -> latestDialog() instanceof JcifsViewer && texts(list(screen()), SHARE_NAME).size() > 0);
		return (JcifsViewer) latestDialog();
	}

	/** Connects and opens the share. */
	protected JcifsViewer openShare() {
		final JcifsViewer viewer = connect();
		// ".." is the expected row because every folder listing inside the share starts with it,
		// as the browse test shows.
		open(viewer, SHARE_NAME, "..");
		return viewer;
	}

	/** Taps the row and waits until the list shows the expected name. */
	protected static void open(JcifsViewer viewer, String row, String expected) {
		// Comparing against the path from before the tap keeps the wait from passing on the old
		// listing. That listing may already hold the expected name, such as ".." when moving down
		// or up a level.
		final String before = path(viewer);
		tap(text(list(viewer.frame), row));
		waitFor(() -> !path(viewer).equals(before) && texts(list(viewer.frame), expected).size() > 0);
	}

	protected static String path(JcifsViewer viewer) {
		return ((TextView) field(viewer, "currentPathView")).getText().toString();
	}

	protected static List<String> names(JcifsViewer viewer) {
		return rows(list(viewer.frame));
	}

	@Test
	public void connectSavesHistoryAndListsShares() throws Exception {
		// A record saved earlier for the same address and user, with an old password and date
		// 1000. After connecting, the file must hold one line with the new password and a new
		// date, so the record is replaced rather than appended.
		final File saved = new File(sdcard, ".smb/jcifs.cfg");
		write(saved, "ip=127.0.0.1;domain=;username=" + USER + ";password=old;date=1000;");
		final JcifsViewer viewer = connect();
		final String history = new String(Files.readAllBytes(saved.toPath()));
		assertTrue(history, history.startsWith("ip=127.0.0.1;domain=;username=" + USER + ";password=" + PASSWORD + ";date="));
		assertFalse(history, history.contains("\n") || history.contains("date=1000;"));
		assertEquals("smb://127.0.0.1/", path(viewer));
	}

	@Test
	public void connectWithAUserNameAndNoPassword() {
		// The guest user with an empty password still reaches the server root.
		assertEquals("smb://127.0.0.1/", path(connect("guest", "")));
	}

	@Test
	public void connectRefusedWithWifiOffOrWithoutAnAddress() {
		start();
		((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		type("127.0.0.1", USER, PASSWORD, "");
		tap(text(activity.layout.footer, "OK"));
		assertEquals(activity.getString(R.string.jcifs_wifi), message(activity.layout));
		confirm(activity.layout, null);

		((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		// The addresses are a blank, a host name, an octet above 255 and only three parts. Each is
		// refused before any dialog opens, and nothing is written to the history file.
		for (String ip : new String[] {" ", "localhost", "127.0.0.256", "1.2.3"}) {
			type(ip, USER, PASSWORD, "");
			tap(text(activity.layout.footer, "OK"));
			assertNull(latestDialog());
		}
		assertFalse(new File(sdcard, ".smb/jcifs.cfg").exists());
	}

	@Test
	public void browseShowsFoldersFirstAndGoesUp() throws Exception {
		write(new File(SHARE, "a.txt"), "hello");
		write(new File(SHARE, "z/inner.txt"), "inner");
		final JcifsViewer viewer = openShare();
		// Folder z is listed before a.txt although it comes after it by name. The "5" checked next
		// is a.txt's size, the five bytes of hello.
		assertEquals(Arrays.asList("..", "z", "a.txt"), names(viewer));
		assertEquals("smb://127.0.0.1/" + SHARE_NAME + "/", path(viewer));
		assertTrue(texts(list(viewer.frame), "5").size() > 0);
		open(viewer, "z", "inner.txt");
		open(viewer, "..", "a.txt");
	}

	@Test
	public void unreadableEntryShowsPermissionMessage() throws Exception {
		write(new File(SHARE, "gone/x.txt"), "x");
		final JcifsViewer viewer = openShare();
		// The folder is removed on disk after it was listed, so the viewer still shows it but
		// reading it fails.
		delete(new File(SHARE, "gone"));
		tap(text(list(viewer.frame), "gone"));
		waitFor(() -> message(viewer.frame) != null);
		assertEquals(activity.getString(R.string.jcifs_permission), message(viewer.frame));

		// The share stays the folder shown, and Refresh reads it again.
		confirm(viewer.frame, null);
		assertEquals(Arrays.asList("..", "gone"), names(viewer));
		write(new File(SHARE, "new.txt"), "new");
		menu(viewer, "Refresh");
		waitFor(() -> names(viewer).equals(Arrays.asList("..", "new.txt")));
	}

	@Test
	public void sortByMenuAndRefresh() throws Exception {
		write(new File(SHARE, "b.txt"), "123456789");
		write(new File(SHARE, "a.zip"), "1");
		write(new File(SHARE, "c.log"), "12345");
		final JcifsViewer viewer = openShare();
		// The default order is by name. By size the files hold 1, 5 and 9 bytes, giving a.zip,
		// c.log, b.txt. By type the extensions log, txt, zip give c.log, b.txt, a.zip.
		assertEquals(Arrays.asList("..", "a.zip", "b.txt", "c.log"), names(viewer));
		for (String[] order : new String[][] {{"By size", "a.zip", "c.log", "b.txt"}, {"By type", "c.log", "b.txt", "a.zip"}}) {
			menu(viewer, "Order");
			tap(text(viewer.frame, order[0]));
			waitFor(() -> names(viewer).equals(Arrays.asList("..", order[1], order[2], order[3])));
		}
		write(new File(SHARE, "d.txt"), "new");
		menu(viewer, "Refresh");
		waitFor(() -> names(viewer).contains("d.txt"));
	}

	@Test
	public void newFolderInAFolderOfTheShare() throws Exception {
		new File(SHARE, "sub").mkdir();
		final JcifsViewer viewer = openShare();
		open(viewer, "sub", "..");
		menu(viewer, "New folder");
		// The folder is created in sub, the folder currently shown, not at the share root.
		confirm(viewer.frame, "made");
		waitFor(() -> names(viewer).contains("made"));
		assertTrue(new File(SHARE, "sub/made").isDirectory());
	}

	@Test
	public void renameByLongPress() throws Exception {
		write(new File(SHARE, "old.txt"), "text");
		final JcifsViewer viewer = openShare();
		longPress(text(list(viewer.frame), "old.txt"));
		tap(text(viewer.frame, "Rename"));
		confirm(viewer.frame, "new.txt");
		waitFor(() -> names(viewer).contains("new.txt"));
		assertEquals("text", read(new File(SHARE, "new.txt")));
		assertFalse(new File(SHARE, "old.txt").exists());
	}

	@Test
	public void deleteOneThenSeveral() throws Exception {
		write(new File(SHARE, "one.txt"), "1");
		write(new File(SHARE, "two.txt"), "2");
		write(new File(SHARE, "dir/three.txt"), "3");
		final JcifsViewer viewer = openShare();
		longPress(text(list(viewer.frame), "one.txt"));
		tap(text(viewer.frame, "Delete"));
		waitFor(() -> !names(viewer).contains("one.txt"));
		assertFalse(new File(SHARE, "one.txt").exists());

		// The menu's Delete picks rows in a dialog. All then OK removes the file two.txt and the
		// folder dir with its content, leaving only ".." and an empty share.
		menu(viewer, "Delete");
		tap(text(screen(), "All"));
		tap(text(screen(), "OK"));
		waitFor(() -> names(viewer).equals(Arrays.asList("..")));
		assertEquals(0, SHARE.list().length);
	}

	@Test
	public void uploadPickedFiles() throws Exception {
		write(new File(sdcard, "up1.txt"), "first");
		write(new File(sdcard, "up2.txt"), "second");
		new File(SHARE, "sub").mkdir();
		final JcifsViewer viewer = openShare();
		open(viewer, "sub", "..");
		menu(viewer, "Upload");
		tap(text(screen(), "up1.txt"));
		tap(text(screen(), "up2.txt"));
		tap(text(screen(), "OK"));
		waitFor(() -> names(viewer).contains("up2.txt") && names(viewer).contains("up1.txt"));
		assertEquals("first", read(new File(SHARE, "sub/up1.txt")));
		assertEquals("second", read(new File(SHARE, "sub/up2.txt")));
	}

	private File downloads() {
		return new File(sdcard, ".smb/download");
	}

	@Test
	public void downloadOneByTapIntoDownloadFolderAndOpenFromNotification() throws Exception {
		write(new File(SHARE, "doc.txt"), "remote text");
		final JcifsViewer viewer = openShare();
		tap(text(list(viewer.frame), "doc.txt"));
		assertEquals(activity.getString(R.string.help_download), message(viewer.frame));
		confirm(viewer.frame, null);
		// The download runs in a service that the test must start by hand.
		runStartedService();
		final String url = "smb://" + USER + ":" + PASSWORD + "@127.0.0.1/" + SHARE_NAME + "/doc.txt";
		// The local name is the md5 of the URL that carries the credentials, plus the file's
		// extension. A .cfg record beside it holds the status and title.
		final File file = new File(downloads(), Utilities.md5(url, true) + ".txt");
		final File cfg = new File(file.getPath() + ".cfg");
		waitFor(() -> cfg.exists() && read(cfg).startsWith("status=succeed;"));
		assertEquals("remote text", read(file));
		assertTrue(read(cfg).contains("title=doc.txt;"));
		tap(text(activity.layout.footer, "Download"));
		final SmbItemView row = (SmbItemView) list(((DownloadManager) latestDialog()).frame).getChildAt(0);
		// The download list shows the URL without the credentials.
		assertEquals("smb://127.0.0.1/" + SHARE_NAME + "/doc.txt", row.content.getText().toString());

		final NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		final Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("file://" + file.getPath(), shadowOf(notification.contentIntent).getSavedIntent().getDataString());
		// Sending the notification's intent starts an activity. Passing that intent to the running
		// activity must open the file in a TextViewer.
		notification.contentIntent.send();
		idle(100);
		final Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		controller.newIntent(open);
		idle(200);
		assertTrue(latestDialog() instanceof TextViewer);
		assertTrue(texts(screen(), "remote text").size() > 0);
	}

	@Test
	public void downloadSeveralIntoDownloadFolderOrToAPickedFolder() throws Exception {
		write(new File(SHARE, "a.txt"), "A");
		write(new File(SHARE, "b.txt"), "B");
		final JcifsViewer viewer = openShare();
		menu(viewer, "Download");
		tap(text(screen(), "All"));
		tap(text(screen(), "OK"));
		runStartedService();
		// Four entries means the two downloads and their two .cfg records. The wait also needs
		// b.txt's record to report success.
		waitFor(() -> downloads().exists() && downloads().list().length == 4 && read(new File(downloads(), Utilities.md5("smb://" + USER + ":" + PASSWORD + "@127.0.0.1/" + SHARE_NAME + "/b.txt", true) + ".txt.cfg")).startsWith("status=succeed"));

		menu(viewer, "Download to folder");
		tap(text(screen(), "All"));
		tap(text(screen(), "OK"));
		// Download to folder first asks for a destination in a FileManager. Its OK keeps the
		// folder it opened on, the SD card root, where both files are then checked.
		assertTrue(latestDialog() instanceof FileManager);
		tap(text(screen(), "OK"));
		runStartedService();
		waitFor(() -> "B".equals(read(new File(sdcard, "b.txt"))));
		assertEquals("A", read(new File(sdcard, "a.txt")));
	}
}
