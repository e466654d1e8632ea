/*
 * Stacks rows vertically and inserts an UpLine before every row except the first, so separators
 * appear only between rows. A row built from a title gets the next arrow and the touch action only
 * when a runnable is given.
 */
package torsalor.up.standard;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;

import torsalor.smb.R;

public class UpListLayout extends LinearLayout {
	public UpListLayout(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.TRANSPARENT);
		setPadding(0, 0, 0, 0);
	}
	public void addLine(int pTitle, Runnable pRunnable) {
		addLine(getContext().getString(pTitle), pRunnable);
	}
	public void addLine(String pTitle, Runnable pRunnable) {
		if (getChildCount() > 0) {
			addView(new UpLine(getContext()));
		}
		UpLineLayout line;
		if (pRunnable == null) {
			// The text goes in as the value with a null title, so it fills the row width without a
			// title column.
			line = new UpLineLayout(getContext(), null, pTitle);
		} else {
			line = new UpLineLayout(getContext(), null, pTitle, R.drawable.next, pRunnable);
		}
		addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	public void addLine(UpLineLayout pLineLayout) {
		if (getChildCount() > 0) {
			addView(new UpLine(getContext()));
		}
		addView(pLineLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
}
