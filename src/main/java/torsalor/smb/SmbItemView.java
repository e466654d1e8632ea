/*
 * Builds one list row: a coloured hint badge and a title on the first line, optional content and
 * footer lines below, and an optional check image on the right. The click and long-press handlers
 * are held in fields that the touch listener reads when a touch arrives. A reused row can
 * therefore be rebound with set, setRunnable and setLongPress without replacing its listener.
 */
package torsalor.smb;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.up.standard.UpDialog;
import torsalor.up.standard.UpRoundRectText;
import torsalor.up.standard.UpTouchListener;

public class SmbItemView extends LinearLayout {
	
	/**
	 * Both callbacks may be null, and the touch wrappers then do nothing.
	 */
	private Runnable runnable = null;
	private UpDialog.OnMotionEvent longPressRunnable = null;
	
	public final LinearLayout layout;
	public final UpRoundRectText hint;
	public final TextView title;
	public final TextView content;
	public final TextView footer;
	public final ImageView select;
    
    public SmbItemView(Context context, boolean selectable) {
		super(context);
		final int padding = (int)SmbActivity.scale(15);
		this.setPadding(padding, padding, padding, padding);
		this.setBackgroundColor(Color.WHITE);
		this.setOrientation(HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		
		layout = new LinearLayout(context);
		layout.setBackgroundColor(Color.TRANSPARENT);
		layout.setOrientation(VERTICAL);
		
		final LinearLayout firstLine = new LinearLayout(context);
		firstLine.setBackgroundColor(Color.TRANSPARENT);
		firstLine.setOrientation(HORIZONTAL);
		firstLine.setGravity(Gravity.CENTER_VERTICAL);
		
		hint = new UpRoundRectText(context);
		firstLine.addView(hint, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		title = new TextView(context);
		title.setBackgroundColor(Color.TRANSPARENT);
		title.setTextSize(12);
		title.setTextColor(Color.DKGRAY);
		title.setSingleLine(false);
		title.setPadding(padding, 0, 0, 0);
		firstLine.addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		layout.addView(firstLine, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		content = new TextView(context);
		content.setBackgroundColor(Color.TRANSPARENT);
		content.setTextSize(12);
		content.setTextColor(Color.BLACK);
		content.setSingleLine(false);
		layout.addView(content, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		footer = new TextView(context);
		footer.setBackgroundColor(Color.TRANSPARENT);
		footer.setTextSize(10);
		footer.setTextColor(Color.LTGRAY);
		footer.setSingleLine(false);
		layout.addView(footer, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		// Weight 1 gives the text column all the width left beside the fixed-size check image.
		addView(layout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f));
		
		select = new ImageView(context);
		select.setImageResource(R.drawable.check_off);
		// The check image is 40 scaled: 40 px at density 1.5 and 53 px at density 2.0.
		addView(select, new LayoutParams((int)SmbActivity.scale(40), (int)SmbActivity.scale(40)));
		
		// Because the listener wraps the fields in fixed callbacks, a later call to setRunnable or
		// setLongPress takes effect on the next touch.
		this.setOnTouchListener(new UpTouchListener(this, Color.WHITE, new Runnable() {
			@Override
			public void run() {
				if (runnable != null) runnable.run();
			}
		}, new UpDialog.OnMotionEvent() {
			@Override
			public void run(MotionEvent motionEvent) {
				if (longPressRunnable != null) longPressRunnable.run(motionEvent);
			}
		}, null, null));
		
		// Runs last, because it sets padding on layout and visibility on select, and both are
		// created above.
		setSelectable(selectable);
	}
	
	public SmbItemView(Context context) {
		this(context, false);
	}
	
	public void setSelectable(boolean selectable){
		if (selectable) {
			// The right padding keeps the text off the check image; when not selectable the image
			// is GONE and takes no space.
			layout.setPadding(0, 0, (int)SmbActivity.scale(15), 0);
			select.setVisibility(VISIBLE);
		} else {
			layout.setPadding(0, 0, 0, 0);
			select.setVisibility(GONE);
		}
	}
	
	/**
	 * Only swaps the drawable; the row keeps no selection state of its own.
	 */
	public void select(){
		if (select != null) select.setImageResource(R.drawable.check_on);
	}
	
	public void unselect(){
		if (select != null) select.setImageResource(R.drawable.check_off);
	}
	
	public void setRunnable(Runnable runnable){
		this.runnable = runnable;
	}
	
	public void setLongPress(UpDialog.OnMotionEvent longPressRunnable){
		this.longPressRunnable = longPressRunnable;
	}
	
	/**
	 * A null hint or title shows as empty text. A null content or footer hides that line with
	 * GONE, so it leaves no blank gap, and a non-null value makes it visible again, which matters
	 * when a row is reused.
	 */
	public void set(String hintText, int hintColor, String titleText, String contentText, String footerText){
		hint.setText((hintText == null) ? "" : hintText);
		hint.paint.setColor(hintColor);
		title.setText((titleText == null) ? "" : titleText);
		if (contentText != null){
			content.setText(contentText);
			content.setVisibility(VISIBLE);
		}else{
			content.setVisibility(GONE);
		}
		if (footerText != null){
			footer.setText(footerText);
			footer.setVisibility(VISIBLE);
		}else{
			footer.setVisibility(GONE);
		}
	}
	
}
