package torsalor.smb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.webkit.CookieManager;
import android.widget.ListView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import torsalor.file.FileManager;
import torsalor.smb.service.DownloadService;

/**
 * The download jobs against an HTTP server on the loopback address.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest extends AppTestCase {

	private HttpServer server;
	private String base;
	/**
	 * Synchronized because server threads add to it while the test thread reads it.
	 */
	private final List<String> cookies = Collections.synchronizedList(new ArrayList<String>());
	/** Holds the second half of each /slow answer until the test lets it go. */
	private final CountDownLatch gate = new CountDownLatch(1);

	private final HttpHandler handler = exchange -> {
		final String path = exchange.getRequestURI().getPath();
		// String.valueOf records a missing header as the text null, which the cookie test expects
		// for the first request.
		cookies.add(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
		final OutputStream out = exchange.getResponseBody();
		if (path.startsWith("/missing")) {
			// A length of -1 sends no body.
			exchange.sendResponseHeaders(404, -1);
		} else if (path.startsWith("/slow")) {
			final byte[] half = new byte[100 * 1024];
			// The full 200 KiB is announced, so the client sees a transfer that stalls after the
			// first half.
			exchange.sendResponseHeaders(200, 2 * half.length);
			out.write(half);
			out.flush();
			// The latch opens only once, so after that every waiting /slow answer finishes.
			try { gate.await(); } catch (InterruptedException e) { }
			out.write(half);
		} else {
			final byte[] body = ("content of " + path).getBytes("UTF-8");
			// Every normal answer sets a cookie, which a later request is expected to send back.
			exchange.getResponseHeaders().add("Set-Cookie", "session=kept; Path=/");
			exchange.sendResponseHeaders(200, body.length);
			out.write(body);
		}
		exchange.close();
	};

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which is then read back into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// Opening the gate first lets handler threads blocked on /slow finish before the server
		// stops.
		gate.countDown();
		server.stop(0);
	}

	private File downloads() {
		return new File(sdcard, ".smb/download");
	}

	private File file(String name) {
		final String url = base + "/" + name;
		// Downloads are looked for under the lower-case MD5 of the full url, query included, plus
		// the extension taken after the query is cut off, so song.mp3?from=list gives mp3.
		return new File(downloads(), Utilities.md5(url, true) + "." + Utilities.getExtension(url));
	}

	private String status(String name) {
		final String cfg = read(new File(file(name).getPath() + ".cfg"));
		// The .cfg holds key=value pairs split by semicolons; null means no such file exists yet.
		return cfg == null ? null : Utilities.string2map(cfg, ";", "=", true).get("status");
	}

	/** Hands the app the link, as a browser or a notification would, and taps Download. */
	private Intent request(String name) {
		// newIntent delivers the link to the running activity, which then shows its choice dialog.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/" + name)));
		idle(100);
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The neutral button is Download; the negative one, used below, hands the link to a player
		// instead.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle(100);
		// Robolectric records the service start without running it, so the intent is handed back
		// for the test to run.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	private DownloadService download(String name) {
		// Start id 1 is the service's first command; later commands reach the same service with
		// higher ids.
		return Robolectric.buildService(DownloadService.class, request(name)).create().startCommand(0, 1).get();
	}

	/** The phone hands the service the next command that UpReceiver started it with. */
	private static void deliver(DownloadService service, int startId) {
		service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, startId);
	}

	private DownloadManager openManager() {
		tap(text(activity.layout.footer, "Download"));
		return (DownloadManager) latestDialog();
	}

	/** The colour the row shows at the left edge of its status tag. */
	private static int tagColour(SmbItemView row) {
		// The row is drawn into a bitmap. The hint's offsets are summed up to the row to place it
		// in row coordinates, and the pixel 2 px in from its left edge at mid-height is sampled.
		final Bitmap shot = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(shot));
		int x = 0;
		int y = 0;
		for (View v = row.hint; v != row; v = (View) v.getParent()) {
			x += v.getLeft();
			y += v.getTop();
		}
		return shot.getPixel(x + 2, y + row.hint.getHeight() / 2);
	}

	private SmbItemView row(DownloadManager manager, int i) {
		return (SmbItemView) list(manager.frame).getChildAt(i);
	}

	@Test
	public void httpLinkShowsDialogAndDownloadKeepsCookies() throws Exception {
		start();
		// A phone's WebView accepts cookies unless told not to; Robolectric's starts refusing them.
		CookieManager.getInstance().setAcceptCookie(true);
		// The query stays in the url used for the stored name, but the title written to the .cfg
		// drops it.
		download("song.mp3?from=list");
		waitFor(() -> "succeed".equals(status("song.mp3?from=list")));
		assertEquals("content of /song.mp3", read(file("song.mp3?from=list")));
		assertTrue(read(new File(file("song.mp3?from=list").getPath() + ".cfg")).contains(";title=song.mp3;"));

		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/video.mp4")));
		idle(100);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(100);
		final Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/mp4", play.getType());

		download("app.zip");
		waitFor(() -> "succeed".equals(status("app.zip")));
		// The first download sent no cookie and app.zip sends back the one set by the first
		// answer. The video link was never fetched, so exactly two requests arrive.
		assertEquals(Arrays.asList("null", "session=kept"), cookies);
	}

	@Test
	public void httpsLinkDownloadsAndANamedDownloadKeepsItsName() throws Exception {
		final File store = new File(sdcard, "server.p12");
		final Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
				"-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		final KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, "secret".toCharArray());
		}
		final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "secret".toCharArray());
		// The phone trusts the server's own certificate.
		final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same keystore serves as the trust store.
		trust.init(keys);
		final SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
		final HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", handler);
		https.start();
		final SSLSocketFactory phone = HttpsURLConnection.getDefaultSSLSocketFactory();
		// Swapping the default socket factory makes the app's HTTPS connections trust the test
		// certificate; the previous one is put back in finally.
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		try {
			base = "https://127.0.0.1:" + https.getAddress().getPort();
			start();
			download("secure.zip");
			waitFor(() -> "succeed".equals(status("secure.zip")));
			assertEquals("content of /secure.zip", read(file("secure.zip")));
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(phone);
			https.stop(0);
		}

		// Only the broadcast this call sends is checked, so no server is needed; the chosen name
		// travels in EXTRA_DOWNLOAD_FILENAME.
		DownloadService.download(activity, base + "/x.zip", "my file.zip", null, false, null);
		final List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("my file.zip", sent.get(sent.size() - 1).getStringExtra(DownloadService.EXTRA_DOWNLOAD_FILENAME));
	}

	@Test
	public void listShowsDownloadsNewestFirstAndOpensFinishedOnes() throws Exception {
		start();
		download("missing.zip");
		waitFor(() -> "failed".equals(status("missing.zip")));
		// The wait of over a second makes the two downloads' times differ, so their order in the
		// list is fixed.
		Thread.sleep(1100);
		download("done.zip");
		waitFor(() -> "succeed".equals(status("done.zip")));

		final DownloadManager manager = openManager();
		final ListView list = list(manager.frame);
		// The first text of each row is its status tag, newest download first.
		assertEquals(Arrays.asList("Done", "Failed"), rows(list));
		assertEquals("done.zip", row(manager, 0).title.getText().toString());
		assertEquals(base + "/done.zip", row(manager, 0).content.getText().toString());
		// The footer ends with two spaces and the file's size in bytes.
		assertTrue(row(manager, 0).footer.getText().toString().endsWith("  " + file("done.zip").length()));
		assertEquals(Color.parseColor("#0098C4"), tagColour(row(manager, 0)));
		assertEquals(Color.parseColor("#F82525"), tagColour(row(manager, 1)));

		tap(row(manager, 1));
		// A failed download cannot be opened and only shows a toast.
		assertEquals(activity.getString(R.string.msg_later_cant), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		download("later.zip");
		waitFor(() -> "succeed".equals(status("later.zip")));
		// Five seconds of idling lets the manager's timer refresh the list so it includes the new
		// download.
		idle(5000);
		assertEquals(3, list.getChildCount());

		tap(text(list, "done.zip"));
		// Opening a finished zip shows the zip help text in an alert.
		assertEquals(activity.getString(R.string.help_zip), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		manager.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		idle(100);
		final Handler timer = field(manager, "downloadHandler");
		// Closing the manager with back must leave no refresh pending on its handler.
		assertFalse(timer.hasCallbacks(field(manager, "downloadHandlerRunnable")));
	}

	@Test
	public void itemSaveAsRedownloadAndDelete() throws Exception {
		start();
		download("a.zip");
		waitFor(() -> "succeed".equals(status("a.zip")));
		final DownloadManager manager = openManager();
		final File copy = new File(sdcard, "copy.zip");
		// The first round saves to a new file. The second finds copy.zip already there, reset to
		// old, and presses the alert's negative button, after which the content is copied again.
		for (int i = 0; i < 2; i++) {
			longPress(row(manager, 0));
			tap(text(manager.frame, "Save as"));
			final FileManager saveAs = (FileManager) latestDialog();
			((EditText) field(saveAs, "input")).setText("copy.zip");
			tap(text(saveAs.frame.buttons, "OK"));
			if (i == 1) ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			waitFor(() -> "content of /a.zip".equals(read(copy)));
			// Resetting the copy makes the next round's wait prove that a fresh copy was made.
			write(copy, "old");
		}

		// Cleared so the wait below checks that the redownload makes exactly one request.
		cookies.clear();
		longPress(row(manager, 0));
		tap(text(manager.frame, "Download again"));
		// Download again only asks for the service, so the test starts it.
		runStartedService();
		waitFor(() -> cookies.size() == 1 && "succeed".equals(status("a.zip")));

		longPress(row(manager, 0));
		tap(text(manager.frame, "Delete"));
		// Deleting removes both the file and its .cfg.
		waitFor(() -> list(manager.frame).getChildCount() == 0);
		assertFalse(file("a.zip").exists());
		assertEquals(null, status("a.zip"));
	}

	/** Starts slow1.zip and slow2.zip in one service and waits until both have their first half. */
	private DownloadService startSlowDownloads() {
		start();
		final DownloadService service = download("slow1.zip");
		// The second download goes to the same running service as start id 2.
		service.onStartCommand(request("slow2.zip"), 0, 2);
		// Both transfers then stall at the gate after their first half.
		waitFor(() -> file("slow1.zip").length() > 0 && file("slow2.zip").length() > 0);
		return service;
	}

	@Test
	public void stopAnOngoingDownloadFromTheList() throws Exception {
		final DownloadService service = startSlowDownloads();
		final DownloadManager manager = openManager();
		assertEquals(Arrays.asList("Downloading......", "Downloading......"), rows(list(manager.frame)));
		longPress(text(list(manager.frame), "slow1.zip"));
		tap(text(manager.frame, "Stop"));
		// The stop arrives as a service command, which the test delivers as start id 3 before
		// letting the slow answers finish.
		deliver(service, 3);
		gate.countDown();
		waitFor(() -> "failed".equals(status("slow1.zip")) && "succeed".equals(status("slow2.zip")));
		// The download that was not stopped still gets its full 200 KiB.
		assertEquals(200 * 1024, file("slow2.zip").length());
	}

	@Test
	public void batchDeleteStopsAnOngoingDownload() throws Exception {
		final DownloadService service = startSlowDownloads();
		final DownloadManager manager = openManager();
		longPress(text(list(manager.frame), "slow1.zip"));
		tap(text(manager.frame, "Batch delete"));
		tap(text(screen(), "slow1.zip"));
		tap(text(screen(), "OK"));
		deliver(service, 3);
		gate.countDown();
		waitFor(() -> "failed".equals(status("slow1.zip")) && "succeed".equals(status("slow2.zip")));
	}

	@Test
	public void stopWithAnEmptyUrlStopsAll() throws Exception {
		final DownloadService service = startSlowDownloads();
		// The stop sent here carries an empty url, which ends every running download.
		DownloadService.stopAllDownloads(activity);
		idle(100);
		deliver(service, 3);
		gate.countDown();
		waitFor(() -> "failed".equals(status("slow1.zip")) && "failed".equals(status("slow2.zip")));
	}

	@Test
	public void batchCopyBatchDeleteAndClear() throws Exception {
		start();
		download("a.zip");
		download("b.zip");
		waitFor(() -> "succeed".equals(status("a.zip")) && "succeed".equals(status("b.zip")));
		// An a.zip already on the card forces the batch copy to find another name for the copy.
		write(new File(sdcard, "a.zip"), "existing");
		final DownloadManager manager = openManager();
		longPress(row(manager, 0));
		tap(text(manager.frame, "Batch copy"));
		tap(text(screen(), "All"));
		tap(text(screen(), "OK"));
		tap(text(screen(), "OK"));
		// The clash is settled by adding _1 before the extension. b.zip, which has no clash, keeps
		// its name, and the existing a.zip is left untouched.
		waitFor(() -> "content of /a.zip".equals(read(new File(sdcard, "a_1.zip"))));
		assertEquals("content of /b.zip", read(new File(sdcard, "b.zip")));
		assertEquals("existing", read(new File(sdcard, "a.zip")));

		longPress(row(manager, 0));
		tap(text(manager.frame, "Batch delete"));
		tap(text(screen(), "b.zip"));
		tap(text(screen(), "OK"));
		waitFor(() -> list(manager.frame).getChildCount() == 1);
		assertEquals(null, status("b.zip"));

		longPress(row(manager, 0));
		tap(text(manager.frame, "Clear"));
		waitFor(() -> list(manager.frame).getChildCount() == 0);
		// Clear empties the download folder, files and .cfg files alike.
		assertEquals(0, downloads().list().length);
	}

}
