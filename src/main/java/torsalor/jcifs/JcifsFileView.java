/*
 * A list-row view that shows one JcifsViewer.JcifsFile as an icon beside its name, with the
 * modification date and size on a smaller second line, and passes taps and long presses to
 * callbacks. The constructor builds the fixed layout, set fills it from a file, and setRunnable
 * supplies the handlers. The handlers are read at touch time, so they can be set or replaced after
 * construction.
 */
package torsalor.jcifs;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.file.FileManagerItemView;
import torsalor.smb.SmbActivity;
import torsalor.smb.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.UpTouchListener;

public class JcifsFileView extends LinearLayout {
	
	private final ImageView icon;
	private final TextView filename;
	private final TextView filedate;
	private final TextView filesize;

	public JcifsFileView(Context context) {
		super(context);
		this.setOrientation(HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		this.setPadding(15,10,15,10);
		this.setBackgroundColor(Color.WHITE);

		icon = new ImageView(context);
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The icon is a fixed square, 72 units on each side after passing through
		// SmbActivity.scale.
		this.addView(icon,new LayoutParams((int)SmbActivity.scale(72), (int)SmbActivity.scale(72)));
		
		int p = (int)SmbActivity.scale(10);
		LinearLayout layout = new LinearLayout(context);
		layout.setBackgroundColor(Color.TRANSPARENT);
		layout.setOrientation(VERTICAL);
		layout.setPadding(p, 0, p, 0);
		
		filename = new TextView(context);
		filename.setTextColor(Color.DKGRAY);
		filename.setBackgroundColor(Color.TRANSPARENT);
		filename.setTextSize(16);
		// Names may wrap onto several lines, while the date and size stay on one line each.
		filename.setSingleLine(false);
		layout.addView(filename,new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		
		LinearLayout line2 = new LinearLayout(context);
		line2.setBackgroundColor(Color.TRANSPARENT);
		line2.setOrientation(HORIZONTAL);
		line2.setPadding(0, 5, 0, 0);
		
		filedate = new TextView(context);
		filedate.setTextColor(Color.GRAY);
		filedate.setBackgroundColor(Color.TRANSPARENT);
		filedate.setTextSize(12);
		filedate.setSingleLine(true);
		filedate.setPadding(0, 0, p, 0);
		
		filesize = new TextView(context);
		filesize.setTextColor(Color.GRAY);
		filesize.setBackgroundColor(Color.TRANSPARENT);
		filesize.setTextSize(12);
		filesize.setSingleLine(true);
		
		line2.addView(filedate,new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		line2.addView(filesize,new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		layout.addView(line2,new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		
		// Weight 1 lets the text column take all the width left after the icon.
		this.addView(layout,new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,1));
		
		// The wrappers look up onClick and onLongPress on each event, so a null handler makes that
		// gesture do nothing.
		this.setOnTouchListener(new UpTouchListener(this,Color.WHITE,new Runnable() {
			@Override
			public void run() {
				if (onClick!=null) {onClick.run();}
			}
		},new UpDialog.OnMotionEvent() {
			@Override
			public void run(MotionEvent motionEvent) {
				if (onLongPress!=null) {onLongPress.run(motionEvent);}
			}
		},null,null));
	}
	
	public void set(JcifsViewer.JcifsFile file) {
		icon.setImageResource(file.icon);
		filename.setText(file.name);
		// The size appears only for files and is hidden for folders.
		if (file.isFile) {
			filesize.setText(FileManagerItemView.size2str(file.length));
			filesize.setVisibility(VISIBLE);
		} else {
			filesize.setVisibility(GONE);
		}
		// The date is hidden for the parent entry and for any timestamp of zero or less.
		if(!file.isParent) {
			if (file.lastModified<=0) {
				filedate.setVisibility(GONE);
			} else {
				filedate.setText(Storage.getStandardTime(file.lastModified));
				filedate.setVisibility(VISIBLE);
			}
		} else {
			filedate.setVisibility(GONE);
		}
	}
	
	private Runnable onClick = null;
	private UpDialog.OnMotionEvent onLongPress = null;
	/**
	 * Either argument may be null to disable that gesture.
	 */
	public void setRunnable(Runnable onClick,UpDialog.OnMotionEvent onLongPress) {
		this.onClick = onClick;
		this.onLongPress = onLongPress;
	}

}
