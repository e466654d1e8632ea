/*
 * Runs file downloads in an Android service driven by intents, and offers static helpers that
 * build those intents. Callers use download, stopDownload or stopAllDownloads, which broadcast an
 * action that UpReceiver forwards here, so onStartCommand receives the extras defined below. Each
 * active Downloader is kept in mDownloaders under its url, so a repeated url restarts it and a
 * stop request can find it. Downloads without a target directory are saved under Storage's
 * download directory with an md5-based name and a ".cfg" file beside it, built by getDownloadFile
 * and getDownloadConfig. isRunning is public static state, set on each handled command and cleared
 * on destroy.
 */
package torsalor.smb.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;

import torsalor.smb.DownloadManager;
import torsalor.smb.Escape;
import torsalor.smb.LogListeners;
import torsalor.smb.R;
import torsalor.smb.Storage;
import torsalor.smb.Utilities;
import torsalor.up.standard.widget.Downloader;

public class DownloadService extends Service {
	/**
	 * Extra keys written by download() and read back in onStartCommand; both sides must use these
	 * same strings.
	 */
	public static final String EXTRA_DOWNLOAD_URL = "downloadUrl";
	public static final String EXTRA_DOWNLOAD_URL_ENCODING = "downloadUrlEncoding";
	public static final String EXTRA_DOWNLOAD_FILENAME = "downloadFileName";
	public static final String EXTRA_DOWNLOAD_FILESIZE = "downloadFileSize";
	public static final String EXTRA_DOWNLOAD_TARGET_DIR = "downloadTargetDir";
	public static final String EXTRA_DOWNLOAD_PARTIALLY = "downloadPartially";
	public static final String EXTRA_DOWNLOAD_INTENT_URL = "intentUrl";
	
	/**
	 * Set true whenever a download or stop command is handled and false in onDestroy; it does not
	 * track whether any Downloader is still active.
	 */
	public static boolean isRunning = false;
	
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Returns this service instance to clients in the same process that bind to it.
	 */
	public class LocalBinder extends Binder {
		DownloadService getService() {
			return DownloadService.this;
		}
	}
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
	}
	
	/**
	 * Active downloaders keyed by the exact url string. Entries leave the map only when the same
	 * url is restarted or a stop command names it or all urls; a finished download stays in the
	 * map.
	 */
	private final HashMap<String, Downloader> mDownloaders = new HashMap<String, Downloader>();
	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		// A sticky restart delivers a null intent, which is ignored here and not kept sticky.
		if (intent == null || intent.getAction() == null) {
			return START_NOT_STICKY;
		} else {
			final String action = intent.getAction();
			if (action.equalsIgnoreCase(UpReceiver.ACTION_DOWNLOAD)) {
				final String url = intent.getStringExtra(EXTRA_DOWNLOAD_URL);
				final String urlEncoding = intent.getStringExtra(EXTRA_DOWNLOAD_URL_ENCODING);
				final String filename = intent.getStringExtra(EXTRA_DOWNLOAD_FILENAME);
				// A missing size reads as 0; download() always puts one, and the short overload
				// passes 1048576.
				final long filesize = intent.getLongExtra(EXTRA_DOWNLOAD_FILESIZE, 0);
				final String targetDir = intent.getStringExtra(EXTRA_DOWNLOAD_TARGET_DIR);
				final boolean partially = intent.getBooleanExtra(EXTRA_DOWNLOAD_PARTIALLY, false);
				final String intentUrl = intent.getStringExtra(EXTRA_DOWNLOAD_INTENT_URL);
				
				// A null or unsupported url starts nothing, yet still falls through to mark the
				// service running and return START_STICKY.
				if (isValid(url)) {
					// restart a download already running for this url
					if (mDownloaders.containsKey(url)) {
						mDownloaders.get(url).stop();
						mDownloaders.remove(url);
					}
					Downloader downloader;
					// Without targetDir the file goes to the hashed path in the download directory
					// with a .cfg config beside it; the other branch writes straight into
					// targetDir and gives no config path.
					if (targetDir == null) {
						downloader = new Downloader(DownloadService.this);
						downloader.start(
								new Utilities.PageSaveInterface() {
									@Override
									public String getConfigPath(String url) {
										return getDownloadConfig(url, filename);
									}
									
									@Override
									public String getHtmlPath(String url) {
										return null;
									}
									
									@Override
									public String getFilesDir(String url) {
										return null;
									}
									
									@Override
									public void remove(String url) {
									}
									
									@Override
									public void log(String url, String func, String message) {
										Storage.log(url, LogListeners.LOG_TYPE_EXCEPTION, func + ":" + message);
									}

									@Override
									public String getNonHtmlPath(String url) {
										return getDownloadFile(url, filename);
									}
								},
								DownloadManager.SHORTCUT,
								filename, filesize, url, urlEncoding,
								new Runnable(){
									@Override
									public void run() {
										// stopSelf(startId) stops the service only if startId is
										// still the latest start request, so a download finishing
										// while a newer command exists leaves the service running.
										stopSelf(startId);
									}
				 				}, partially
						);
					} else {
						downloader = new Downloader(DownloadService.this);
						// intentUrl, or targetDir when it is null, is passed in the slot that the
						// other branch fills with DownloadManager.SHORTCUT.
						downloader.start(
								new Utilities.PageSaveInterface() {
									@Override
									public String getConfigPath(String url) {
										return null;
									}
									
									@Override
									public String getHtmlPath(String url) {
										return null;
									}
									
									@Override
									public String getFilesDir(String url) {
										return null;
									}
									
									@Override
									public void remove(String url) {
									}
									
									@Override
									public void log(String url, String func, String message) {
										Storage.log(url, LogListeners.LOG_TYPE_EXCEPTION, func + ":" + message);
									}

									@Override
									public String getNonHtmlPath(String url) {
										// Example: filename "a/b/c.zip" with targetDir
										// "/sdcard/Dl" gives "/sdcard/Dl/c.zip"; a blank filename
										// takes the last segment of the cleaned url instead.
										String name;
										if (filename != null && filename.trim().length() > 0) {
											name = filename.substring(filename.lastIndexOf("/") + 1);
										} else {
											name = Utilities.getCleanedUrl(url);
											name = name.substring(name.lastIndexOf("/") + 1);
										}
										return targetDir + "/" + name;
									}
									
								},
								intentUrl != null ? intentUrl : targetDir,
								filename, filesize, url, urlEncoding,
								new Runnable(){
									@Override
									public void run() {
										stopSelf(startId);
									}
				 				}, partially
						);
					}
					// Stored after start so a later stop or restart for this url can reach it.
					mDownloaders.put(url, downloader);
				}
				DownloadService.isRunning = true;
				return START_STICKY;
			}
			else if (action.equalsIgnoreCase(UpReceiver.ACTION_STOPDOWNLOAD)) {
				final String url = intent.getStringExtra(EXTRA_DOWNLOAD_URL);
				try {
					// A null or blank url, as sent by stopAllDownloads, stops every downloader and
					// empties the map; otherwise only an exact key match is stopped.
					if (url == null || url.trim().equals("")) {
						Iterator<String> it = mDownloaders.keySet().iterator();
						while (it.hasNext()) {
							mDownloaders.get(it.next()).stop();
						}
						mDownloaders.clear();
					} else if (mDownloaders.containsKey(url)) {
						mDownloaders.get(url).stop();
						mDownloaders.remove(url);
					}
				} catch (Exception ex) {
					// Any exception from stop is logged against the url and the command still
					// returns START_STICKY.
					Storage.log(url, LogListeners.LOG_TYPE_EXCEPTION, getClass().getName()+".stop: " + ex.getLocalizedMessage());
				}
				DownloadService.isRunning = true;
				return START_STICKY;
			}
			else {
				return START_NOT_STICKY;
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		DownloadService.isRunning = false;
	}
	private static boolean isValid(String str) {
		if (str == null) {
			return false;
		} else {
			String url = str.toLowerCase().trim();
			if (url.startsWith("http://")) return true;
			if (url.startsWith("https://")) return true;
			if (url.startsWith("smb://")) return true;
			if (url.startsWith("ftp://")) return true;
			return false;
		}
	}
	/**
	 * Takes the segment following the first "filename=", cuts it at the first space and then the
	 * first semicolon, strips single and double quotes, and unescapes it. For 'attachment;
	 * filename="a.txt"; x=1' the text before unescaping is a.txt. Returns null when the marker is
	 * absent or any step throws.
	 */
	private static String getFileNameFromDisposition(String contentDisposition) {
		if (contentDisposition != null && contentDisposition.contains("filename=")) {
			try {
				String str = contentDisposition.split("filename=")[1];
				if (str.contains(" ")) str = str.substring(0, str.indexOf(" "));
				if (str.contains(";")) str = str.substring(0, str.indexOf(";"));
				if (str.contains("'")) str = str.replace("'", "");
				if (str.contains("\"")) str = str.replace("\"", "");
				return Escape.unescape(str);
			} catch (Exception ex) {}
		}
		return null;
	}
	/**
	 * Wraps a non-blank filename as a content disposition so the full overload can parse it back,
	 * and passes 1 * 1024 * 1024 = 1048576 as the content length.
	 */
	public static void download(Context context, String url, String filename, String targetDir, boolean partially, String intentUrl) {
		String contentDisposition = null;
		if (filename != null && filename.trim().length() != 0) {
			// Escaped, as the parser below cuts at a space and unescapes what it keeps.
			contentDisposition = "filename=" + Escape.escape(filename);
		} else contentDisposition = null;
		download(context, url, null, contentDisposition, null, 1 * 1024 * 1024, "ISO-88591", targetDir, partially, intentUrl);
	}
	/**
	 * Rejects unsupported schemes with a toast before anything is sent; otherwise puts the parsed
	 * filename, which may be null, and the other values into a broadcast that UpReceiver forwards
	 * to this service.
	 */
	public static void download(Context context, String url, String userAgent, String contentDisposition, String mimetype, long contentLength, String urlEncoding, String targetDir, boolean partially, String intentUrl) {
		if (!isValid(url)) {
			Toast.makeText(context, R.string.msg_download_notsupport, Toast.LENGTH_LONG).show();
			return;
		}
		String filename = getFileNameFromDisposition(contentDisposition);
		
		Intent intent = new Intent();
		intent.setAction(UpReceiver.ACTION_DOWNLOAD);
		intent.putExtra(EXTRA_DOWNLOAD_URL, url);
		intent.putExtra(EXTRA_DOWNLOAD_URL_ENCODING, urlEncoding);
		intent.putExtra(EXTRA_DOWNLOAD_FILENAME, filename);
		intent.putExtra(EXTRA_DOWNLOAD_FILESIZE, contentLength);
		intent.putExtra(EXTRA_DOWNLOAD_PARTIALLY, partially);
		
		// Left out when null so onStartCommand reads null and takes the download-directory branch.
		if (targetDir != null) intent.putExtra(EXTRA_DOWNLOAD_TARGET_DIR, targetDir);
		if (intentUrl != null) intent.putExtra(EXTRA_DOWNLOAD_INTENT_URL, intentUrl);
		context.sendBroadcast(intent);
	}
	
	public static void stopDownload(Context context, String url) {
		Intent intent = new Intent();
		intent.setAction(UpReceiver.ACTION_STOPDOWNLOAD);
		intent.putExtra(EXTRA_DOWNLOAD_URL, url);
		context.sendBroadcast(intent);
	}
	public static void stopAllDownloads(Context context) {
		Intent intent = new Intent();
		intent.setAction(UpReceiver.ACTION_STOPDOWNLOAD);
		// An empty url is the signal onStartCommand treats as stop all.
		intent.putExtra(EXTRA_DOWNLOAD_URL, "");
		context.sendBroadcast(intent);
	}
	
	/**
	 * Example: "<dir>/<md5>.pdf" becomes "<dir>/<md5>.pdf.cfg"; returns null when no download
	 * directory is available.
	 */
	public static String getDownloadConfig(String url, String filename) {
		String path = getDownloadFile(url, filename);
		if (path == null) return null;
		else return path + ".cfg";
	}
	
	/**
	 * Names the file after Utilities.md5 of the url, then appends the extension taken from
	 * filename when it is non-blank, else from the url; an empty or null extension adds no dot.
	 * Returns null if Storage has no download directory.
	 */
	public static String getDownloadFile(String url, String filename) {
	    String filePath = Utilities.md5(url, true);
	    
	  	String extension;
	  	if (filename != null && filename.trim().length() > 0) {
	  		extension = Utilities.getExtension(filename);
	  	} else extension = Utilities.getExtension(url);
		if (extension == null || extension.equals("")) {
		} else filePath += "." + extension;
	  	String dir = Storage.getDownloadDir();
	  	if (dir == null) return null;
	  	else return dir + "/" + filePath;
	}
	
}
