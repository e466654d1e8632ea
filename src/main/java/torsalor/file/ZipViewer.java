/*
 * Builds ZIP archives from files the user picks and extracts archives into folders. Both flows run
 * through FileManager pickers on the UI, and the byte copying happens on a new background thread.
 * zip chains a multi-file picker, a save-as picker and an optional overwrite confirmation, then
 * passes the chosen files to the recursive appendToZipArchive pair. The three-argument unZip asks
 * for a destination folder and calls the four-argument unZip, which recreates the target directory
 * and streams out each entry. Each worker shows UpProgress first, hides it at the end, and posts
 * the finish callback through the context, which must be an Activity.
 */
package torsalor.file;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import torsalor.smb.LogListeners;
import torsalor.smb.R;
import torsalor.smb.SmbLayout;
import torsalor.smb.Storage;
import torsalor.smb.Utilities;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.UpProgress;

public class ZipViewer {
	
	/**
	 * Size in bytes (1 MiB) of both the read array and the BufferedInputStream buffer that
	 * appendToZipArchive uses for each file.
	 */
	public final static int BUFF_SIZE = 1048576;
	
	/**
	 * currentPath is a URI string that must exist. The file picker opens on it, and its name seeds
	 * the default archive name, e.g. "photos" gives "photos.zip".
	 */
	public static void zip(final SmbLayout upLayout,final String currentPath,final Runnable finishRunnable) {
		final Context context = upLayout.getContext();
		final File sFile = new File(Uri.parse(currentPath).getPath());
		if (!sFile.exists()) {
			UpDialog.toast(context,"Source path is null.");
		} else {
			new FileManager(upLayout,currentPath,FileManager.MODE_SELECTOR_FILE_MULTIPLE,null,null,new FileManager.OnFilesSelected() {
				@Override
				public void run(final ArrayList<String> sources) {
					// An empty selection ends the flow silently, with no save-as prompt and no
					// finishRunnable call.
					if (sources.size()==0) {return;}
					final File[] sourceFiles = new File[sources.size()];
					for (int i=0;i<sources.size();i++) {
						sourceFiles[i] = new File(Uri.parse(sources.get(i)).getPath());
					}
					new FileManager(upLayout,Storage.getSdCardRoot(),FileManager.MODE_SAVE_AS,null,sFile.getName()+".zip",new FileManager.OnFilesSelected() {
						@Override
						public void run(final ArrayList<String> files) {
							// Only the first returned path is used as the archive location.
							final String target = files.get(0);
							final Runnable runnable = new Runnable() {
								@Override
								public void run() {
									// When this returns null, nothing is written and no progress
									// indicator is shown.
									final File zipFile = Utilities.prepareWriteFile(target);
									if (zipFile==null) {
										UpDialog.toast(context,"Error on creating ZIP file.");
									} else {
										UpProgress.show(context,context.getString(R.string.msg_save_ongoing));
										(new Thread() {
											@Override
											public void run() {
												ZipOutputStream zipout = null;
												try {
													zipout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile),1024));
													// An empty prefix puts each selected item at the
													// root of the archive, and folders add their own
													// names as prefixes below that.
													if(appendToZipArchive(sourceFiles,zipout,"")){
														UpDialog.alert(context,context.getString(R.string.zip_succeed));
														FileManager.scanMedia(context);
													}else{
														UpDialog.toast(context,context.getString(R.string.zip_failed));	
													}
													// finish writes the archive's central directory. It
													// also runs after a failed append, so a partial
													// archive is still completed.
													zipout.finish();
													zipout.close();	
												} catch (Exception e) {
													UpDialog.toast(context,e.getLocalizedMessage());
													// Any error from close is swallowed, so the progress
													// indicator is still hidden and the callback still
													// runs below.
													try {if (zipout!=null) zipout.close();} catch (Exception ex) {}
												}
												UpProgress.hide(context);
												// The cast requires the SmbLayout's context to be an
												// Activity, and the callback runs on its UI thread
												// even after an error.
												if (finishRunnable!=null) {((Activity)context).runOnUiThread(finishRunnable);}
											}
										}).start();
									}
								}
							};
							// Ask before overwriting an existing archive
							if ((new File(Uri.parse(target).getPath())).exists()) {
								UpDialog.confirm(context,context.getString(R.string.confirm),context.getString(R.string.help_copyfile_exists),runnable);
							} else {
								runnable.run();
							}
						}
					});
				}
			});
		}
	}
	
	/**
	 * source is opened through Utilities.prepareReadFile and target is a URI string. An existing
	 * target is deleted first, so its previous contents are lost.
	 */
	public static void unZip(final SmbLayout upLayout,final String source,final String target,final Runnable finishRunnable) {
		final Context context = upLayout.getContext();
		final File zipFile = Utilities.prepareReadFile(source);
		if (zipFile==null) {
			UpDialog.toast(context,"ZipFile is null.");
		} else {
			final File targetFile = new File(Uri.parse(target).getPath());
			if (targetFile.exists()) {
				if (!Storage.removeFiles(("file://" + targetFile.getAbsolutePath()))) {
					UpDialog.toast(context,"Error on delete exsiting target dir.");
					return;
				}
			}
			// mkdir creates only the last path segment, so the parent folder must already exist.
			if (!targetFile.mkdir()) {
				UpDialog.toast(context,"Error on creating target dir.");
			} else if (!targetFile.canWrite()) {
				UpDialog.toast(context,"Target dir can not be written.");
			} else {
				UpProgress.show(context,context.getString(R.string.waiting));
				(new Thread() {
					@Override
					public void run() {
						ZipFile zf = null;
						InputStream in = null;
						OutputStream out = null;
						try {
							zf = new ZipFile(zipFile);
							// The trailing separator makes the prefix test exact. With targetDir
							// "/sd/a.dir/", a sibling "/sd/a.dir2/x" fails the test, just as
							// "../x" resolving to "/sd/x" does.
							String targetDir = targetFile.getCanonicalPath() + File.separator;
					        for (Enumeration<?> entries=zf.entries();entries.hasMoreElements();) {
					            ZipEntry entry = ((ZipEntry)entries.nextElement());
					            // Directory entries write nothing; only file entries are
					            // extracted.
					            if (!entry.isDirectory()) {
					            	// An entry whose resolved path falls outside the target
					            	// directory is logged and skipped instead of extracted.
					            	if (!(new File(targetFile,entry.getName())).getCanonicalPath().startsWith(targetDir)) {
					            		Storage.log(source, LogListeners.LOG_TYPE_ERROR, "Invalid entry path: " + entry.getName());
					            		continue;
					            	}
					            	String path = target + File.separator + entry.getName();
					                // If a file cannot be prepared, it is logged and reported, and
					                // extraction moves on to the next entry.
					                File desFile = Utilities.prepareWriteFile(path);
					                if (desFile==null) {
					                	Storage.log(source, LogListeners.LOG_TYPE_ERROR, "Error on creating target file: " + path);
										UpDialog.toast(context,context.getString(R.string.unzip_failed) + "<br>" + "Error on creating target file: " + path);
					                	continue;
					                } 
					                in = zf.getInputStream(entry);
					                out = new FileOutputStream(desFile);
					                // Copies in 1 KiB chunks, much smaller than the 1 MiB buffer
					                // used when zipping.
					                byte[] buffer = new byte[1024];
					                int realLength;
					                while(true) {
					                	realLength = in.read(buffer);
					                	// Stops on the first read that returns 0 or -1; an error
					                	// closes the streams and the zip file in the catch.
					                	if (realLength>0) {
					                		out.write(buffer,0,realLength);
					                	} else {
					                		in.close();
							                out.close();
							                break;
					                	}
					                }
					            }
					        }
					        zf.close();
							// Reached only when every entry was processed without an exception.
							FileManager.scanMedia(context);
						} catch (Exception e) {
							// Any exception stops the remaining entries, and files already
							// extracted stay in place.
							UpDialog.toast(context,e.getLocalizedMessage());
							try {if (in!=null) in.close();} catch (Exception ex) {}
							try {if (out!=null) out.close();} catch (Exception ex) {}
							try {if (zf!=null) zf.close();} catch (Exception ex) {}
						}
						UpProgress.hide(context);
						if (finishRunnable!=null) {((Activity)context).runOnUiThread(finishRunnable);}
					}
				}).start();
			}
		}
	}
	
	public static void unZip(final SmbLayout upLayout,final String source,final Runnable finishRunnable) {
		new FileManager(upLayout,Storage.getSdCardRoot(),FileManager.MODE_SELECTOR_FOLDER,null,null,new FileManager.OnFilesSelected() {
			@Override
			public void run(ArrayList<String> files) {
				final String filename = (new File(Uri.parse(source).getPath())).getName();
				final String target = files.get(0) + "/" + filename + ".dir";
				Runnable runnable = null;
				if (finishRunnable!=null) {
					runnable = finishRunnable;
				} else {
					// Without a callback, open the extracted folder afterwards
					runnable = new Runnable() {
						@Override
						public void run() {
							new FileManager(upLayout,target);
						}
					};
				}
				unZip(upLayout,source,target,runnable);
			}
		});
	}

	/**
	 * Stops at the first source that fails and returns false. An empty array returns true.
	 */
	public static boolean appendToZipArchive(File[] sourceFiles,ZipOutputStream zipout,String pathInZip) {
		boolean rtn = true;
		for (int i=0; i<sourceFiles.length; i++) {
			if (!appendToZipArchive(sourceFiles[i],zipout,pathInZip)) {
				rtn = false;
				break;
			}
		}
		return rtn;
	}
	
	/**
	 * Reports failure by returning false instead of throwing, and entries already written stay in
	 * zipout.
	 */
	public static boolean appendToZipArchive(File sourceFile,ZipOutputStream zipout,String pathInZip) {
		BufferedInputStream in = null;
		try {
			// The entry name is the parent prefix plus this file's name, e.g. prefix "docs" and
			// "a.txt" give "docs/a.txt" where File.separator is "/". A blank prefix gives just
			// "a.txt".
			String s = (pathInZip + (pathInZip.trim().length()==0?"":File.separator) + sourceFile.getName());
			if (sourceFile.isDirectory()) {
				// No entry is written for the folder itself, so an empty folder adds nothing. A
				// null listing makes the loop throw, which the catch turns into false.
				File[] fileList = sourceFile.listFiles();
				for (File file : fileList) {
					if (!appendToZipArchive(file, zipout, s)) {return false;}
				}
			} else {
				int realLength;
				byte[] buffer = new byte[BUFF_SIZE];
				in = new BufferedInputStream(new FileInputStream(sourceFile),BUFF_SIZE);
				// putNextEntry must come before the writes so they land in this entry.
				zipout.putNextEntry(new ZipEntry(s));
				do {
					realLength = in.read(buffer);
					if (realLength==-1) {
						break;
					} else {
						zipout.write(buffer,0,realLength);
					}
				} while (true); 
				in.close();
				zipout.flush();
				// closeEntry completes this entry before the next putNextEntry.
				zipout.closeEntry();
			}
			return true;
		} catch (Exception e) {
			try {if (in!=null) in.close();} catch (Exception ex) {}
			return false;
		}
	}
		
}
