/*
 * Browses an SMB share through jcifs in an Android dialog. Each folder is listed on a worker
 * thread into a page, cached under its slash-terminated path, sorted by the chosen mode and shown
 * in a ListView. Tapping a folder opens it, and tapping a file offers a download through the
 * download service; a per-row menu offers download, rename and delete. Drop-down actions (refresh,
 * order, new folder, batch download, upload, batch delete) do their SMB work on new threads, then
 * drop the current folder from the cache and reread it. All view changes are posted with
 * runOnUiThread.
 */
package torsalor.jcifs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

import torsalor.file.FileListeners;
import torsalor.file.FileManager;
import torsalor.smb.LogListeners;
import torsalor.smb.R;
import torsalor.smb.SmbActivity;
import torsalor.smb.SmbLayout;
import torsalor.smb.Storage;
import torsalor.smb.Utilities;
import torsalor.smb.service.DownloadService;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.UpLine;
import torsalor.up.standard.UpLineProgress;
import torsalor.up.standard.UpListLayout;
import torsalor.up.standard.widget.Downloader;
import torsalor.up.standard.widget.MultiItemSelector;

public class JcifsViewer extends UpDialog {
	
	/**
	 * Action codes passed to selectFilesToDo and on to JcifsPage.getFiles: download offers
	 * readable files, delete offers writable entries other than the parent.
	 */
	public static final int ACTION_DOWNLOAD_BATCH = 0;
	public static final int ACTION_DELETE_BATCH = 1;
	
	/**
	 * Listed folders by normalized path; a hit in readFiles shows the page with no network call,
	 * so every action that changes the server removes the current folder's entry before rereading
	 * it.
	 */
	private final HashMap<String, JcifsPage> cache = new HashMap<String, JcifsPage>();
	
	/**
	 * Sort mode applied to the current page on every refresh, including when a cached page is
	 * shown again.
	 */
	private int currentMode = ComparatorForJcifsFile.ORDER_NAME;
	/**
	 * Null until the first folder loads; the adapter and every menu action read it, and it is only
	 * replaced by a page whose me is a directory.
	 */
	private JcifsPage currentPage = null;
	
	private BaseAdapter adapter;
	private ListView listView;
	private TextView currentPathView;
	private UpLineProgress progress;
	
	/**
	 * Starts the first listing straight away; readFiles shows the progress line created in
	 * setHeader, so it relies on the superclass having built the header already.
	 */
	private JcifsViewer(SmbLayout upLayout, String path) {
		super(upLayout, false);
		readFiles(path, false);
	}
	
	public static void load(SmbLayout upLayout, final String url) {
		if (url == null) return;
		final String path = Uri.decode(url);
		if (path.toLowerCase().trim().startsWith("smb://")) {
			final WifiManager wifi = (WifiManager) upLayout.getContext().getSystemService(Context.WIFI_SERVICE);
			if (!wifi.isWifiEnabled()) {
				UpDialog.toast(upLayout.getContext(), upLayout.getContext().getString(R.string.jcifs_wifi));
				return;
			}
			new JcifsViewer(upLayout, path);
		}
	}
	
	/**
	 * Posts to the UI thread so worker threads can call it; the path text is hidden while the
	 * progress line shows.
	 */
	private void showLoading() {
		((Activity) context).runOnUiThread(new Runnable() { public void run() {
			currentPathView.setVisibility(View.GONE);
			progress.show();
		}});
	}
	
	private void hideLoading() {
		((Activity) context).runOnUiThread(new Runnable() { public void run() {
			progress.hide();
			currentPathView.setVisibility(View.VISIBLE);
		}});
	}
	
	/**
	 * Every entry first closes the menu with hideCustom, then starts its own dialog or action.
	 */
	@Override
	protected UpListLayout getDropDownView() {
		UpListLayout listLayout = new UpListLayout(context);
		listLayout.addLine(R.string.refresh, new Runnable() { public void run() {
			hideCustom();
			// No page is current when the first folder could not be read.
			if (currentPage != null) cache.remove(currentPage.me.path);
			// Rereads from the server because the entry was just removed from the cache; it does
			// nothing while no page is current.
			readFiles();
		}});
		listLayout.addLine(R.string.order, new Runnable() { public void run() {
			hideCustom();
			// Each choice stores the mode and calls refresh(true), which resorts the current page
			// in memory and scrolls to the top without rereading the folder.
			final UpListLayout orderList = new UpListLayout(context);
			orderList.addLine(R.string.order_name, new Runnable() { public void run() {
				hideCustom();
				currentMode = ComparatorForJcifsFile.ORDER_NAME;
				refresh(true);
			}});
			orderList.addLine(R.string.order_type, new Runnable() { public void run() {
				hideCustom();
				currentMode = ComparatorForJcifsFile.ORDER_TYPE;
				refresh(true);
			}});
			orderList.addLine(R.string.order_time, new Runnable() { public void run() {
				hideCustom();
				currentMode = ComparatorForJcifsFile.ORDER_TIME;
				refresh(true);
			}});
			orderList.addLine(R.string.order_size, new Runnable() { public void run() {
				hideCustom();
				currentMode = ComparatorForJcifsFile.ORDER_SIZE;
				refresh(true);
			}});
			showCustom(orderList, null, false);
		}});
		listLayout.addLine(R.string.newfolder, new Runnable() { public void run() {
			hideCustom();
			// Blank names are dropped by createNewDir, so cancelling or entering spaces creates
			// nothing.
			showPrompt(context.getString(R.string.newfolder_name), "", true, new  OnPromptReturn() { public void run(String dirName) {
				createNewDir(dirName);
			}});
		}});
		listLayout.addLine(R.string.download, new Runnable() { public void run() {
			hideCustom();
			// Passes no target folder to downloadBatch.
			selectFilesToDo(new OnJcifsFilesSelected() { public void run(final ArrayList<JcifsFile> jcifsFiles) {
				downloadBatch(jcifsFiles, null);
			}}, ACTION_DOWNLOAD_BATCH);
		}});
		listLayout.addLine(R.string.download_to_dir, new Runnable() { public void run() {
			hideCustom();
			selectFilesToDo(new OnJcifsFilesSelected() { public void run(final ArrayList<JcifsFile> jcifsFiles) {
				// The folder picker starts at the SD card root, and only the first selected folder
				// is used as the target.
				new FileManager(upLayout, Storage.getSdCardRoot(), FileManager.MODE_SELECTOR_FOLDER, null, null, new FileManager.OnFilesSelected() { public void run(ArrayList<String> files) {
					downloadBatch(jcifsFiles, files.get(0));
				}});
			}}, ACTION_DOWNLOAD_BATCH);
		}});
		listLayout.addLine(R.string.upload, new Runnable() { public void run() {
			hideCustom();
			// The picker allows several local files, which are all uploaded into the current
			// folder.
			new FileManager(upLayout, Storage.getSdCardRoot(), FileManager.MODE_SELECTOR_FILE_MULTIPLE, null, null, new FileManager.OnFilesSelected() { public void run(ArrayList<String> sources) {
				uploadBatch(sources);
			}});
		}});
		listLayout.addLine(R.string.delete, new Runnable() { public void run() {
			hideCustom();
			selectFilesToDo(new OnJcifsFilesSelected() { public void run(final ArrayList<JcifsFile> jcifsFiles) {
				deleteBatch(jcifsFiles);
			}}, ACTION_DELETE_BATCH);
		}});
		return listLayout;
	}
	
	@Override
	protected void setTitle(TextView title) {
		title.setText(R.string.app_name);
	}
	
	/**
	 * The progress line sits above the path text; hideLoading at the end leaves the path visible
	 * and the progress line hidden until a load starts.
	 */
	@Override
	protected void setHeader(LinearLayout header) {
		header.setBackgroundColor(Color.WHITE);
		header.setOrientation(LinearLayout.VERTICAL);
		currentPathView = new TextView(context);
		currentPathView.setTextSize(12);
		currentPathView.setTextColor(Color.GRAY);
		currentPathView.setSingleLine(false);
		final int padding = (int) SmbActivity.scale(10);
		currentPathView.setPadding(padding, padding, padding, padding);
		progress = new UpLineProgress(context);
		progress.setRunning(context.getString(R.string.waiting));
		header.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		header.addView(currentPathView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		header.addView(new UpLine(context));
		hideLoading();
	}
	
	@Override
	protected void setContent(LinearLayout content) {
		listView = new ListView(context);
		listView.setCacheColorHint(Color.WHITE);
		listView.setBackgroundColor(Color.WHITE);
		adapter = new BaseAdapter() {
			
			@Override
			public View getView(final int p, View v, ViewGroup parent) {
				// Recycled rows are rebound; a new JcifsFileView is made only when the list has
				// none to reuse.
				if (v == null) v = new JcifsFileView(context);
				try {
					// A position past the current list (for example after a page swap) returns the
					// row without binding it.
					if (currentPage == null || currentPage.childs == null || p >= currentPage.childs.size()) return v;
					final JcifsFile jcifsFile = currentPage.childs.get(p);
					if (jcifsFile == null) return v;
					((JcifsFileView) v).set(jcifsFile);
					((JcifsFileView) v).setRunnable(new Runnable() { public void run() {
						// Tap handler: an unreadable entry gives the permission message, a file
						// asks before downloading, and a folder is opened with gotoFirst so the
						// list starts at its top.
						if (!jcifsFile.canRead) {
							showMessage(context.getString(R.string.jcifs_permission));
						} else if (jcifsFile.isFile) {
							showConfirm(context.getString(R.string.help_download), new Runnable() { public void run() {
								download(jcifsFile);
							}});
						} else if (jcifsFile.isDirectory) {
							readFiles(jcifsFile.path, true);
						}
					}}, new OnMotionEvent() { public void run(MotionEvent e) {
						// Second handler builds the entry menu; the ".." entry, missing or
						// unreadable entries and read-only folders get none, while a read-only
						// file gets a menu with Download only.
						if (jcifsFile.isParent || !jcifsFile.exists || !jcifsFile.canRead || (!jcifsFile.isFile && !jcifsFile.canWrite)) return;
						final UpListLayout listLayout = new UpListLayout(context);
						if (jcifsFile.isFile) {
							listLayout.addLine(R.string.download, new Runnable() { public void run() {
								hideCustom();
								download(jcifsFile);
							}});
						}
						if (jcifsFile.canWrite) {
							listLayout.addLine(R.string.rename, new Runnable() { public void run() {
								hideCustom();
								showPrompt(context.getString(R.string.help_rename), jcifsFile.name, true, new OnPromptReturn() { public void run(String newName) {
									rename(jcifsFile, newName);
								}});
							}});
							listLayout.addLine(R.string.delete, new Runnable() { public void run() {
								hideCustom();
								delete(jcifsFile);
							}});
						}
						showCustom(listLayout, null, false);
					}});
				} catch (Exception e) {
					// A failure while binding is logged and the row is still returned.
					Storage.log(JcifsViewer.this.getClass().getName(), LogListeners.LOG_TYPE_EXCEPTION, e.getLocalizedMessage());
				}
				return v;
			}
			
			@Override
			public long getItemId(int position) {return position;}
			
			// Returns the position itself; rows are bound from currentPage.childs, not through
			// this.
			@Override
			public Object getItem(int position) {return position;}
			
			@Override
			public int getCount() {
				return ((currentPage == null || currentPage.childs == null) ? 0 : currentPage.childs.size());
			}
		};
		listView.setAdapter(adapter);
		content.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	}
	
	public static abstract class OnJcifsFilesSelected { public abstract void run(ArrayList<JcifsFile> jcifsFiles); }
	
	/**
	 * Builds the candidates once from the current page; the selector shows names and maps the
	 * chosen indices back into that same list, so a later reload does not change what was
	 * selected.
	 */
	private void selectFilesToDo(final OnJcifsFilesSelected onJcifsFilesSelected, final int action) {
		if (currentPage == null) return;
		final ArrayList<JcifsFile> files = currentPage.getFiles(action);
		if (files.size() == 0) {
			showMessage(context.getString(R.string.no_file_could_be_done));
			return;
		}
		final MultiItemSelector.SelectorItems items = new MultiItemSelector.SelectorItems() {
			@Override public String getName(int itemIndex) {return files.get(itemIndex).name;}
			@Override public String getValue(int itemIndex) {return files.get(itemIndex).path;}
			@Override public int size() {return files.size();}
		};
		final MultiItemSelector.SelectedRunnable runnable = new MultiItemSelector.SelectedRunnable() {
			@Override
			public void run(ArrayList<Integer> selectedItem) {
				// Confirming with nothing chosen runs no action.
				if (selectedItem.size() == 0) return;
				final ArrayList<JcifsFile> selections = new ArrayList<JcifsFile>();
				for (int i = 0; i < selectedItem.size(); i++) {
					selections.add(files.get(selectedItem.get(i)));
				}
				if (onJcifsFilesSelected != null) onJcifsFilesSelected.run(selections);
			}
		};
		new MultiItemSelector(upLayout.getContext(), items, runnable);
	}
	
	/**
	 * Rereads the current folder without scrolling; callers remove the cache entry first so this
	 * goes to the server.
	 */
	public void readFiles() {
		if (currentPage != null && currentPage.me != null) readFiles(currentPage.me.path, false);
	}
	
	public void readFiles(final String sPath, final boolean gotoFirst) {
		if (sPath == null) { toast("Null path."); return; }
		final String path = sPath.endsWith("/") ? sPath : (sPath + "/");
		// A cache hit sorts and shows the page on the calling thread with no loading indicator.
		if (cache.get(path) != null) {
			try {
				currentPage = cache.get(path);
				refresh(gotoFirst);
			} catch (Exception e) {
				Storage.log(path, LogListeners.LOG_TYPE_EXCEPTION, e.getLocalizedMessage());
			}
		} else {
			showLoading();
			new Thread() { public void run() {
				try {
					// Runs on a worker thread because listing an SMB folder blocks; currentPage is
					// assigned on the UI thread, where the list reads it, and only when the path
					// turns out to be a readable directory.
					final JcifsPage page = new JcifsPage(path);
					((Activity) context).runOnUiThread(new Runnable() { public void run() {
					// Only directories are cached and shown; a missing, unreadable or file path
					// leaves me null or non-directory and falls through to the permission message,
					// with the folder shown before still current.
					if (page.me != null && page.me.isDirectory) {
						currentPage = page;
						if (cache.containsKey(path)) cache.remove(path);
						cache.put(path, currentPage);
						refresh(gotoFirst);
					} else {
						// error hides the progress line and shows the permission message.
						error();
					}
					}});
				} catch (Exception e) {
					Storage.log(path, LogListeners.LOG_TYPE_EXCEPTION, e.getLocalizedMessage());
				}
			}}.start();
		}
	}
	
	/**
	 * Sorts in place on the calling thread, then updates the path text and list on the UI thread.
	 */
	public void refresh(final boolean gotoFirst) {
		currentPage.sort(currentMode);
		((Activity) context).runOnUiThread(new Runnable() { public void run() {
			progress.hide();
			String path = currentPage.me.path;
			if (path.contains("@")) path = "smb://" + path.substring(path.indexOf("@") + 1);
			currentPathView.setText(path);
			currentPathView.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
			if (gotoFirst) listView.setSelection(0);
		}});
	}
	
	private void error() {
		hideLoading();
		showMessage(context.getString(R.string.jcifs_permission));
	}
	
	/**
	 * Runs on the caller's thread (uploadBatch's worker); copies one local file into the folder
	 * smbUrl under its own name and returns false after a bad source or any exception.
	 */
	private boolean upload(final String source, final String smbUrl) {
		final File srcFile = Utilities.prepareReadFile(source);
		if (srcFile == null) {
			toast("Source file error: " + source);
			return false;
		}
		final String filename = srcFile.getName();
		SmbFileOutputStream fileOutput = null;
		FileInputStream inputStream = null;
		try {
			final String targetPath = smbUrl.endsWith("/") ? (smbUrl + srcFile.getName()) : (smbUrl + "/" + srcFile.getName());
			final SmbFile targetFile = new SmbFile(targetPath);
			targetFile.createNewFile();
			fileOutput = new SmbFileOutputStream(targetFile);
			inputStream = new FileInputStream(srcFile);
			final long totalSize = srcFile.length();
			long downloadedSize = 0;
			// Copies in 64 KiB chunks, reporting progress after each chunk.
			final byte[] buffer = new byte[65536];
			int bufferLength = 0;
			String msg = context.getString(R.string.msg_upload_ongoing);
			msg = msg.replace("filename", filename);
			while ((bufferLength = inputStream.read(buffer)) > 0) {
				fileOutput.write(buffer, 0, bufferLength);
				downloadedSize += bufferLength;
				// Sizes are longs, so files over 2 GB give the right percentage; with 30 of 120
				// bytes sent this gives 25%.
				final int percent = (int) (downloadedSize * 100L / totalSize);
				// A percentage outside 0 to 100, as when the file grows while being read, shows no
				// number; an empty file never enters the loop, so no division by zero happens.
				final String percentText = ((percent >= 0 && percent <= 100) ? (percent + "%") : "");
				showProgress(msg + "......" + percentText);
			}
			// On success the streams are closed here; the catch block closes them on failure.
			inputStream.close();
			fileOutput.close();
		} catch (Exception e) {
			Storage.log(source, LogListeners.LOG_TYPE_EXCEPTION, e.getLocalizedMessage());
			showMessage(e.getLocalizedMessage());
			try {if (inputStream != null) inputStream.close();} catch (Exception ex) {}
			try {if (fileOutput != null) fileOutput.close();} catch (Exception ex) {}
			return false;
		}
		return true;
	}
	
	/**
	 * Checks write access to the current folder once, then uploads the sources one after another;
	 * a failed file does not stop the rest, and a single reload follows at the end.
	 */
	private void uploadBatch(final ArrayList<String> sources) {
		if (sources == null || sources.size() == 0) return;
		showProgress();
		new Thread() { public void run() {
			try {
				SmbFile targetFolder = new SmbFile(currentPage.me.path);
				if (!targetFolder.canWrite()) {
					hideProgress();
					showMessage(context.getString(R.string.jcifs_permission));
					return;
				}
			} catch (Exception e) {
				hideProgress();
				showMessage(context.getString(R.string.jcifs_permission));
				return;
			}
			for (int i = 0; i < sources.size(); i++) {
				upload(sources.get(i), currentPage.me.path);
			}
			hideProgress();
			cache.remove(currentPage.me.path);
			readFiles();
		}}.start();
	}
	
	private void download(final JcifsFile jcifsFile) {
		// Sends one file to the download service with its size and a MIME type derived from its
		// path.
		DownloadService.download(getContext(), jcifsFile.path, "", null, Utilities.getMime(jcifsFile.path), jcifsFile.length, "ISO-88591", null, false, null);
	}
	
	/**
	 * Joins all paths into one string with the downloader's splitter, so three files give p1 +
	 * splitter + p2 + splitter + p3 in one download request.
	 */
	private void downloadBatch(final ArrayList<JcifsFile> jcifsFiles, final String targetDir) {
		if (jcifsFiles == null || jcifsFiles.size() == 0) return;
		String paths = "";
		for (int i = 0; i < jcifsFiles.size(); i++) {
			if (i > 0) paths += Downloader.URL_SPLITTER;
			paths += jcifsFiles.get(i).path;
		}
		DownloadService.download(getContext(), paths, "", null, "", 1024 * 1024, "ISO-88591", targetDir, false, null);
	}
	
	/**
	 * Does nothing without a current page or with a blank name; the write check is made on the
	 * current folder, not the new one.
	 */
	private void createNewDir(final String dirName) {
		if (currentPage == null || dirName == null || dirName.trim().equals("")) return;
		showLoading();
		final String smbUrl = Uri.decode(currentPage.me.path);
		final String newPath = smbUrl + dirName + "/";
		new Thread() { public void run() {
			try {
				SmbFile targetFolder = new SmbFile(smbUrl);
				if (!targetFolder.canWrite()) { error(); return; }
				SmbFile newFile = new SmbFile(newPath);
				newFile.mkdir();
				// Reloads from the worker thread; with the entry removed, readFiles starts another
				// listing thread.
				cache.remove(currentPage.me.path);
				readFiles();
			} catch (Exception e) {
				error();
				return;
			}
		}}.start();
	}
	
	/**
	 * The new name is placed in the current folder, so the entry is renamed in place and never
	 * moved.
	 */
	private void rename(JcifsFile jcifsFile, final String newName) {
		if (newName == null || newName.trim().equals("")) return;
		showLoading();
		final String smbUrl = Uri.decode(jcifsFile.path);
		String newPath = Uri.decode(currentPage.me.path + newName + "/");
		if (newPath.endsWith("/")) newPath = newPath.substring(0, newPath.length() - 1);
		final String targetPath = newPath;
		new Thread() { public void run() {
			try {
				SmbFile sourcePath = new SmbFile(smbUrl);
				if (!sourcePath.canWrite()) {
					error();
					return;
				}
				final SmbFile targetFile = new SmbFile(targetPath);
				sourcePath.renameTo(targetFile);
				cache.remove(currentPage.me.path);
				readFiles();
			} catch (Exception e) {
				error();
				return;
			}
		}}.start();
	}
	
	/**
	 * The write check is made on the entry itself before deleting it.
	 */
	private void delete(final JcifsFile jcifsFile) {
		if (jcifsFile == null || jcifsFile.path == null) return;
		final String smbUrl = Uri.decode(jcifsFile.path);
		showLoading();
		new Thread() { public void run() {
			try {
				final SmbFile targetFolder = new SmbFile(smbUrl);
				if (!targetFolder.canWrite()) {
					error();
					return;
				}
				targetFolder.delete();
				cache.remove(currentPage.me.path);
				readFiles();
			} catch (Exception e) {
				error();
				return;
			}
		}}.start();
	}
	
	/**
	 * Each entry is tried in turn; a read-only or failing entry only gets a toast, and the folder
	 * is reloaded once after all of them.
	 */
	private void deleteBatch(final ArrayList<JcifsFile> jcifsFiles) {
		if (jcifsFiles == null || jcifsFiles.size() == 0) return;
		showLoading();
		new Thread() { public void run() {
			for (int i = 0; i < jcifsFiles.size(); i++) {
				final JcifsFile file = jcifsFiles.get(i);
				try {
					SmbFile targetFolder = new SmbFile(file.path);
					if (!targetFolder.canWrite()) {
						toast(context.getString(R.string.jcifs_permission));
					} else {
						targetFolder.delete();
					}
				} catch (Exception e) {
					toast(context.getString(R.string.msg_deletefile_failed) + "[" + file.path + "]");
				}
			}
			cache.remove(currentPage.me.path);
			readFiles();
		}}.start();
	}
	
	/**
	 * Orders the ".." entry first, then folders before files, then by the chosen mode within each
	 * group.
	 */
	public static class ComparatorForJcifsFile implements Comparator<JcifsFile> {
		
		/**
		 * Names are compared with a Collator for the China locale.
		 */
		private final Collator mCollator = Collator.getInstance(Locale.CHINA);
		private static final int ORDER_NAME = 0;
		private static final int ORDER_TYPE = 1;
		private static final int ORDER_TIME = 2;
		private static final int ORDER_SIZE = 3;
		private final int mMode;
		
		public ComparatorForJcifsFile(int mode){
			mMode=mode;
		}
		
		@Override public boolean equals(Object o) { return true; }
		
		@Override public int compare(JcifsFile f1, JcifsFile f2) {
			long diff = 0;
			try {
				if (f1.isParent) {
					diff = -1;
				} else if (f2.isParent) {
					diff = 1;
				} else if (f1.isFile && !f2.isFile) {
					diff = 1;
				} else if (!f1.isFile && f2.isFile) {
					diff = -1;
				} else {
					// Any unknown mode falls back to ordering by name
					switch (mMode) {
						case ORDER_TYPE: diff = getDiff(f1.name, f2.name); break;
						// Time and size differences are kept as long and reduced to their sign at
						// the end, so a 5 GB file against a 1 byte file still gives 1 without int
						// overflow.
						case ORDER_TIME: diff = f1.lastModified - f2.lastModified; break;
						case ORDER_SIZE: diff = f1.length - f2.length; break;
						default: diff = mCollator.compare(f1.name, f2.name); break;
					}
				}
			} catch (Exception e) {}
			if (diff > 0) {
				return 1;
			} else if (diff == 0) {
				return 0;
			} else {
				return -1;
			}
		}
		
		/**
		 * Splits at the last dot and compares extensions before base names: "a.txt" against
		 * "b.pdf" compares "txt" with "pdf", so the PDF comes first; "x.tar.gz" has extension
		 * "gz", and a name with no dot has an empty extension.
		 */
		private int getDiff(final String name1, final String name2) {
			int diff = 0;
			try {
				String n1, e1, n2, e2;
				if (name1.contains(".")) {
					final int lastDot = name1.lastIndexOf(".");
					n1 = name1.substring(0, lastDot);
					e1 = name1.substring(lastDot + 1);
				} else {
					n1 = name1;
					e1 = "";
				}
				if (name2.contains(".")) {
					final int lastDot = name2.lastIndexOf(".");
					n2 = name2.substring(0, lastDot);
					e2 = name2.substring(lastDot + 1);
				} else {
					n2 = name2;
					e2 = "";
				}
				diff = mCollator.compare(e1, e2);
				if (diff == 0) diff = mCollator.compare(n1, n2);
			} catch (Exception e) {
				diff = 0;
			}
			return diff;
		}
		
	}
	
	/**
	 * Snapshot of an SmbFile's attributes taken once at construction; server changes show only
	 * after the page is rebuilt.
	 */
	public static class JcifsFile {
		
		public String path = "";
		public String name = "";
		public int icon = 0;
		public long lastModified = 0;
		public long length = 0;
		public boolean exists = false;
		public boolean isDirectory = false;
		public boolean isFile = false;
		public boolean isHidden = false;
		public boolean canRead = false;
		public boolean canWrite = false;
		public String parentPath = null;
		public boolean isParent = false;
		
		public JcifsFile(SmbFile file) {
			// A null file keeps the defaults: empty path and name, every flag false.
			if (file == null) return;
			// Fields are filled in order, so an exception partway through leaves the remaining
			// ones at their false or zero defaults.
			try {
				path = file.getPath();
				name = file.getName();
				if (name == null) name = "";
				// A folder name that ends with a slash loses it, for display and icon lookup.
				if (name.endsWith("/")) name = name.substring(0, name.length() - 1);
				icon = file.isDirectory() ? R.drawable.file_folder : FileListeners.getFileIconRes(name);
				lastModified = file.lastModified();
				length = file.length();
				isHidden = file.isHidden();
				isDirectory = file.isDirectory();
				isFile = file.isFile();
				canRead = file.canRead();
				canWrite = file.canWrite();
				exists = file.exists();
				String p = (file.getParent() == null || file.getParent().trim().equals("")) ? null : file.getParent().trim();
				if (p != null) {
					while (p.endsWith("/")) {
						p = p.substring(0, p.length() - 1);
					}
					if (p.equalsIgnoreCase("smb:")) p = null;
				}
				parentPath = p;
			} catch (Exception e) {}
		}
		
		@Override
		public boolean equals(Object file) {
			// Two entries are equal when their paths match exactly.
			return (file != null && file instanceof JcifsFile && ((JcifsFile) file).path.equals(path));
		}
		
		/**
		 * Builds a fresh entry from parentPath, which queries the server again, and marks it as
		 * "..". It returns null when there is no parent or the URL is malformed.
		 */
		public JcifsFile getParent() {
			JcifsFile file = null;
			if (parentPath == null || parentPath.trim().equals("")) {
				file = null;
			} else {
				try {
					file = new JcifsFile(new SmbFile(parentPath));
					file.name = "..";
					file.isParent = true;
				} catch (MalformedURLException e) {
					file = null;
				}
			}
			return file;
		}
	}
	
	/**
	 * Built on a worker thread by readFiles; its me, parent and childs are the state the list and
	 * batch actions read.
	 */
	public static class JcifsPage {
		
		public JcifsFile me = null;
		public JcifsFile parent = null;
		public ArrayList<JcifsFile> childs = new ArrayList<JcifsFile>();
		
		public JcifsPage(String path) {
			try {
				final SmbFile smbFile = new SmbFile(path);
				final JcifsFile jcifsFile = new JcifsFile(smbFile);
				// A missing or unreadable path leaves me null and childs empty, which readFiles
				// reports as a permission error.
				if (!jcifsFile.exists || !jcifsFile.canRead) return;
				if (jcifsFile.isDirectory) {
					me = jcifsFile;
					ArrayList<JcifsFile> c = new ArrayList<JcifsFile>();
					parent = jcifsFile.getParent();
					// The ".." entry is added first, and the comparator keeps it there whatever
					// the mode.
					if (parent != null) c.add(parent);
					SmbFile[] list = smbFile.listFiles();
					for (int i = 0; i < list.length; i++) {
						// Skip unreadable entries and hidden administrative shares
						if (!list[i].canRead() || list[i].getPath().endsWith("$/")) continue;
						c.add(new JcifsFile(list[i]));
					}
					// childs is replaced only after the whole listing succeeds; if listing throws,
					// me is already set, so the page is a folder with no entries.
					childs = c;
				} else if (jcifsFile.isFile) {
					// A file path sets me but lists nothing; readFiles shows its error for such a
					// page.
					me = jcifsFile;
				}
			} catch (Exception e) {}
		}
		
		/**
		 * Sorts childs in place; an unknown mode sorts by name.
		 */
		public void sort(int mode) {
			Collections.sort(childs, new ComparatorForJcifsFile(mode));
		}
		
		/**
		 * Filters by action code; any other code gives an empty list, and ".." never qualifies for
		 * download because it is a folder.
		 */
		public ArrayList<JcifsFile> getFiles(int action) {
			ArrayList<JcifsFile> rtn = new ArrayList<JcifsFile>();
			for (int i = 0; i < childs.size(); i++) {
				JcifsFile child = childs.get(i);
				if (action == ACTION_DOWNLOAD_BATCH) {
					if (child.isFile && child.canRead) rtn.add(child);
				} else if (action == ACTION_DELETE_BATCH) {
					if (!child.isParent && child.canWrite) rtn.add(child);
				}
			}
			return rtn;
		}
		
	}
	
}
