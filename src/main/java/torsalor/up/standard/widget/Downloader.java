/*
 * Downloads one or more HTTP(S) or SMB resources to local files on a background thread, shows
 * progress in a status-bar notification and records each item's state in a config file. start
 * splits the URL list into tasks and runs them one after another on a new thread, sending each to
 * download or downloadFromSmb by scheme. Both write an ongoing record, stream the content in 64 KB
 * chunks and end with a succeeded or failed record. mPageSave, set by start, supplies the target
 * and config paths and the log. lastDownloaded is shared by all tasks and reset at the start of
 * each one.
 */
package torsalor.up.standard.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import jcifs.smb.SmbFile;

import torsalor.smb.Escape;
import torsalor.smb.R;
import torsalor.smb.Utilities;
import torsalor.smb.service.UpReceiver;

public class Downloader {
	
	/**
	 * Read chunk size, and also the minimum number of new bytes between two progress
	 * notifications.
	 */
	public static final int BUFF_SIZE = 64 * 1024;
	
	/**
	 * Separator between URLs in the list passed to start.
	 */
	public final static String URL_SPLITTER = "___";

	/**
	 * Keys of the semicolon-separated key=value record that writeConfig stores.
	 */
	public final static String KEY_SAVE_STATUS = "status";
	public final static String KEY_SAVE_TITLE = "title";
	public final static String KEY_SAVE_URL = "url";
	public final static String KEY_SAVE_URL_ENCODING = "urlencoding";
	public final static String DATE_SAVE = "date";
	
	public final static String STATUS_SAVE_ONGOING = "ongoing";
	public final static String STATUS_SAVE_FAILED = "failed";
	public final static String STATUS_SAVE_SUCCEED = "succeed";
	
	private final Context mContext;
	/**
	 * Volatile because stop() runs on a different thread from the download loop, which checks the
	 * flag once per chunk.
	 */
	private volatile boolean stop = false;
	/**
	 * Byte count at the last shown progress update; notifyProgress compares against it to throttle
	 * updates.
	 */
	private long lastDownloaded = 0;
    private Utilities.PageSaveInterface mPageSave = null;
    /**
     * The url given to start; while a download runs, the notification's tap intent carries it.
     */
    private String mDownloadingIntentUrl = null;
	
	public Downloader(Context context) {
		mContext = context;
	}
	
	/**
	 * Pairs a source URL with the name shown in notifications and written to config records.
	 */
	private static class DownloadTask {
		public String url;
		public String filename;
		public DownloadTask(String url, String filename) {
			this.url = url;
			// Without a name, the text after the last '/' of Utilities.getCleanedUrl's result is
			// used.
			if (filename == null) {
				filename = Utilities.getCleanedUrl(url);
				filename = filename.substring(filename.lastIndexOf("/") + 1);
			}
			this.filename = filename;
		}
	}
	
	private ArrayList<DownloadTask> splitUrl(String url, String filename) {
		final ArrayList<DownloadTask> urls = new ArrayList<DownloadTask>();
		// A given filename applies only to a single URL. Split parts take their names from their
		// own URLs, so "a___b" yields two tasks for a and b.
		if (!url.contains(URL_SPLITTER)) {
			urls.add(new DownloadTask(url, filename));
		} else {
			final String[] u = url.split(URL_SPLITTER);
			for (int i = 0; i < u.length; i++) {
				urls.add(new DownloadTask(u[i], null));
			}
		}
		return urls;
	}
	
	public void start(
			Utilities.PageSaveInterface pageSave, 
			String url, 
			String filename, 
			long filesize,
			String urlList,
			String urlEncoding,
			final Runnable finishRunnable,
			boolean silently) {
        // These fields are instance-wide, so a later call also changes them for any list still
        // running from an earlier call.
        mPageSave = pageSave;
        mDownloadingIntentUrl = url;
        // Nothing happens when urlList is null.
        if (urlList != null) {
			final long when = System.currentTimeMillis();
			// The id is the low 32 bits of the start time. Every task in the list uses this id and
			// when, so they all update one notification.
			final int id = (int) when;
			final ArrayList<DownloadTask> urls = splitUrl(urlList, filename);
			final Runnable runnable = new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < urls.size(); i++) {
						final DownloadTask task = urls.get(i);
						final String check = task.url.toLowerCase();
						// The scheme is matched case-insensitively; URLs with other schemes are
						// skipped with no record or notification.
						if (check.startsWith("http://") || check.startsWith("https://")) {
							download(id, when, task.url, task.filename, filesize);
						} else if (check.startsWith("smb://")) {
							downloadFromSmb(id, when, task.url, task.filename, filesize);
						}
					}
					// Runs on the worker thread after all tasks, whatever their outcome.
					if (finishRunnable != null) finishRunnable.run();
				}
			};
			new Thread(runnable).start();
		}
	}

	public void stop() {
		// Only sets the flag; the running loop notices it after its next read and aborts. Nothing
		// resets the flag, so later tasks in this instance also abort after their first read.
		stop = true;
	}
	
	@SuppressWarnings("resource")
	private boolean downloadFromSmb(
			int id, 
			long when, 
			String url, 
			String filename, 
			long filesize
	) {
		// Reset so the throttle in notifyProgress starts from zero for this file.
		lastDownloaded = 0;
        final String path = mPageSave.getNonHtmlPath(url);
        
		// If the config write fails, the task stops before any notification or file is created.
		if (!writeConfig(STATUS_SAVE_ONGOING, filename, url)) return false;
		// Passing 1 of 1 gets past the throttle in notifyProgress, so the message shows at once.
		notifyProgress(id, when, "Loading......", 1, 1, filename, null, false);
		String logUrl = "";
		if (url.contains("@")) {
			logUrl = "smb://" + url.substring(url.indexOf("@") + 1);
		} else {
			logUrl = url;
		}
		final File targetFile = Utilities.prepareWriteFile(path);
		if (targetFile == null) {
			log(logUrl, "target file error.");
			notifyProgress(id, when, "Target file error.", 1, 1, filename, null, true);
			writeConfig(STATUS_SAVE_FAILED, filename, url);
			return false;
		}
		FileOutputStream fileOutput = null;
		InputStream inputStream = null;
		try {
			final SmbFile file = new SmbFile(url);
			fileOutput = new FileOutputStream(targetFile);
			inputStream = file.getInputStream();
			// Used only for the percentage; SmbFile reports the length as an int.
			final int totalSize = file.getContentLength();
			int downloadedSize = 0;
			byte[] buffer = new byte[BUFF_SIZE];
			int bufferLength = 0;
			// A read of 0 or -1 ends the loop. The stop check comes after each read, so an abort
			// discards that chunk, cancels the notification and records failure.
			while ((bufferLength = inputStream.read(buffer)) > 0) {
				if (stop) {
					try {
						inputStream.close();
						fileOutput.close();
					} catch (Exception e) {}
					hideNotify(id);
					writeConfig(STATUS_SAVE_FAILED, filename, url);
					return false;
				}
				fileOutput.write(buffer, 0, bufferLength);
				downloadedSize += bufferLength;
				notifyProgress(id, when, null, downloadedSize, totalSize, filename, null, false);
			}
			inputStream.close();
			fileOutput.close();
			// Passing the final count as both sizes forces the update past the throttle and gives
			// 100%, which lets the notification point to the saved path.
			notifyProgress(id, when, null, downloadedSize, downloadedSize, filename, path, true);
			writeConfig(STATUS_SAVE_SUCCEED, filename, url);
			return true;
		} catch (Exception e) {
			try {if (inputStream != null) inputStream.close();} catch (Exception ex) {}
			try {if (fileOutput != null) fileOutput.close();} catch (Exception ex) {}
			log(logUrl, e.getLocalizedMessage());
			notifyProgress(id, when, "Download error.", 1, 1, filename, null, true);
			writeConfig(STATUS_SAVE_FAILED, filename, url);
			return false;
		}
	}
	
	private boolean download(
			int id, 
			long when, 
			String url, 
			String filename, 
			long filesize
	) {
		lastDownloaded = 0;
        final String path = mPageSave.getNonHtmlPath(url);

        if (!writeConfig(STATUS_SAVE_ONGOING, filename, url)) return false;
		// Applies to connecting and to each read, in milliseconds.
		final int TIMEOUT_MILLISECOND = 30000;
		notifyProgress(id, when, "Loading......", 1, 1, filename, null, false);
		HttpURLConnection urlConnection = null;
		FileOutputStream fileOutput = null;
		InputStream inputStream = null;
		try {
			final URL urlObj = new URL(url);
			// The URL is parsed before the target file is prepared, so a malformed URL goes to the
			// catch block without touching the file.
			final File targetFile = Utilities.prepareWriteFile(path);
			if (targetFile == null) {
				log(url, "target file error.");
				notifyProgress(id, when, "Target file error.", 1, 1, filename, null, true);
				writeConfig(STATUS_SAVE_FAILED, filename, url); 
				return false;
			}
			urlConnection = (HttpURLConnection)urlObj.openConnection();
			// Cookies that the WebView cookie store holds for this URL are sent with the request.
			final CookieManager cookieManager = CookieManager.getInstance();
			String cookies = cookieManager.getCookie(url);
			if (cookies != null) {
				urlConnection.setRequestProperty("Cookie", cookies);
			}
			urlConnection.setRequestMethod("GET");
			urlConnection.setConnectTimeout(TIMEOUT_MILLISECOND);
			urlConnection.setReadTimeout(TIMEOUT_MILLISECOND);
			urlConnection.connect();
			// When the store accepts cookies, each Set-Cookie response header is copied back into
			// it. Index 0 is skipped because HttpURLConnection keeps the status line there, and
			// the loop ends at the first index with no key.
			if (cookieManager.acceptCookie()) {
				int i = 1;
				String key = "";
				String value = null;
				String sessionCookie = "";
				while ((key = urlConnection.getHeaderFieldKey(i)) != null) {
					if (key.equalsIgnoreCase("set-cookie")) {
						value = urlConnection.getHeaderField(i);
						// Strip cookie attributes, if any
						int semicolon = value.indexOf(";");
						// For example, "id=7; Path=/" becomes "id=7" and is collected as "id=7;".
						if (semicolon >= 0) value = value.substring(0, semicolon);
						sessionCookie += value + ";";
					}
					i++;
				}
				if (sessionCookie != "") {
					// Each name=value pair is stored separately under this URL.
					for (String cookie : sessionCookie.split(";")) cookieManager.setCookie(url, cookie);
				}
			}
			fileOutput = new FileOutputStream(targetFile);
			inputStream = urlConnection.getInputStream();			
			long totalSize = urlConnection.getContentLength();
			// A reported length of zero falls back to the size given by the caller.
			if (totalSize == 0) totalSize = filesize;
			long downloadedSize = 0;
			
			byte[] buffer = new byte[BUFF_SIZE];
			int bufferLength = 0;
			while ((bufferLength = inputStream.read(buffer)) > 0) {
				// Same abort path as for SMB, plus dropping the connection.
				if (stop) {
					try {
						inputStream.close();
						fileOutput.close();
						urlConnection.disconnect();
					} catch (Exception e) {}
					hideNotify(id);
					writeConfig(STATUS_SAVE_FAILED, filename, url);
					return false;
				}
				fileOutput.write(buffer, 0, bufferLength);
				downloadedSize += bufferLength;
				notifyProgress(id, when, null, downloadedSize, totalSize, filename, null, false);
			}
			inputStream.close();
			fileOutput.close();
			urlConnection.disconnect();
			notifyProgress(id, when, null, downloadedSize, downloadedSize, filename, path, true);
			writeConfig(STATUS_SAVE_SUCCEED, filename, url);
			return true;
		} catch (Exception e) {
			try {if (inputStream != null) inputStream.close();} catch (Exception ex) {}
			try {if (fileOutput != null) fileOutput.close();} catch (Exception ex) {}
			if (urlConnection != null) urlConnection.disconnect();
			log(url, e.getLocalizedMessage());
			notifyProgress(id, when, "Download error.", 1, 1, filename, null, true);
			writeConfig(STATUS_SAVE_FAILED, filename, url);
			return false;
		}
	}
	
	/**
	 * Used on abort so no progress notification is left behind.
	 */
	private void hideNotify(int id) {
		NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(id);
	}
	
	private String getSizeString(long size) {
		// Integer division happens before rounding: 1500 gives "1k", 2048 gives "2k", and 900
		// stays "900".
		return size >= 1024 ? Math.round(size / 1024) + "k" : String.valueOf(size);
	}
	
	private boolean notifyProgress(
			int id, 
			long when, 
			String title, 
			long downloadedSize, 
			long totalSize, 
			String filename, 
			String path, 
			boolean canOpenFile
	) {
		// An update goes through only when the download is complete or at least BUFF_SIZE bytes
		// have arrived since the last shown one; callers pass equal sizes to force it. With
		// 16384-byte reads, updates show at 65536, 131072 and so on.
		if ((downloadedSize == totalSize) || downloadedSize - lastDownloaded >= BUFF_SIZE) {
			lastDownloaded = downloadedSize;
		} else {
			return false;
		}
		// A total of 0 gives -1, meaning no percentage; 32768 of 131072 gives 25. A negative total
		// also yields a negative value and so no percentage.
		int percent = totalSize == 0 ? -1 : Math.round(downloadedSize * 100 / ((float)totalSize));
		String percentString = percent < 0 ? "" : percent + "%";
		String tickerString = title == null ? percentString : title;
		// Without a title, the text shows the percent and sizes, such as "25%<32k/128k>", or
		// "<32k>" when the total is not positive.
		title = title == null ? (totalSize <= 0 ? percentString + "<" + getSizeString(downloadedSize) + ">" : percentString + "<" + getSizeString(downloadedSize) + "/" + getSizeString(totalSize) + ">") : title;
		try {
			Notification notification = new Notification();
			notification.icon = R.drawable.godown;
			notification.tickerText = tickerString;
			Intent intent;
			if (mDownloadingIntentUrl != null) {
				intent = new Intent(mContext, UpReceiver.class);
				// While running, or with no saved path, a tap sends the original URL to
				// UpReceiver; at 100% with a path, it sends the saved file's path.
				if (percent != 100 || path == null) {
					intent.setData(Uri.parse(mDownloadingIntentUrl));
				} else {
		            intent.setData(Uri.parse(path));
				}
				// Finished or failed notifications are dismissed on tap; in-progress ones stay
				// ongoing.
				if (canOpenFile) {
					notification.flags = Notification.FLAG_AUTO_CANCEL;
				} else {
					notification.flags = Notification.FLAG_ONGOING_EVENT;
				}
			} else {
				intent = new Intent();
				notification.flags = Notification.FLAG_AUTO_CANCEL;
			}
			notification.when  = when;
			// Request code 0 with FLAG_UPDATE_CURRENT makes all these broadcasts share one
			// PendingIntent, whose data is replaced by the latest update.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(mContext, filename, title, pendingIntent);
			NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    		notificationManager.notify(id, notification);
		} catch (Exception e) {}
		// True means an update was attempted, even if posting it threw.
		return true;
	}
	
	private boolean writeConfig(String status, String title, String url) {
		return writeConfig(status, title, url, "ISO-88591");
	}
	
	private boolean writeConfig(String status, String title, String url, String encoding) {
		String cfg = mPageSave.getConfigPath(url);
		// With no config path, nothing is written and the call still counts as success.
		if (cfg != null) {
			// Title and URL pass through Escape.escape; status and encoding are written as given,
			// followed by the current date and time.
			String config = KEY_SAVE_STATUS + "=" + status + ";" +
		    				KEY_SAVE_TITLE + "=" + Escape.escape(title) + ";" +
		    				KEY_SAVE_URL + "=" + Escape.escape(url) + ";" +
		    				KEY_SAVE_URL_ENCODING + "=" + encoding + ";" +
		                    DATE_SAVE + "=" + Utilities.getDateAndTime();
	        // A failed write is logged and returns false; for the ongoing record, that makes the
	        // download methods stop before starting.
	        if (!Utilities.putContent(cfg, config.getBytes())) {
	        	log(url, "Can not log to config file:" + cfg);
	        	return false;
	        }
		}
		return true;
	}

	private void log(String url, String message) {
		// Tags each entry with this class's name.
		mPageSave.log(url, getClass().getName(), message);
	}
}
