package torsalor.smb;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.text.ClipboardManager;
import android.widget.Toast;

import java.io.File;
import java.sql.Date;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import torsalor.smb.service.DownloadService;
import torsalor.smb.service.UpReceiver;

public class Storage {
	
	/**
	 * Shorthand for the full overload with sound turned off.
	 */
	public static void show(final Context context, final int notificationId, final int icon, final String ticker, final String title, final String text, final String url, final boolean autoCancel) {
		show(context, notificationId, icon, ticker, title, text, url, autoCancel, false);
	}
	
	public static void show(final Context context, final int notificationId, final int icon, final String ticker, final String title, final String text, final String url, final boolean autoCancel, boolean soundAndVibrate) {
		// A null url gives an empty intent, so tapping the notification broadcasts nothing useful;
		// otherwise the tap reaches UpReceiver with the url as the intent data.
		final Intent intent;
		if (url == null) {
			intent = new Intent();
		} else {
			intent = new Intent(context, UpReceiver.class);
			intent.setData(Uri.parse(url));
		}
		// FLAG_UPDATE_CURRENT makes a matching PendingIntent that already exists take this
		// intent's extras instead of keeping the old ones.
		final PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		final Notification notification = new Notification();
		// Auto-cancel removes the notification when tapped; otherwise FLAG_NO_CLEAR keeps it
		// through "clear all", and it stays until hide is called with the same id.
		notification.flags = autoCancel ? Notification.FLAG_AUTO_CANCEL : Notification.FLAG_NO_CLEAR;
		if (soundAndVibrate) notification.defaults = Notification.DEFAULT_SOUND;
		notification.icon = icon;
		notification.tickerText = ticker;
		notification.when = System.currentTimeMillis();
		notification.setLatestEventInfo(context, title, text, contentIntent);
		final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting again with the same notificationId replaces the earlier notification instead of
		// adding a new one.
		notificationManager.notify(notificationId, notification);
	}
	
	public static void hide(final Context context, final int notificationId) {
		final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationId);
	}
	
	/**
	 * Asks the user what to do with a url the app is about to download, and offers online playback
	 * only for multimedia.
	 */
	public static void downloadFile(final Context context, final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
		// The url is lowercased and cleaned before the extension test, so ".MP3" also counts, but
		// the original url is what gets played or downloaded.
		String fileName = Utilities.getCleanedUrl(url.toLowerCase().trim());
		boolean multimedia = fileName.endsWith(".mp3") || fileName.endsWith(".mp4");
		// Playback needs a mimetype for setDataAndType, so a .mp3 or .mp4 with a null mimetype
		// falls back to the plain download dialog.
		multimedia = multimedia && (mimetype != null);
		
		AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setIcon(R.drawable.icon);
		dialog.setTitle(multimedia ? R.string.multimediafile : R.string.downloadfile);
		dialog.setMessage(context.getString(multimedia ? R.string.help_multimedia : R.string.help_download));
		dialog.setCancelable(true);
		
		if (multimedia) {
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.button_multimedia_onlineplay), new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int whichButton) {
		    		dialog.dismiss();
		    		Intent intent = new Intent();
		    		intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
					// NEW_TASK lets startActivity work when the context is not an activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(url), mimetype);
		    		context.startActivity(intent);
		        }
		    });
		}
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.download), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	dialog.dismiss();
		    	// The encoding argument is passed as the literal "ISO-88591", and the trailing
		    	// null and false arguments go to DownloadService unchanged.
		    	DownloadService.download(context, url, userAgent, contentDisposition, mimetype, contentLength, "ISO-88591", null, false, null);
		    }
		});
		// Cancel is wired to the positive slot, so the button layout depends on the platform's
		// ordering of positive, neutral and negative.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	public static Drawable getResourceDrawable(final Context context, final int resourceID) {
		return new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), resourceID));
	}
	
	public static void copyText(final Context context, final String text) {
		// Null, empty and whitespace-only text are refused with an error toast and the clipboard
		// is left untouched.
		if ((text == null) || (text.trim().equals(""))) {
			Toast.makeText(context, context.getResources().getString(R.string.error_copy), Toast.LENGTH_SHORT).show();
			return;
		}
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setText(text);
		Toast.makeText(context, context.getResources().getString(R.string.msg_copied), Toast.LENGTH_SHORT).show();
	}
	
	public static String getPathFromUri(final Context context, final Uri uri) {
		String rtn = "";
		final String scheme = uri.getScheme();
		final String path = uri.getPath();
		if (scheme == null) {
			
		} else if (scheme.equals("file")) {
			rtn = "file://" + path;
		} else if (scheme.equals("content")) {
			final String document_id = uri.getLastPathSegment();
			final String media_uri = "content://" + uri.getHost() + path.substring(0, path.lastIndexOf("/"));
			final String selection = " _id=?";
			final String[] selectionArgs = new String[] {document_id};
			final String[] filePathColumn = new String[] {"_data"};
			final ContentResolver contentResolver = context.getContentResolver();
			final Uri pathUri = Uri.parse(media_uri);
			Cursor cursor = contentResolver.query(pathUri, filePathColumn, selection, selectionArgs, null);
			if (cursor == null || cursor.getCount() == 0) {
				if (cursor != null) cursor.close();
			} else {
				// Only the first matching row's _data column is used.
				cursor.moveToFirst();
				rtn = "file://" + cursor.getString(0);
				cursor.close();
			}
		}
		return rtn;
	}
	
	/**
	 * fileName must be non-null; the empty string and any name holding one of the listed
	 * characters is rejected, while spaces, dots and other characters pass.
	 */
	public static boolean isValidFileName(final String fileName) {
		if (
			fileName.equals("") ||
			fileName.contains("/") ||
			fileName.contains("~") ||
			fileName.contains("!") ||
			fileName.contains("@") ||
			fileName.contains("#") ||
			fileName.contains("$") ||
			fileName.contains("%") ||
			fileName.contains("^") ||
			fileName.contains("&") ||
			fileName.contains("*") ||
			fileName.contains("+") ||
			fileName.contains("\\") ||
			fileName.contains(";") ||
			fileName.contains(",") ||
			fileName.contains("?") ||
			fileName.contains("|") ||
			fileName.contains("\"") ||
			fileName.contains("'")
		) return false;
		return true;
	}
	
	/**
	 * Counts in 1024 steps with integer division, so 1536 gives "1K", 1048575 gives "1023K" and
	 * 5242880 gives "5M"; below 1024 the bare number has no unit.
	 */
	public static String size2string(long size) {
		String rtn;
		if (size < 1024) {
			rtn = String.valueOf(size);
		} else if (size < 1024*1024) {
			rtn = String.valueOf(size / 1024);
			if (rtn.equals("0")) rtn = "1";
			rtn += "K";
		} else {
			rtn = String.valueOf(size / (1024 * 1024));
			if (rtn.equals("0")) rtn = "1";
			rtn += "M";
		}
		return rtn;
	}
	
	public static RectF getImageSize(final String url) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(url.substring(7), opts);
		return new RectF(0, 0, opts.outWidth, opts.outHeight);
	}
	
	/**
	 * Returns 0 for non-file URLs and for missing or unreadable entries, so those add nothing to a
	 * directory's total.
	 */
	public static long getFileSize(final String url) {
		long rtn;
		if (!url.startsWith("file://")) {
			rtn = 0;
		} else {
			final File theFile = new File(Uri.parse(url).getPath());
			if (theFile == null || !theFile.exists() || !theFile.canRead()) {
				rtn = 0;
			} else if (theFile.isDirectory()) {
				rtn = 0;
				final String[] theFileList = theFile.list();
				// Adds up each child's size recursively, so a directory's result is the sum of
				// every readable file beneath it.
				for (int i = theFileList.length-1; i >= 0; i--) {
					rtn += getFileSize("file://" + theFile.getAbsolutePath() + "/" + theFileList[i]);
				}
			} else {
				rtn = theFile.length();
			}
		}
		return rtn;
	}
	
	/**
	 * Deletes children depth-first before the directory itself, because File.delete only removes
	 * an empty directory; the result reflects only the top-level delete.
	 */
	public static boolean removeFiles(final String url) {
		boolean rtn = false;
		if (url != null) {
			final File theFile = new File(Uri.parse(url).getPath());
			if (theFile == null || !theFile.exists() || !theFile.canWrite()) {
				
			} else {
				if (theFile.isDirectory()) {
					final String[] theFileList = theFile.list();
					for (int i = theFileList.length-1; i >= 0; i--) {
						Storage.removeFiles("file://" + theFile.getAbsolutePath() + "/" + theFileList[i]);
					}
				}
				rtn = theFile.delete();
			}
		}
		return rtn;
	}
	
	public static boolean copyFiles(final String fromUrl, final String toUrl) {
		boolean rtn = false;
		// Refuses the source itself and a target inside it, which would otherwise make the
		// recursive copy descend into its own output; "/a" does not block "/ab".
		if (toUrl.equals(fromUrl) || toUrl.startsWith(fromUrl + "/")) return rtn;
		final File fromFile = new File(Uri.parse(fromUrl).getPath());
		if (fromFile == null || !fromFile.exists() || !fromFile.canRead()) {
			return rtn;
		}
		final File toFile = new File(Uri.parse(toUrl).getPath());
		if (fromFile.isDirectory()) {
			toFile.mkdirs();
			final String[] theFileList = fromFile.list();
			for (int i = theFileList.length-1; i >= 0; i--) {
				Storage.copyFiles(
					"file://" + fromFile.getAbsolutePath() + "/" + theFileList[i],
					"file://" + toFile.getAbsolutePath() + "/" + theFileList[i]
				);
			}
			// A directory copy reports true once it has walked its entries, whatever the outcome
			// of each child copy.
			rtn = true;
		} else {
			// Plain files are copied by Utilities.copy, and its result becomes the return value.
			rtn = Utilities.copy(fromUrl, toUrl);
		}
		return rtn;
	}

	public static String getTimeString() {
		// Compact local-time stamp with no separators inside the date or time, for example usable
		// in file names.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
		Date curDate = new Date(System.currentTimeMillis()); //获取当前时间
		return formatter.format(curDate);
	}
	
	public static String getStandardTime() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis()); //获取当前时间
		return formatter.format(curDate);
	}
	
	public static String getStandardTime(long timestamp) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatter.format(new Date(timestamp));
	}
	
	public static String getStandardDate(long timestamp) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		return formatter.format(new Date(timestamp));
	}
	
	/**
	 * Parses the "yyyy-MM-dd HH:mm:ss" form in the default zone and returns -1 on any parse
	 * failure.
	 */
	public static long string2Timestamp(final String timestamp) {
		long rtn = -1;
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			java.util.Date date = formatter.parse(timestamp);
			rtn = date.getTime();
		} catch (Exception e) {
			
		}
		return rtn;
	}
	
	public static String getOffsetTimeString(final String timestamp) {
		return getStandardTime(getOffsetTime(string2Timestamp(timestamp)));
	}
	
	public static long getOffsetTime(long timestamp) {
		TimeZone timeZone = TimeZone.getDefault();
		// Adds the default zone's offset at that instant and subtracts eight hours; with an offset
		// of +2 hours the result moves back six hours.
		return timestamp + timeZone.getOffset(timestamp) - 8 * 60 * 60000;
	}
	
	public static String millis2string(final Context context, final long millis) {
		if (millis <= 0) return "";
		// millis / 1000 is integer division, so the fraction of a second is dropped before ceil;
		// 3725000 ms gives 1 hour, 2 minutes, 5 seconds.
		final long totalSeconds = (long)Math.ceil(millis / 1000);
		final int hour = (int)Math.floor(totalSeconds / 3600);
		final long secondsInHour = totalSeconds % 3600;
		final int minute = (int)Math.floor(secondsInHour / 60);
		final int second = (int)(secondsInHour % 60);
		String rtn = "";
		// Zero parts are left out, so 120000 ms gives only the minute part, and under one second
		// the result is "".
		if (hour != 0) rtn += String.valueOf(hour) + context.getString(R.string.hour);
		if (minute != 0) rtn += String.valueOf(minute) + context.getString(R.string.minute_short);
		if (second != 0) rtn += String.valueOf(second) + context.getString(R.string.second);
		return rtn;
	}
	
	public static String string2Before(final Context context, final String timestamp) {
		String rtn;
		try{
			long now = System.currentTimeMillis();
			// A parse failure gives -1, which is then shifted; the past <= 0 guard then reports
			// "1 second" instead of a huge span.
			long past = getOffsetTime(string2Timestamp(timestamp));
			long diff = (past <= 0) ? 1 : (now - past) / 1000;
			// A past time gives the "before" suffix and a future time the "after" suffix; the sign
			// is then dropped for the magnitude.
			String postfix = (diff >= 0) ? context.getString(R.string.before) : context.getString(R.string.after);
			diff = Math.abs(diff);
			// Picks the largest unit that fits, with months as 30 days and years as 365 days; 7200
			// seconds yields "2" with the hour string.
			if (diff < 60) {
				rtn = String.valueOf(diff) + context.getString(R.string.second) + postfix;
			} else if (diff < 60 * 60) {
				rtn = String.valueOf(diff / 60) + context.getString(R.string.minute) + postfix;
			} else if (diff < 60 * 60 * 24) {
				rtn = String.valueOf(diff / (60 * 60)) + context.getString(R.string.hour) + postfix;
			} else if (diff < 60 * 60 * 24 * 30) {
				rtn = String.valueOf(diff / (60 * 60 * 24)) + context.getString(R.string.day) + postfix;
			} else if (diff < 60 * 60 * 24 * 365) {
				rtn = String.valueOf(diff / (60 * 60 * 24 * 30)) + context.getString(R.string.month) + postfix;
			} else {
				rtn = String.valueOf(diff / (60 * 60 * 24 * 365)) + context.getString(R.string.year) + postfix;
			}
		} catch (Exception e) {
			// Any failure, such as a resource lookup, is returned as text rather than thrown.
			rtn = "Exception:" + e.getLocalizedMessage();
		}
		return rtn;
	}
	
	public static String getSdCardRoot() {
		// Returns null unless the storage state is "mounted", so callers must check for null
		// before building paths.
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			return null;
		} else {
			return "file://" + Environment.getExternalStorageDirectory().getAbsolutePath();
		}
	}
	
	public static String getAppRoot() {
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			return null;
		} else {
			return "file://" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/.smb";
		}
	}
	
	/**
	 * Returns the created or already existing directory URL under the app root, or null if storage
	 * is unmounted or mkdirs fails.
	 */
	private static String createDir(final String subDirUrl) {
		final String root = getAppRoot();
		if (root == null) return null;
		final String url = root + subDirUrl;
		final File dir = new File(Uri.parse(url).getPath());
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				return null;
			}
		}
		return url;
	}
	
	public static String getDownloadDir() {
		return createDir("/download");
	}
	
	public static String getLogDir() {
		return createDir("/log");
	}
	
	/**
	 * Appends to a per-day file named yyyyMMdd.txt. The whole file is read and rewritten on each
	 * call, so the cost grows with the file's size. The LogListeners log types map to tags, and
	 * anything else is "[Unknown]".
	 */
	public static boolean log(final String url, final int level, final String message) {
		final String logDir = getLogDir();
		if (logDir == null) return false;
		
		final long now = System.currentTimeMillis();
		// java.sql.Date prints as yyyy-mm-dd, so removing dashes gives the yyyyMMdd file name, and
		// Time prints hh:mm:ss.
		final String date = new Date(now).toString().replace("-", "");
		final String time = new Time(now).toString();
		String levelString = "[Unknown]";
		switch (level) {
			case LogListeners.LOG_TYPE_ERROR: {
				levelString = "[Error]";
				break;
			}
			case LogListeners.LOG_TYPE_EXCEPTION: {
				levelString = "[Exception]";
				break;
			}
			case LogListeners.LOG_TYPE_MESSAGE: {
				levelString = "[Message]";
				break;
			}
		}
		final String log = "[" + time + "]" + levelString + "[" + url + "]" + message;
		final String logFileName = logDir + "/" + date + ".txt";
		// A missing or unreadable file comes back null and starts an empty log.
		byte[] logFileContent = Utilities.getContent(logFileName);
		String logText = "";
		if (logFileContent == null) {
			logText = "";
		} else {
			logText = new String(logFileContent);
		}
		// Each entry is prefixed with a newline, so a new day's file begins with an empty line.
		logText += ("\n" + log);
		logFileContent = logText.getBytes();
		return Utilities.putContent(logFileName, logFileContent);
	}
}
