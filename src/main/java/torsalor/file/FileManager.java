package torsalor.file;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import torsalor.smb.R;
import torsalor.smb.SmbActivity;
import torsalor.smb.SmbLayout;
import torsalor.smb.Storage;
import torsalor.smb.Utilities;
import torsalor.up.standard.UpBlank;
import torsalor.up.standard.UpButtonBar;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.UpLine;
import torsalor.up.standard.UpListLayout;
import torsalor.up.standard.widget.FrameButton;

public class FileManager extends UpDialog {
	
	/**
	 * The mode picks the dialog title, what the bottom bar holds and what a tap on a row does.
	 */
	public final static int MODE_NORMAL = 0;
	public final static int MODE_SELECTOR_FILE_SINGLE = 1;
	public final static int MODE_SELECTOR_FILE_MULTIPLE = 2;
	public final static int MODE_SELECTOR_FOLDER = 3;
	public final static int MODE_SELECTOR_FILEANDFOLDER = 4;
	public final static int MODE_SAVE_AS = 5;
	
	
	
	private final int mMode;
	/**
	 * When non-null, files whose extension is not in this array are hidden from the listing, while
	 * folders are always kept.
	 */
	private final String[] mExtensions;
	private final OnFilesSelected mOnFilesSelected;
	private final ArrayList<String> mSelection = new ArrayList<String>();
	
	private BaseAdapter adapter;
	private ListView listView;
	/**
	 * Created in setContent, so setContent must have run before readFiles fills it.
	 */
	private ArrayList<FileManagerItemView.FileItem> mFiles;
	
	private TextView currentPathView;
	/**
	 * Non-null only in save-as mode, where tapping an existing file copies its name here.
	 */
	private EditText input = null;
	
	private String currentPath = Storage.getSdCardRoot();
	/**
	 * Remembered so each refresh of the listing keeps the order the user last picked.
	 */
	private int currentMode = FileManagerItemView.ORDER_NAME; 

		
	/**
	 * Normal mode; the null path makes readFiles fall back to Storage.getSdCardRoot().
	 */
	public FileManager(SmbLayout upLayout) {
		this(upLayout, null, MODE_NORMAL, null, null, null);
	}
	
	public FileManager(SmbLayout upLayout, String path) {
		this(upLayout, path, MODE_NORMAL, null, null, null);
	}
	
	/**
	 * Builds the title and the bottom controls for the mode, then lists path. A null path means
	 * the storage root, null extensions means no filtering, initFileName pre-fills the save-as
	 * name and the callback may be null.
	 */
	public FileManager(SmbLayout upLayout, String path, int mode, String[] extensions, String initFileName, OnFilesSelected onFilesSelected) {
		super(upLayout, false);
		
		mMode = mode;
		mExtensions = extensions;
		mOnFilesSelected = onFilesSelected;
		
		if (mode == MODE_NORMAL) {
			frame.title.setText(R.string.filemanager);
		} else if (mode == MODE_SELECTOR_FILE_SINGLE) {
			frame.title.setText(R.string.file_selector);
		} else if (mode == MODE_SELECTOR_FILE_MULTIPLE) {
			frame.title.setText(R.string.file_selector);
		} else if (mode == MODE_SELECTOR_FOLDER) {
			frame.title.setText(R.string.folder_selector);
		} else if (mode == MODE_SELECTOR_FILEANDFOLDER) {
			frame.title.setText(R.string.file_selector);
		} else if (mode == MODE_SAVE_AS) {
			frame.title.setText(R.string.file_saveas);
		}
		
		// Save-as mode gets a name field and an OK button under the list instead of a button bar.
		if (mode == MODE_SAVE_AS) {
			final int normalPadding = (int) SmbActivity.scale(10);
			final int smallPadding = (int) SmbActivity.scale(5);
			final int inputPadding = (int) SmbActivity.scale(2);
			input = new EditText(context);
			input.setBackgroundResource(R.drawable.input_bg);
			input.setPadding(normalPadding, inputPadding, normalPadding, inputPadding);
			input.setTextSize(16);
			input.setTextColor(Color.BLACK);
			input.setSingleLine(true);
			input.setSelectAllOnFocus(true);
			input.setGravity(Gravity.CENTER_VERTICAL);
			if (initFileName != null) input.setText(initFileName);
			
			final FrameButton confirm = new FrameButton(context, R.drawable.button, android.R.string.ok, new Runnable() {
				@Override
				public void run() {
					final String str = input.getText().toString().trim();
					if (str.length() == 0) {
						toast(context, R.string.help_savefile_blank);
					} else if (!isValidFileName(str)) {
						toast(context, R.string.error_filename);
					} else if (mOnFilesSelected != null) {
						dismiss();
						mSelection.clear();
						mSelection.add(currentPath + "/" + str);
						mOnFilesSelected.run(mSelection);
					}
				}
			});
			confirm.setPadding(normalPadding, 0, smallPadding, 0);
			
			LinearLayout textInputLayout = new LinearLayout(context);
			textInputLayout.setBackgroundColor(Color.WHITE);
			textInputLayout.setOrientation(LinearLayout.HORIZONTAL);
			textInputLayout.setGravity(Gravity.CENTER_VERTICAL);
			textInputLayout.setPadding(normalPadding, smallPadding, smallPadding, smallPadding);
			
			// Weight 1 lets the field take whatever width the fixed 120-scaled OK button leaves.
			textInputLayout.addView(input, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, (int)SmbActivity.scale(55), 1));		
			textInputLayout.addView(confirm, new LinearLayout.LayoutParams((int)SmbActivity.scale(120), (int)SmbActivity.scale(55)));
			 
			frame.buttons.setOrientation(LinearLayout.VERTICAL);
			frame.buttons.addView(new UpLine(context));
			frame.buttons.addView(new UpBlank(context, smallPadding));
			frame.buttons.addView(textInputLayout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		} else if (mode == MODE_SELECTOR_FOLDER) {
			final UpButtonBar buttonsLayout = new UpButtonBar(context);
			buttonsLayout.addFixButton(android.R.string.ok, new Runnable() {
				@Override
				public void run() {
					dismiss();
					mSelection.clear();
					mSelection.add(currentPath);
					if (mOnFilesSelected != null) mOnFilesSelected.run(mSelection);
				}
			});
			frame.buttons.setOrientation(LinearLayout.VERTICAL);
			frame.buttons.addView(new UpLine(context));
			frame.buttons.addView(buttonsLayout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		} else if ((mode == MODE_SELECTOR_FILE_MULTIPLE) || (mMode == MODE_SELECTOR_FILEANDFOLDER)) {
			final UpButtonBar buttonsLayout = new UpButtonBar(context);
			buttonsLayout.addFixButton(android.R.string.ok, new Runnable() {
				@Override
				public void run() {
					if ((mSelection == null) || (mSelection.size() <= 0)) {
						showMessage(context.getString(R.string.help_file_selector));
					} else {
						dismiss();
						if (mOnFilesSelected != null) mOnFilesSelected.run(mSelection);
					}
				}
			});
			frame.buttons.setOrientation(LinearLayout.VERTICAL);
			frame.buttons.addView(new UpLine(context));
			frame.buttons.addView(buttonsLayout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}

		// gotoFirst is false for the first listing.
		readFiles(path, false);
	}
	
	@Override
	protected UpListLayout getDropDownView() {
		final UpListLayout listLayout = new UpListLayout(context);
		listLayout.addLine(R.string.order, new Runnable() {
			@Override
			public void run() {
				hideCustom();
				final UpListLayout orderList = new UpListLayout(context);
				orderList.addLine(R.string.order_name, new Runnable() {
					@Override
					public void run() {
						hideCustom();
						// Passing true scrolls back to the top after reordering.
						sort(FileManagerItemView.ORDER_NAME, true);
					}
				});
				orderList.addLine(R.string.order_type, new Runnable() {
					@Override
					public void run() {
						hideCustom();
						sort(FileManagerItemView.ORDER_TYPE, true);
					}
				});
				orderList.addLine(R.string.order_time, new Runnable() {
					@Override
					public void run() {
						hideCustom();
						sort(FileManagerItemView.ORDER_TIME, true);
					}
				});
				orderList.addLine(R.string.order_size, new Runnable() {
					@Override
					public void run() {
						hideCustom();
						sort(FileManagerItemView.ORDER_SIZE, true);
					}
				});
				showCustom(orderList, null, false);
			}	
		});
		listLayout.addLine(R.string.newfolder, new Runnable() {
			@Override
			public void run() {
				hideCustom();
				showPrompt(context.getString(R.string.newfolder_name), "", true, new OnPromptReturn() {
					@Override
					public void run(String input) {
						// Blank names are ignored without a message. Because mkdirs also makes
						// missing parents, a name such as "a/b" yields nested folders.
						if ((input == null) || (input.trim().equals(""))) return;
						File file = new File(new File(Uri.parse(currentPath).getPath()), input);
						if (file.exists()) {
							showMessage(context.getString(R.string.msg_createfolder_exists));
						} else {
							if (file.mkdirs()) readFiles(currentPath, false);
							else showMessage(context.getString(R.string.msg_createfolder_failed));
						}
					}
				});
			}
		});
		
		if (mMode == MODE_NORMAL) {
			listLayout.addLine(R.string.copyto, new Runnable() {
				@Override
				public void run() {
					hideCustom();
					// Two steps: sources are toggled in the current folder, then a folder selector
					// opened at the storage root picks the destination, which is the single entry
					// of its result.
					new FileManager(upLayout, currentPath, MODE_SELECTOR_FILEANDFOLDER, null, null, new OnFilesSelected(){
						@Override
						public void run(final ArrayList<String> sources) {
							new FileManager(upLayout, Storage.getSdCardRoot(), MODE_SELECTOR_FOLDER, null, null, new OnFilesSelected(){
								@Override
								public void run(final ArrayList<String> files) {
									String copyToPath = files.get(0);
									copyFiles(sources, copyToPath);
								}
							});
						}
					});
				}
			});
			listLayout.addLine(R.string.copyfrom, new Runnable() {
				@Override
				public void run() {
					hideCustom();
					// Sources are picked starting at the storage root and copied into the folder
					// shown here.
					new FileManager(upLayout, Storage.getSdCardRoot(), MODE_SELECTOR_FILEANDFOLDER, null, null, new OnFilesSelected(){
						@Override
						public void run(final ArrayList<String> sources) {
							copyFiles(sources, currentPath);
						}
					});
				}
			});
			listLayout.addLine(R.string.delete, new Runnable() {
				@Override
				public void run() {
					hideCustom();
					// Deletion runs on the thread that delivers the callback. An unwritable item
					// is reported and skipped, an exception on one item toasts and the loop goes
					// on, and the listing and media are refreshed once at the end.
					new FileManager(upLayout, currentPath, MODE_SELECTOR_FILEANDFOLDER, null, null, new OnFilesSelected(){
						@Override
						public void run(final ArrayList<String> sources) {
							final String progress = context.getString(R.string.msg_deletefile_progress);
							showProgress(progress);
							for (int i = 0; i < sources.size(); i++) {
								try {
									final String filepath = sources.get(i);
									final File file = new File(Uri.parse(filepath).getPath());
									if (!file.canWrite()) {
										showMessage(context.getString(R.string.msg_deletefile_denied) + file.getName());
									} else {
										showProgress(progress + file.getName());
										if (!Storage.removeFiles(sources.get(i))) {
											showMessage(context.getString(R.string.msg_deletefile_failed) + file.getName());
										}
									}
								} catch (final Exception e) {
									toast(context, context.getString(R.string.msg_deletefile_failed) + e.getLocalizedMessage());
								}
							}
							hideProgress();
							readFiles(currentPath, false);
							scanMedia(context);
						}
					});
				}
			});
			listLayout.addLine(R.string.zip, new Runnable() {
				@Override
				public void run() {
					hideCustom();
					// The runnable passed in relists currentPath.
					ZipViewer.zip(upLayout, currentPath, new Runnable(){
						@Override
						public void run() {
							readFiles(currentPath, false);
						}
					});
				}
			});
		}
		
		return listLayout;
	}
	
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
		header.addView(currentPathView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		header.addView(new UpLine(context));
	}

	@Override
	protected void setContent(LinearLayout content) { 
		mFiles = new ArrayList<FileManagerItemView.FileItem>();
		listView = new ListView(context);
		listView.setCacheColorHint(Color.WHITE);
		listView.setBackgroundColor(Color.WHITE);
		
		adapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row is rebound in full, including its tap handlers, so it never keeps
				// the previous item's actions.
				if (convertView == null) convertView = new FileManagerItemView(context);
		    	final FileManagerItemView.FileItem fileItem = mFiles.get(position);
		    	final FileManagerItemView itemView = (FileManagerItemView)convertView;
		    	itemView.set(
		    		fileItem, 
		    		mMode,
		    		mSelection.contains("file://" + fileItem.file.getAbsolutePath())
		    	);
		    	
		    	// In normal mode a tap opens a file or enters a folder, and the second handler,
		    	// fired with a MotionEvent, builds a context menu for the row.
		    	if (mMode == MODE_NORMAL) {
			    	itemView.setRunnable(new Runnable(){
						@Override
						public void run() {
							final File file = fileItem.file;
							if (file != null && file.exists()) {
								if (!file.canRead()) {
									showMessage(context.getString(R.string.error_filenotfound));
									return;
								}
								if (file.isFile()) open(file);
								// Entering a folder passes true so the new listing starts at its
								// top.
								if (file.isDirectory()) readFiles("file://" + file.getAbsolutePath(), true);
							}
						}
			    	}, new OnMotionEvent(){
						@Override
						public void run(MotionEvent event) {
							final File file = fileItem.file;
							// The ".." row gets no context menu.
							if (fileItem.isParent) return;
							if (file == null || !file.exists() || !file.canRead()) return;
							final UpListLayout listLayout = new UpListLayout(context);
							if (file.isFile()) {
								final String ext = Utilities.getExtension(file.getAbsolutePath());
								// Unzip is offered only for "zip" and "apk" extensions.
								if (ext.equals("zip") || ext.equals("apk")) listLayout.addLine(R.string.unzip, new Runnable() {
									@Override
									public void run() {
										hideCustom();
										ZipViewer.unZip(upLayout, "file://" + file.getAbsolutePath(), null);
									}
								});
							}
							listLayout.addLine(R.string.saveas, new Runnable() {
								@Override
								public void run() {
									hideCustom();
									saveAs(file);
								}
							});
							// Rename and delete are offered only when the file is writable.
							if (file.canWrite()) {
								listLayout.addLine(R.string.rename, new Runnable() {
									@Override
									public void run() {
										hideCustom();
										showPrompt(context.getString(R.string.help_rename), file.getName(), true, new OnPromptReturn() {
											@Override
											public void run(String input) {
												if ((input == null) || (input.trim().equals(""))) return;
												// The new name is resolved in currentPath, the
												// folder being shown, which is where the file itself
												// lies.
												File target = new File(new File(Uri.parse(currentPath).getPath()), input);
												if (target.exists()) {
													showMessage(context.getString(R.string.msg_renamefile_exists));
												} else {
													if (file.renameTo(target)) {
														readFiles(currentPath, false);
														scanMedia(context);
													} else {
														showMessage(context.getString(R.string.msg_renamefile_failed));
													}
												}
											}
							            });
									}
								});
								listLayout.addLine(R.string.delete, new Runnable() {
									@Override
									public void run() {
										hideCustom();
										// The listing is rebuilt whatever removeFiles returns.
										Storage.removeFiles("file://" + file.getAbsolutePath());
										readFiles(currentPath, false);
										scanMedia(context);
									}
								});
							}
							listLayout.addLine(R.string.info, new Runnable() {
								@Override
								public void run() {
									hideCustom();
									showInfo(FileManager.this, file);
								}
							});
							showCustom(listLayout, null, false);
						}
			    	});
		    	} else if (mMode == MODE_SELECTOR_FILE_SINGLE) {
		    		itemView.setRunnable(new Runnable(){
						@Override
						public void run() {
							final File file = fileItem.file;
							if (file != null && file.exists()) {
								if (file.isDirectory()) readFiles("file://" + file.getAbsolutePath(), true);
								else {
									dismiss();
									mSelection.clear();
									mSelection.add("file://" + file.getAbsolutePath());
									if (mOnFilesSelected != null) mOnFilesSelected.run(mSelection);
								}
							}
						}
		    		}, null);
		    	} else if (mMode == MODE_SELECTOR_FILE_MULTIPLE) {
		    		itemView.setRunnable(new Runnable(){
						@Override
						public void run() {
							final File file = fileItem.file;
							if (file != null && file.exists()) {
								if (file.isDirectory()) {
									// Entering a folder clears the selection, so all files chosen
									// come from one folder.
									mSelection.clear();
									readFiles("file://" + file.getAbsolutePath(), true);
								} else {
									final String path = "file://" + file.getAbsolutePath();
									if (mSelection.contains(path)) {
										mSelection.remove(path);
										itemView.setSelected(false);
									} else {
										mSelection.add(path);
										itemView.setSelected(true);
									}
								}
							}
						}
		    		}, null);
		    	} else if (mMode == MODE_SELECTOR_FOLDER) {
		    		itemView.setRunnable(new Runnable() {
						@Override
						public void run() {
							final File file = fileItem.file;
							if (file != null && file.exists() && file.isDirectory()) {
								readFiles("file://" + file.getAbsolutePath(), true);
							}
						}
		    		}, null);
		    	} else if (mMode == MODE_SELECTOR_FILEANDFOLDER) {
		    		// Taps toggle files and folders alike and never navigate, so the user stays in
		    		// the starting folder.
		    		itemView.setRunnable(new Runnable() {
						@Override
						public void run() {
							final File file = fileItem.file;
							if (file != null && file.exists()) {
								final String path = "file://" + file.getAbsolutePath();
								if (mSelection.contains(path)) {
									mSelection.remove(path);
									itemView.setSelected(false);
								} else {
									mSelection.add(path);
									itemView.setSelected(true);
								}
							}
						}
		    		}, null);
		    	} else if (mMode == MODE_SAVE_AS) {
		    		// Tapping an existing file puts its name in the field, so saving then goes
		    		// through the overwrite confirmation in saveAs.
		    		itemView.setRunnable(new Runnable() {
						@Override
						public void run() {
							final File file = fileItem.file;
							if (file != null && file.exists()) {
								if (file.isDirectory()) {
									readFiles("file://" + file.getAbsolutePath(), true);
								} else {
									input.setText(file.getName());
								}
							}
						}
		    		}, null);
		    	}
				return convertView;
			}

			@Override
			public int getCount() {
				return mFiles.size();
			}

			@Override
			public Object getItem(int position) {
				// Returns the position, not the FileItem; rows read mFiles directly.
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}
		};
		
		listView.setAdapter(adapter);
		content.addView(listView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}
	
	/**
	 * The list passed in is mSelection itself.
	 */
	public abstract static class OnFilesSelected {
		public abstract void run(ArrayList<String> files);
	}
	
	public void readFiles(String path, final boolean gotoFirst) {
		if (path == null) path = Storage.getSdCardRoot();
		final File file = new File(Uri.parse(path).getPath());
		if (file.exists() && file.isDirectory()) {
			final String[] list = file.list();
			if (!file.canRead() || list == null) {
				showMessage(context.getString(R.string.error_filenotfound));
				return;
			}
			
			// The path and list change only once the folder proved readable and listable; on a
			// missing or unreadable path the old listing stays on screen.
			currentPath = path;
			mFiles.clear();
			if (currentPathView != null) {
				((Activity)context).runOnUiThread(new Runnable(){
					@Override
					public void run() {
						currentPathView.setText("file://" + file.getAbsolutePath());
					}
				});
			}
			
			// File-and-folder mode has no ".." row, because a tap there toggles selection and
			// would select the parent folder.
			if (mMode != MODE_SELECTOR_FILEANDFOLDER) {
				final File parent = file.getParentFile();
				// At the file-system root getParentFile is null, so no ".." row is added.
				if (parent != null && parent.isDirectory() && parent.canRead()) {
					final FileManagerItemView.FileItem fileItem = new FileManagerItemView.FileItem();
					fileItem.file = parent;
					fileItem.filename = "..";
					fileItem.isParent = true;
					mFiles.add(fileItem);
				}
			}
			
			File newFile;
			for (int i = 0; i < list.length; i++) {
				final FileManagerItemView.FileItem fileItem = new FileManagerItemView.FileItem();
				newFile = new File(file, list[i]);
				fileItem.file = newFile;
				fileItem.filename = fileItem.file.getName();
				fileItem.isParent = false;
				
				// Example: with mExtensions {"mp3"}, "song.mp3" stays, while "notes.txt" and an
				// extensionless file are skipped; the match uses exact equals.
				if (mExtensions != null && fileItem.file.isFile()) {
					final String ext = Utilities.getExtension(list[i]);
					if (ext == null) continue;
					if (!in(mExtensions, ext)) continue;
				}
				
				mFiles.add(fileItem);
				
			}
			
			// Sorting also posts the adapter refresh, so every listing goes through sort.
			sort(currentMode, gotoFirst);
		}
	}
	
	/**
	 * Linear scan with exact, case-sensitive equals.
	 */
	private boolean in(String[] arr, String str) {
		for (int i = 0; i < arr.length; i++) if (arr[i].equals(str)) return true;
		return false;
	}
	
	/**
	 * The mode is one of FileManagerItemView's ORDER_ values, as the order menu picks it; the value
	 * is kept so later refreshes sort the same way.
	 */
	public void sort(int mode, final boolean gotoFirst) {
		currentMode = mode;
		// Sorting runs on the calling thread, which must be the UI thread where the adapter reads
		// the list; the adapter refresh is posted to it.
		Collections.sort(mFiles, new FileManagerItemView.ComparatorForFileItem(currentMode));
		((Activity)context).runOnUiThread(new Runnable(){
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
				if (gotoFirst) listView.setSelection(0);
			}
		});
	}
	
	/**
	 * Copies each source into copyToPath under its own name, numbering the name when that name is
	 * taken; sources may be whole folders.
	 */
	private void copyFiles(final ArrayList<String> sources, final String copyToPath) {
		final String progress = context.getString(R.string.msg_copyfile_progress);
		showProgress(progress);
		// Copies run on a worker thread, so progress and messages are issued from there and the
		// list is reloaded on the UI thread; the success message shows only when no copy failed.
		new Thread() {
			@Override
			public void run() {
				boolean succeed = true;
				for (int i = 0; i < sources.size(); i++) {
					String filepath = sources.get(i);
					File srcFile = new File(Uri.parse(filepath).getPath());
					if (!srcFile.canRead()) {
						showMessage("Source file error: " + srcFile);
						succeed = false;
					} else {
						String filename = srcFile.getName();
						// targetPath is built by string concatenation in the same form as the
						// source strings, so the containment test below compares like with like.
						String targetPath = copyToPath + "/" + filename;
						// A target under the source path followed by "/" lies inside the source,
						// so copying a folder into itself or its own subfolder is refused; equality
						// is the same path copied onto itself.
						if (targetPath.equals(filepath) || targetPath.startsWith(filepath + "/")) {
							showMessage(context.getString(R.string.msg_copyfile_illegal));
							succeed = false;
						} else {
							String basename, extension;
							// The split is at the last dot: "photo.jpg" gives "photo" and "jpg",
							// "a.tar.gz" gives "a.tar" and "gz", and "README" gives "README" with
							// an empty extension.
							if (filename.contains(".")) {
								basename = filename.substring(0, filename.lastIndexOf("."));
								extension = filename.substring(filename.lastIndexOf(".") + 1);
							} else {
								basename = filename;
								extension = "";
							}
							File targetFile = new File(Uri.parse(targetPath).getPath());
							// Numbering starts at 2: if "photo.jpg" exists, "photo2.jpg" is tried,
							// then "photo3.jpg", with no separator before the number.
							int order = 1;
							// Append an increasing number until the target name is free
							while (targetFile.exists()) {
								order += 1;
								targetFile = new File(targetFile.getParent() + "/" + (extension.trim().equals("") ? (basename + order) : (basename + order + "." + extension)));
							}
							showProgress(progress + filename);
							// A failed copy toasts and the loop moves on to the next source.
							if (!Storage.copyFiles(filepath, "file://" + targetFile.getAbsolutePath())) {
								toast(R.string.msg_copyfile_failed);
								succeed = false;
							}
						}
					}
				}
				// Progress is hidden before the relist is posted, and the media rescan comes after
				// the success message.
				hideProgress();
				((Activity)context).runOnUiThread(new Runnable(){
					@Override
					public void run() {
						readFiles(currentPath, false);
					}
				});
				if (succeed) showMessage(context.getString(R.string.msg_copyfile_succeed));
				scanMedia(context);
			}
		}.start();		
	}
	
	/**
	 * Builds an info layout off the UI thread according to the kind of item: folder info for
	 * folders, audio or video info by MIME prefix, image info by extension, and generic info
	 * otherwise or when no MIME type is known. An item that is neither file nor folder, or any
	 * exception, toasts instead, and progress is hidden on every path.
	 */
	public static void showInfo(final UpDialog upDialog, final File file) {
		upDialog.showProgress(upDialog.getContext().getString(R.string.waiting));
		final String path = "file://" + file.getAbsolutePath();
		new Thread() {
			@Override
			public void run() {
				UpListLayout list;
				try {
					if (file.isDirectory()) {
						list = (new FileInfo.FolderInfo(upDialog.context, path)).getListLayout();
					} else if (file.isFile()) {
						final String ext = Utilities.getExtension(path);
						final String mime = Utilities.getMime(path);
						if (mime == null) {
							list = (new FileInfo(upDialog.context, path)).getListLayout();
						} else if (mime.startsWith("audio")) {
							list = (new FileInfo.AudioInfo(upDialog.context, path)).getListLayout();
						} else if (mime.startsWith("video")) {
							list = (new FileInfo.VideoInfo(upDialog.context, path)).getListLayout();
						} else if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif")) {
							list = (new FileInfo.ImageInfo(upDialog.context, path)).getListLayout();
						} else {
							list = (new FileInfo(upDialog.context, path)).getListLayout();
						}
					} else {
						upDialog.hideProgress();
						toast(upDialog.context, "Invalid file.");
						return;
					}
				} catch (final Exception e) {
					upDialog.hideProgress();
					toast(upDialog.context, "Error:" + e.getLocalizedMessage());
					return;
				}
				upDialog.hideProgress();
				upDialog.showCustom(list, null, false);
			}
		}.start();
	}
	
	private void open(final File file) {
		if (!file.isFile()) return;
		if (!file.canRead()) {
			showMessage(context.getString(R.string.error_filenotfound));
			return;
		}
		final String path = "file://" + file.getAbsolutePath();
		FileListeners.popup(upLayout, path);
	}
	
	/**
	 * Opens a save-as picker in the current folder pre-filled with the file's name; the copy then
	 * runs on a new thread, after a confirmation when the target already exists.
	 */
	private void saveAs(final File file) {
		new FileManager(upLayout, currentPath, MODE_SAVE_AS, null, file.getName(), new OnFilesSelected(){
			@Override
			public void run(final ArrayList<String> files) {
				final File target = new File(Uri.parse(files.get(0)).getPath());
				final Runnable runnable = new Runnable() {
					@Override
					public void run() {
						showProgress(context.getString(R.string.msg_save_ongoing));
						if (Storage.copyFiles("file://" + file.getAbsolutePath(), "file://" + target.getAbsolutePath())) {
							hideProgress();
							showMessage(context.getString(R.string.msg_save_succeed));
							((Activity)context).runOnUiThread(new Runnable(){
								@Override
								public void run() {
									readFiles(currentPath, false);
								}
							});
							scanMedia(context);
						} else {
							hideProgress();
							showMessage(context.getString(R.string.msg_save_failed));
						}
					}
				};
				// The thread is created before the existence check and started in exactly one of
				// the two branches.
				final Thread thread = new Thread(runnable);
				if (target.exists()) {
					showConfirm(context.getString(R.string.help_copyfile_exists), new Runnable(){
						@Override
						public void run() {
							showProgress(context.getString(R.string.msg_save_ongoing));
							thread.start();
						}
					});
				} else {
					thread.start();
				}
			}
		});
	}
	
	/**
	 * Broadcasts ACTION_MEDIA_MOUNTED for the external storage directory after files change; any
	 * Error or Exception from sending it is swallowed.
	 */
	public static void scanMedia(final Context context) {
		try {
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		} catch (final Error e) {} catch (final Exception e) {}
	}

	// Rejects empty names and names containing path separators or special characters
	public static boolean isValidFileName(String name) {
		// Example: "report-1.txt" and "my file.txt" pass, since dashes, spaces and dots are
		// allowed, while "a+b.txt" and "x,y" fail.
		return !name.equals("") && !name.contains("/") && !name.contains("~") && !name.contains("!")
				&& !name.contains("@") && !name.contains("#") && !name.contains("$") && !name.contains("%")
				&& !name.contains("^") && !name.contains("&") && !name.contains("*") && !name.contains("+")
				&& !name.contains("\\") && !name.contains(";") && !name.contains(",") && !name.contains("?")
				&& !name.contains("|") && !name.contains("\"") && !name.contains("'");
	}

}
