/*
 * Builds one row of the file list in code: an icon, the name, and a second line with the
 * modification date and the size in bytes. A check box is added, which only some list modes show.
 * set fills the row from a FileItem and the list mode, setRunnable installs the tap and long-press
 * handlers that the touch listener forwards to, and setSelected swaps the check image. The nested
 * comparator sorts entries: the parent entry first, folders before files, then by name, type, time
 * or size.
 */
package torsalor.file;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import torsalor.smb.R;
import torsalor.smb.SmbActivity;
import torsalor.smb.Storage;
import torsalor.up.standard.UpDialog.OnMotionEvent;
import torsalor.up.standard.UpTouchListener;

public class FileManagerItemView extends LinearLayout {
	
	/**
	 * These are the sort keys for ComparatorForFileItem, and any other value sorts by name.
	 */
	public final static int ORDER_NAME = 0;
	public final static int ORDER_TYPE = 1;
	public final static int ORDER_TIME = 2;
	public final static int ORDER_SIZE = 3;
	
	private final Context context;
	
	private final ImageView icon;
	private final TextView filename;
	private final TextView filedate;
	private final TextView filesize;
	public final ImageView selectionIcon;
	
	public FileManagerItemView(Context context) {
		super(context);
		this.context = context;
		this.setOrientation(HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		this.setPadding(15, 10, 15, 10);
		this.setBackgroundColor(Color.WHITE);
		
		icon = new ImageView(context);
		icon.setScaleType(ScaleType.FIT_CENTER);
		this.addView(icon, new LayoutParams((int) SmbActivity.scale(72), (int) SmbActivity.scale(72)));
		
		final int p = (int) SmbActivity.scale(10);
		LinearLayout layout = new LinearLayout(context);
		layout.setBackgroundColor(Color.TRANSPARENT);
		layout.setOrientation(VERTICAL);
		layout.setPadding(p, 0, p, 0);
		filename = new TextView(context);
		filename.setTextColor(Color.DKGRAY);
		filename.setBackgroundColor(Color.TRANSPARENT);
		filename.setTextSize(16);
		filename.setSingleLine(false);
		layout.addView(filename, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		LinearLayout line2 = new LinearLayout(context);
		line2.setBackgroundColor(Color.TRANSPARENT);
		line2.setOrientation(HORIZONTAL);
		line2.setPadding(0, 5, 0, 0);
		filedate = new TextView(context);
		filedate.setTextColor(Color.GRAY);
		filedate.setBackgroundColor(Color.TRANSPARENT);
		filedate.setTextSize(12f);
		filedate.setSingleLine(true);
		filedate.setPadding(0, 0, p, 0);
		filesize = new TextView(context);
		filesize.setTextColor(Color.GRAY);
		filesize.setBackgroundColor(Color.TRANSPARENT);
		filesize.setTextSize(12f);
		filesize.setSingleLine(true);
		line2.addView(filedate, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		line2.addView(filesize, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		layout.addView(line2, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		// Weight 1 gives the text column all the width left after the icon and the check box.
		this.addView(layout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f));
		
		selectionIcon = new ImageView(context);
		selectionIcon.setImageResource(R.drawable.check_off);
		selectionIcon.setVisibility(View.GONE);
		addView(selectionIcon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		// The listener is built once and calls through the onClick and onLongPress fields, so
		// setRunnable can change handlers later when the row is reused. A null handler makes that
		// gesture do nothing.
		setOnTouchListener(new UpTouchListener(this, Color.WHITE, new Runnable() {
			@Override
			public void run() {
				if (onClick != null) onClick.run();
			}
		}, new OnMotionEvent() {
			@Override
			public void run(MotionEvent event) {
				if (onLongPress != null) onLongPress.run(event);
			}
		}, null, null));
	}
	
	/**
	 * A row may be reused for another item, so every visible field is set or hidden on each call.
	 * The size shows only for regular files, formatted by size2str, and the date is hidden for the
	 * parent entry. File-and-folder mode shows the check box on every entry, and normal,
	 * single-file, folder and save-as modes hide it.
	 */
	public void set(FileItem fileItem, int mode, boolean selected) {
		final File file = fileItem.file;
		// The context must be an SmbActivity, since its mediaStore is read for thumbnails.
		icon.setImageDrawable(FileListeners.getFileIcon(context, file, ((SmbActivity)context).mediaStore));
		filename.setText(fileItem.filename);
		if (file.isFile()) {
			filesize.setText(size2str(file.length()));
			filesize.setVisibility(View.VISIBLE);
		}
		else {
			filesize.setVisibility(View.GONE);
		}
		if (!fileItem.isParent) {
			filedate.setText(Storage.getStandardTime(file.lastModified()));
			filedate.setVisibility(View.VISIBLE);
		}
		else {
			filedate.setVisibility(View.GONE);
		}
		
		if (mode == FileManager.MODE_NORMAL) {
			selectionIcon.setVisibility(View.GONE);
		}
		else if (mode == FileManager.MODE_SELECTOR_FILE_SINGLE) {
			selectionIcon.setVisibility(View.GONE);
		}
		else if (mode == FileManager.MODE_SELECTOR_FILE_MULTIPLE) {
			// In multiple-file mode only regular files get a check box; folders and the parent entry
			// cannot be selected.
			if (fileItem.file != null && fileItem.file.isFile()) {
				selectionIcon.setImageResource(selected ? R.drawable.check_on : R.drawable.check_off);
				selectionIcon.setVisibility(View.VISIBLE);
			}
			else {
				selectionIcon.setVisibility(View.GONE);
			}
		}
		else if (mode == FileManager.MODE_SELECTOR_FOLDER) {
			selectionIcon.setVisibility(View.GONE);
		}
		else if (mode == FileManager.MODE_SELECTOR_FILEANDFOLDER) {
			selectionIcon.setImageResource(selected ? R.drawable.check_on : R.drawable.check_off);
			selectionIcon.setVisibility(View.VISIBLE);
		}
		else if (mode == FileManager.MODE_SAVE_AS) {
			selectionIcon.setVisibility(View.GONE);
		}
	}
	
	private Runnable onClick = null;
	private OnMotionEvent onLongPress = null;
	
	public void setRunnable(Runnable onClick, OnMotionEvent onLongPress) {
		this.onClick = onClick;
		this.onLongPress = onLongPress;
	}
	
	/**
	 * Changes only the check image, not the view's selected state. The update is posted with
	 * runOnUiThread, so a worker thread can call this too. The context must be an Activity.
	 */
	@Override
	public void setSelected(final boolean selected) {
		((Activity)getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				selectionIcon.setImageResource(selected ? R.drawable.check_on : R.drawable.check_off);
			}
		});
	}
	
	/**
	 * Puts thousands separators into the decimal byte count. The first length % 3 digits form the
	 * leading group, followed by groups of three. For 1234567, length 7 gives rest 1 and count 2,
	 * so the result is 1,234,567. For 123456, rest is 0, so there is no leading group and the
	 * result is 123,456. Three digits or fewer are returned unchanged.
	 */
	public static String size2str(long fileSize) {
		String text = String.valueOf(fileSize);
		int length = text.length();
		if (length > 3) {
			int rest = length % 3;
			int count = length / 3;
			String rtn = "";
			if (rest > 0) {
				rtn += text.substring(0, rest) + ",";
			}
			for (int i = 0; i < count; i++) {
				if (i > 0) rtn += ",";
				rtn += text.substring(rest + i * 3, rest + i * 3 + 3);
			}
			text = rtn;
		}
		return text;
	}
	
	public static class ComparatorForFileItem implements Comparator<FileItem> {
		/**
		 * The collator orders names by that locale's rules instead of raw char codes.
		 */
		private final Collator mCollator = Collator.getInstance(Locale.CHINA);
		private final int mMode;
		public ComparatorForFileItem(int mode) {
			this.mMode = mode;
		}
		@Override
		public int compare(FileItem f1, FileItem f2) {
			long diff;
			if (f1.isParent) {
				diff = -1L;
			}
			else if (f2.isParent) {
				diff = 1L;
			}
			else if (f1.file.isFile() && !f2.file.isFile()) {
				diff = 1L;
			}
			else if (!f1.file.isFile() && f2.file.isFile()) {
				diff = -1L;
			}
			else {
				switch (mMode) {
					case ORDER_TYPE : {
						// Type order compares the displayed filename, not file.getName().
						diff = getDiff(f1.filename, f2.filename);
						break;
					}
					case ORDER_TIME : {
						diff = f1.file.lastModified() - f2.file.lastModified();
						break;
					}
					case ORDER_SIZE : {
						diff = f1.file.length() - f2.file.length();
						break;
					}
					default : {
						diff = mCollator.compare(f1.file.getName(), f2.file.getName());
						break;
					}
				}
			}
			return diff > 0L ? 1 : diff == 0L ? 0 : -1;
		}
		/**
		 * Splits each name at its last dot and compares extensions first, then base names. A name
		 * without a dot has an empty extension, so it sorts before names that have one: README
		 * comes before a.txt.
		 */
		private int getDiff(String name1, String name2) {
			final String n1;
			final String e1;
			if (name1.contains(".")) {
				final int lastDot = name1.lastIndexOf(".");
				n1 = name1.substring(0, lastDot);
				e1 = name1.substring(lastDot + 1);
			}
			else {
				n1 = name1;
				e1 = "";
			}
			
			final String n2;
			final String e2;
			if (name2.contains(".")) {
				final int lastDot = name2.lastIndexOf(".");
				n2 = name2.substring(0, lastDot);
				e2 = name2.substring(lastDot + 1);
			}
			else {
				n2 = name2;
				e2 = "";
			}
			
			int de = mCollator.compare(e1, e2);
			if (de == 0) de = mCollator.compare(n1, n2);
			return de;
		}
		@Override
		public boolean equals(Object obj) {
			return true;
		}
	}
	
	/**
	 * Holds one list entry. filename is the text shown in the row, and isParent marks the entry
	 * that sorts first and shows no date.
	 */
	public static class FileItem {
		public boolean isParent;
		public File file;
		public String filename;
	}
	
}
