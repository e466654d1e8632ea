/*
 * Builds the download history from the ".cfg" record files in the download directory, parsing each
 * into a DownloadItem of key/value fields and sorting the list by its date strings. Each item
 * gives its status text and color, opens or copies its downloaded file, and reports the file's
 * size. Static helpers stop a transfer through DownloadService and delete the data file with its
 * record. The constructor calls refresh, and later calls empty and refill the same public items
 * list, so any index a caller holds is valid only until the next refresh.
 */
package torsalor.smb;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import torsalor.file.FileListeners;
import torsalor.file.FileManager;
import torsalor.smb.service.DownloadService;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.UpProgress;
import torsalor.up.standard.widget.MultiItemSelector;

public class DownloadHistory {
	public final ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();
	private final User user;
	
	public DownloadHistory(User user) {
		this.user = user;
		refresh();
	}
	
	/**
	 * If there are no items, a toast is shown and no selector opens. The selector reads items live
	 * by position, with the title as name and the filename as value, so the indices given to
	 * onSelected point into items.
	 */
	public void multiSelection(MultiItemSelector.SelectedRunnable onSelected) {
		final Context context = user.context;
		if (items.size() == 0) {
			UpDialog.toast(context, context.getString(R.string.no_file_could_be_done));
			return;
		}
		MultiItemSelector.SelectorItems selectorItem = new MultiItemSelector.SelectorItems() {
			@Override
			public String getName(int position) {
				return items.get(position).title;
			}
			@Override
			public String getValue(int position) {
				return items.get(position).filename;
			}
			@Override
			public int size() {
				return items.size();
			}
		};
    	new MultiItemSelector(context, selectorItem, onSelected);
	}
	
	/**
	 * Sorts in descending collator order of the date strings: when f1.date collates after f2.date,
	 * compare returns -1, so f1 comes first.
	 */
	private static class ComparatorForDownloadItem implements Comparator<DownloadItem> {
		private final Collator mCollator = Collator.getInstance(Locale.CHINA);
        @Override
		public int compare(DownloadItem f1, DownloadItem f2) {
        	long diff = mCollator.compare(f1.date, f2.date);
            return diff > 0 ? -1 : (diff == 0 ? 0 : 1);
        }
        @Override
		public boolean equals(Object obj) {
            return true;
        }
    }
	
	/**
	 * Walks the directory listing from last to first and skips names without ".cfg". The record
	 * name drops only the last extension, so "a.mp3.cfg" gives the item filename "a.mp3", the data
	 * file that removeDownload deletes. A file that throws while being read or parsed is skipped
	 * silently, and a record without a url is left out. A missing directory leaves the list empty,
	 * and the sort runs in every case.
	 */
	public void refresh() {
		items.clear();
		// The download directory is held as a URI string, so its path part is taken to get a plain
		// file path.
		File download = new File(Uri.parse(Storage.getDownloadDir()).getPath());
		if (download.exists() && download.isDirectory()) {
			String[] filenames = download.list();
			for (int i = filenames.length - 1; i >= 0; i--) {
				try {
					if (filenames[i].endsWith(".cfg")) {
						byte[] serialized = Utilities.getContent("file://" + download.getAbsolutePath() + "/" + filenames[i]);
						DownloadItem downloadItem = new DownloadItem(
								filenames[i].substring(0, 
								filenames[i].lastIndexOf(".")), new String(serialized));
						if (downloadItem.url != null) {
							items.add(downloadItem);
						}
					}
				} catch (Exception e) {}
			}
		}
		Collections.sort(items, new ComparatorForDownloadItem());
	}
	
	/**
	 * Turns each char back into its ISO-8859-1 byte and decodes those bytes in the named charset,
	 * which recovers text that was decoded one byte per char. An unsupported charset returns val
	 * unchanged.
	 */
	public static String encode(String val, String urlencoding) {
		try {
			return new String(val.getBytes("ISO-8859-1"), urlencoding);
		} catch (UnsupportedEncodingException e) {
			return val;
		}
	}
	
	/**
	 * A null url skips stopping a transfer. A null directory returns before anything is deleted.
	 * Otherwise both the data file and its ".cfg" record are removed.
	 */
	public static void removeDownload(Context context, String url, String filename) {
		if (url != null) DownloadService.stopDownload(context, url);
		final String dir = Storage.getDownloadDir();
		if (dir == null) return;
		Storage.removeFiles(dir + "/" + filename);
		Storage.removeFiles(dir + "/" + filename + ".cfg");
	}
	
	/**
	 * Stops every transfer and then deletes the whole download directory, records included.
	 */
	public static void removeAllDownloads(Context context) {
		DownloadService.stopAllDownloads(context);
		Storage.removeFiles(Storage.getDownloadDir());
	}
	
	public static class DownloadItem {
		/**
		 * The record is split into pairs on ";" with "=" between key and value. title and url are
		 * unescaped, urlEncoding falls back to "" when its key is absent, and status and date stay
		 * null when absent.
		 */
		public DownloadItem(String filename, String serialized) {
			this.filename = filename;
			HashMap<String, String> params = Utilities.string2map(serialized, ";", "=", true);
			this.title = Escape.unescape(params.get("title"));
			this.url = Escape.unescape(params.get("url"));
			this.urlEncoding = params.containsKey("urlencoding") ? params.get("urlencoding") : "";
			this.status = params.get("status");
			this.date = params.get("date");
		}
		
		public final String filename;
		public final String title;
		public final String status;
		public final String url;
		public final String urlEncoding;
		public final String date;
		
		/**
		 * Only "succeed", "failed" and "ongoing" map to string resources, and "ongoing" gets
		 * trailing dots. Any other value, null included, gives "Unknown".
		 */
		public String getStatus(Context context) {
			if ("succeed".equals(status)) return context.getResources().getString(R.string.download_succeed);
			else if ("failed".equals(status)) return context.getResources().getString(R.string.download_failed);
			else if ("ongoing".equals(status)) return context.getResources().getString(R.string.download_ongoing) + "......";
			else return "Unknown";
		}
		
		public int getStatusColor() {
			if ("succeed".equals(status)) return Color.parseColor("#0098C4");
			else if ("failed".equals(status)) return Color.parseColor("#F82525");
			else if ("ongoing".equals(status)) return Color.parseColor("#FF8040");
			else return Color.GRAY;
		}
		
		/**
		 * Only a finished download opens its file. Every other status shows the same toast.
		 */
		public void load(SmbLayout layout) {
            if ("succeed".equals(status)) {
            	final String path = Storage.getDownloadDir() + "/" + filename;
            	FileListeners.popup(layout, path);
            } else if ("failed".equals(status)) {
            	UpDialog.toast(layout.context, layout.context.getString(R.string.msg_later_cant));
            } else if ("ongoing".equals(status)) {
            	UpDialog.toast(layout.context, layout.context.getString(R.string.msg_later_cant));
            } else {
            	UpDialog.toast(layout.context, layout.context.getString(R.string.msg_later_cant));
            }
		}
		
		/**
		 * Returns 0 when the file does not exist.
		 */
		public long getFileSize(User user) {
			final String path = Storage.getDownloadDir() + "/" + filename;
			final File file = new File(Uri.parse(path).getPath());
			return file.exists() ? file.length() : 0;
		}
		
		/**
		 * Opens the file manager in save-as mode at the SD card root with the filename as the
		 * default name, and uses the first selected path as the target. An existing target goes
		 * through UpDialog.confirm before the copy. The copy runs on a new thread, and the
		 * progress is hidden in both branches before the result alert.
		 */
		public void saveAs(final SmbLayout upLayout) {
			final String path = Storage.getDownloadDir() + "/" + filename;
			String currentPath = Storage.getSdCardRoot();
			new FileManager(upLayout, currentPath, FileManager.MODE_SAVE_AS, null, filename, new FileManager.OnFilesSelected() {
				@Override
				public void run(final ArrayList<String> selectedPaths) {
					final File target = new File(Uri.parse(selectedPaths.get(0)).getPath());
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							UpProgress.show(upLayout.context, upLayout.context.getString(R.string.msg_save_ongoing));
							new Thread() {
								@Override
								public void run() {
									if (Storage.copyFiles(path, "file://" + target.getAbsolutePath())) {
										UpProgress.hide(upLayout.context);
										UpDialog.alert(upLayout.context, upLayout.context.getString(R.string.msg_save_succeed));
									} else {
										UpProgress.hide(upLayout.context);
										UpDialog.alert(upLayout.context, upLayout.context.getString(R.string.msg_save_failed));
									}
								}
							}.start();
						}
					};
					if (target.exists()) {
						UpDialog.confirm(upLayout.context, upLayout.context.getString(R.string.confirm), upLayout.context.getString(R.string.help_copyfile_exists), runnable);
					} else runnable.run();
				}
			});
		}
	}
}
