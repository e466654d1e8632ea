/*
 * Shows the download history in a dialog whose list adapter reads DownloadHistory.items directly.
 * A Handler refreshes the history and redraws the list every five seconds until the dialog is
 * dismissed. A tap opens an item. A long press opens a menu that depends on the item's status:
 * save as, download again, delete or stop, plus batch copy, batch delete and clear all. Copying
 * and clearing run on worker threads, and the list is redrawn after each change to the history.
 */
package torsalor.smb;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

import torsalor.file.FileManager;
import torsalor.file.FileManagerItemView;
import torsalor.smb.service.DownloadService;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.UpListLayout;
import torsalor.up.standard.widget.MultiItemSelector;

public class DownloadManager extends UpDialog {
	public static final String SHORTCUT = "torsalor:downloadmanager";
	/**
	 * Static, so it is shared by all instances: set when a dialog is built and cleared when it is
	 * dismissed.
	 */
	public static boolean isOpen = false;
	/**
	 * Delay between refreshes, in milliseconds.
	 */
	private final int downloadHandlerInterval = 5000;
	private final Handler downloadHandler = new Handler();
	
	private final User user;
	private final DownloadHistory downloadHistory;
	
	private ListView listView;
	private BaseAdapter historyAdapter;
	
	public DownloadManager(final SmbLayout layout) {
		super(layout, false);
		user = new User(context);
		// Reads the records from disk at once, so the list is filled before it is first shown.
		downloadHistory = new DownloadHistory(user);
		frame.title.setText(R.string.download);
		
		listView = new ListView(context);
		listView.setCacheColorHint(Color.WHITE);
		listView.setBackgroundColor(Color.WHITE);
		historyAdapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled row views are reused, so every call sets the text and both callbacks
				// again. Without that, a row would keep the handlers of its earlier item.
				if (convertView == null) convertView = new SmbItemView(context);
				final SmbItemView view = (SmbItemView) convertView;
				final DownloadHistory.DownloadItem item = downloadHistory.items.get(position);
				String url = item.url;
				String title = item.title;
				if (url != null && url.contains("@") && url.toLowerCase().trim().startsWith("smb://")) {
					url = "smb://" + url.substring(url.indexOf("@") + 1);
					// Display text is re-decoded with the stored charset only for these smb urls,
					// and only when a charset was saved.
					if (item.urlEncoding != null && !item.urlEncoding.trim().equals("")) {
						url = DownloadHistory.encode(url, item.urlEncoding);
						title = DownloadHistory.encode(title, item.urlEncoding);
					}
				}
				// The local file's size follows the date after two spaces, and it shows 0 while no
				// file exists.
				final String date = item.date + "  " + FileManagerItemView.size2str(item.getFileSize(user));
				view.set(item.getStatus(context), item.getStatusColor(), title, url, date);
				view.setRunnable(new Runnable() {
					@Override
					public void run() {
						item.load(layout);
					}
				});
				view.setLongPress(new UpDialog.OnMotionEvent() {
					@Override
					public void run(MotionEvent event) {
						UpListLayout listLayout = new UpListLayout(context);
						// A finished item gets save as, download again and delete, a failed item
						// gets download again and delete, and an ongoing item gets only stop. Any
						// other status gets just the three list-wide entries added below.
						if ("succeed".equals(item.status)) {
							listLayout.addLine(R.string.saveas, new Runnable() {
								public void run() {
									hideCustom();
									item.saveAs(layout);
								}
							});
							listLayout.addLine(R.string.recoverdowload, new Runnable() {
								public void run() {
									hideCustom();
									// Starts the download again from the stored url and
									// urlEncoding with the MIME type derived from the url. A
									// record without a url shows an error message instead.
									if (item.url != null) DownloadService.download(
											context, 
											item.url, 
											"", 
											null, 
											Utilities.getMime(item.url), 
											1024 * 1024, 
											item.urlEncoding, 
											null, 
											false,
											null);
									else showMessage("Format error!");
								}
							});
							listLayout.addLine(R.string.delete, new Runnable() {
								public void run() {
									hideCustom();
									// Delete first, then refresh, then notify, so the adapter
									// counts the new list.
									DownloadHistory.removeDownload(context, item.url, item.filename);
									downloadHistory.refresh();
									historyAdapter.notifyDataSetChanged();
								}
							});
						} else if ("failed".equals(item.status)) {
							listLayout.addLine(R.string.recoverdowload, new Runnable() {
								public void run() {
									hideCustom();
									if (item.url != null) DownloadService.download(
											context, 
											item.url, 
											"", 
											null, 
											Utilities.getMime(item.url), 
											1024 * 1024, 
											item.urlEncoding, 
											null, 
											false,
											null);
									else showMessage("Format error!");
								}
							});
							listLayout.addLine(R.string.delete, new Runnable() {
								public void run() {
									hideCustom();
									DownloadHistory.removeDownload(context, item.url, item.filename);
									downloadHistory.refresh();
									historyAdapter.notifyDataSetChanged();
								}
							});
						} else if ("ongoing".equals(item.status)) {
							listLayout.addLine(R.string.stopdowload, new Runnable() {
								public void run() {
									hideCustom();
									// Stopping goes through removeDownload, so the partial file
									// and its record are deleted as well.
									DownloadHistory.removeDownload(context, item.url, item.filename);
									downloadHistory.refresh();
									historyAdapter.notifyDataSetChanged();
								}
							});
						}
						listLayout.addLine(R.string.batchcopy, new Runnable() {
		            		public void run() {
		            			hideCustom();
		            			MultiItemSelector.SelectedRunnable runnable = new MultiItemSelector.SelectedRunnable() {
			            			public void run(final ArrayList<Integer> selectedItem) {
			            				// Also returns when the download directory is unknown.
			            				if (selectedItem.size() == 0) return;
			            				final String dir = Storage.getDownloadDir();
			            				if (dir == null) return;
			            				// The picked items are taken now, while the indices still
			            				// match the list that the 5-second timer refreshes.
			            				final ArrayList<DownloadHistory.DownloadItem> items = new ArrayList<DownloadHistory.DownloadItem>();
			            				for (int i = 0; i < selectedItem.size(); i++) items.add(downloadHistory.items.get(selectedItem.get(i)));
			            				
			            				final String currentPath = Storage.getSdCardRoot();
			            				// Folder-picking mode, and the first selected path is the
			            				// copy target.
			            				new FileManager(layout, currentPath, FileManager.MODE_SELECTOR_FOLDER, null, null, new FileManager.OnFilesSelected() {
			            					public void run(final ArrayList<String> selectedPaths) {
			            						final String targetPath = selectedPaths.get(0);
												showProgress(context.getString(R.string.msg_save_ongoing));
												new Thread() {
													@Override
													public void run() {
														boolean succeed = true;
														for (int i = 0; i < items.size(); i++) {
															DownloadHistory.DownloadItem item = items.get(i);
															showProgress(context.getString(R.string.msg_copyfile_progress) + item.title);
															
															// Splits the title at its last dot, so "a.b.mp3"
															// gives name "a.b" and ext ".mp3", and a title
															// without a dot gives ext "".
															String name;
															if (item.title.contains(".")) name = item.title.substring(0, item.title.lastIndexOf("."));
															else name = item.title;
															String ext;
															if (item.title.contains(".")) ext = item.title.substring(item.title.lastIndexOf("."));
															else ext = "";
															
															// Append _1, _2, ... to the name until it no longer collides with an existing file
															File file;
															int num = 0;
													    	// The first candidate is the title itself, and num
													    	// rises before each new candidate is built. Target
													    	// names come from the title, while the copy reads
													    	// the source at dir/filename.
													    	for (
													    			file = new File(Uri.parse(targetPath + "/" + item.title).getPath()); 
													    			file.exists(); 
													    			file = new File(Uri.parse(targetPath + "/" + name + "_" + num + ext).getPath())
													    			) {
													    		num += 1;
													    	}
													    	// A failed copy toasts, and the loop goes on to the
													    	// next item; the message at the end tells of it.
													    	if (!Storage.copyFiles(dir + "/" + item.filename, "file://" + file.getAbsolutePath())) {
													    		UpDialog.toast(context, context.getString(R.string.msg_save_failed));
													    		succeed = false;
													    	}
														}
														// One final message reports failure if even one copy
														// failed.
														hideProgress();
														showMessage(context.getString(succeed ? R.string.msg_save_succeed : R.string.msg_save_failed));
													}
												}.start();
			            					}
			            				});
			            			}
		            			};
		            			downloadHistory.multiSelection(runnable);
		            		}
		            	});
						listLayout.addLine(R.string.batchdelete, new Runnable() {
		            		public void run() {
		            			hideCustom();
		            			MultiItemSelector.SelectedRunnable runnable = new MultiItemSelector.SelectedRunnable() {
			            			public void run(final ArrayList<Integer> selectedItem) {
			            				if (selectedItem.size() == 0) return;
			            				for (int i = 0; i < selectedItem.size(); i++) {
			            					// removeDownload does not change items, so the indices
			            					// stay valid through this loop, and the list is
			            					// refreshed once after it.
			            					DownloadHistory.DownloadItem item = downloadHistory.items.get(selectedItem.get(i));
			            					// The url stops a running transfer of the item, as the
			            					// single delete does.
			            					DownloadHistory.removeDownload(context, item.url, item.filename);
			            				}
			            				downloadHistory.refresh();
										hideProgress();
										((Activity) context).runOnUiThread(new Runnable() {
											public void run() {
												// The adapter is notified on the UI thread.
												historyAdapter.notifyDataSetChanged();
											}
										});
			            			}
		            			};
		            			downloadHistory.multiSelection(runnable);
		            		}
		            	});
						// Stops every transfer and deletes the whole download directory on a
						// worker thread. The refresh and the notify are posted to the UI thread
						// afterwards, so the list changes there.
						listLayout.addLine(R.string.clear, new Runnable() {
		            		public void run() {
		            			hideCustom();
		            			showProgress(context.getString(R.string.msg_deletefile_progress));
								new Thread() {
									@Override
									public void run() {
				            			DownloadHistory.removeAllDownloads(context);
										hideProgress();
										((Activity) context).runOnUiThread(new Runnable() {
											public void run() {
												downloadHistory.refresh();
												historyAdapter.notifyDataSetChanged();
											}
										});
									}
								}.start();
		            		}
		            	});
						// Shows the menu.
						showCustom(listLayout, null, false);
					}
				});
				return convertView;
			}
			@Override
			public int getCount() {
				// Reads the live list size, which is why each refresh in this class is followed by
				// notifyDataSetChanged.
				return downloadHistory.items.size();
			}
			@Override
			public Object getItem(int position) {
				// Returns the position, not the item.
				return position;
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
		};
		listView.setAdapter(historyAdapter);
		frame.content.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		isOpen = true;
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				isOpen = false;
				// Removing the callback stops any refresh that is still pending after the dialog
				// closes.
				downloadHandler.removeCallbacks(downloadHandlerRunnable);
			}
		});
		// Field initializers run before the constructor body, so downloadHandlerRunnable is
		// already set here even though it is declared below. The first refresh comes after one
		// interval.
		downloadHandler.postDelayed(downloadHandlerRunnable, downloadHandlerInterval);
	}
	/**
	 * Reposts itself only after a successful refresh, so one exception ends the periodic updates
	 * for good. The timer is removed on dismiss.
	 */
	private final Runnable downloadHandlerRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// Refresh before notify, so the adapter sees the new list.
				downloadHistory.refresh();
				historyAdapter.notifyDataSetChanged();
				downloadHandler.postDelayed(downloadHandlerRunnable, downloadHandlerInterval);
			} catch (Exception e) {}
		}
	};
}
