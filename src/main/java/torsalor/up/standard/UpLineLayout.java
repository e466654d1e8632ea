/*
 * Builds one horizontal row from up to four optional parts: a tappable icon, a grey title, a dark
 * value text and a trailing action image. Each part is created only when its constructor argument
 * is given; otherwise its public field stays null and the setters skip it. Texts go through
 * Html.fromHtml and sizes through SmbActivity.scale. When a row action is passed at construction,
 * a touch listener is installed whose callbacks read the action and long-press fields at event
 * time, so setRunnable and setLongPress can swap them later.
 */
package torsalor.up.standard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.smb.R;
import torsalor.smb.SmbActivity;
import torsalor.up.standard.widget.ImageButton;

public class UpLineLayout extends LinearLayout {
	/**
	 * Unscaled width of the title column, used only when a row has both title and value. As a
	 * mutable static it affects every row built after a change.
	 */
	public static int TITLE_WIDTH = 135;
	
	private final Context mContext;
	public final ImageButton icon;
	public final TextView titleView;
	public final TextView valueView;
	public final ImageView actionIcon;
	
	/**
	 * A pIconId of zero or less adds no action icon. A null pRunnable installs no touch listener
	 * at all, so a later setRunnable or setLongPress has no effect on that row.
	 */
	public UpLineLayout(final Context context, final Drawable pIcon, final int iconSize, final Runnable pIconRunnable, final String pTitle, String pValue, final int pIconId, final Runnable pRunnable) {
		super(context);
		mContext = context;
		// Field initializers run before this body, so the null default declared further down does
		// not overwrite this value.
		mActionRunnable = pRunnable;
		setOrientation(HORIZONTAL);
		setBackgroundColor(Color.TRANSPARENT);
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(
			(int)SmbActivity.scale(20), (int)SmbActivity.scale(15),
			(int)SmbActivity.scale(20), (int)SmbActivity.scale(15)
		);
		
		if (pIcon != null) {
			final FrameLayout iconFrame = new FrameLayout(context);
			iconFrame.setBackgroundColor(Color.TRANSPARENT);
			icon = new ImageButton(context, pIcon, new Runnable() {
				@Override
				public void run() {
					// With no icon runnable, tapping the icon does nothing.
					if (pIconRunnable != null) pIconRunnable.run();
				}
			});
			icon.setRoundRectColor(0xffffffff);
			final int s = (int)SmbActivity.scale(iconSize);
			iconFrame.addView(icon, new LayoutParams(s, s));
			// The frame is 24 scaled units wider than the icon, leaving a gap before the title;
			// iconSize 96 gives a frame scale(120) wide and scale(96) high.
			addView(iconFrame, new LayoutParams(s + (int)SmbActivity.scale(24), s));
		} else {
			icon = null;
		}
		
		if (pTitle != null) {
			titleView = new TextView(context);
			titleView.setBackgroundColor(Color.TRANSPARENT);
			titleView.setGravity(Gravity.LEFT);
			titleView.setTextSize(16);
			titleView.setTextColor(Color.parseColor("#888888"));
			titleView.setText(Html.fromHtml(pTitle));
			titleView.setPadding(0, 0, (int)SmbActivity.scale(10), 0);
			// With a value present the title gets a fixed-width column; without one it takes
			// weight 1 and fills the rest of the row.
			if (pValue != null) {
				addView(titleView, new LayoutParams((int)SmbActivity.scale(TITLE_WIDTH), LayoutParams.WRAP_CONTENT));
			} else {
				addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
			}
		} else {
			titleView = null;
		}
		
		if (pValue != null) {
			valueView = new TextView(context);
			valueView.setBackgroundColor(Color.TRANSPARENT);
			valueView.setGravity(Gravity.LEFT);
			valueView.setTextSize(16);
			valueView.setTextColor(Color.parseColor("#222222"));
			valueView.setText(Html.fromHtml(pValue));
			valueView.setPadding(0, 0, (int)SmbActivity.scale(10), 0);
			valueView.setSingleLine(false);
			addView(valueView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		} else {
			valueView = null;
		}
		
		// Resource ids are positive, so the -1 passed by the shorter constructors means no action
		// icon.
		if (pIconId > 0) {
			actionIcon = new ImageView(context);
			actionIcon.setImageResource(pIconId);
			actionIcon.setPadding(0, 0, (int)SmbActivity.scale(10), 0);
			addView(actionIcon, new LayoutParams((int)SmbActivity.scale(36), (int)SmbActivity.scale(36)));
		} else {
			actionIcon = null;
		}
		
		
		if (pRunnable != null) {
			// The last two callbacks tint the icon with UpTouchListener.PRESSED_BG and restore
			// white; both are skipped on rows without an icon.
			this.setOnTouchListener(new UpTouchListener(this, 0, new Runnable() {
				@Override
				public void run() {
					if (mActionRunnable != null) mActionRunnable.run();
				}
			}, new UpDialog.OnMotionEvent(){
				@Override
				public void run(MotionEvent e) {
					if (mLongPressRunnable != null) mLongPressRunnable.run(e);
				}
			}, new Runnable() {
				@Override
				public void run() {
					if (icon != null) icon.setRoundRectColor(UpTouchListener.PRESSED_BG);
				}
			}, new Runnable() {
				@Override
				public void run() {
					if (icon != null) icon.setRoundRectColor(0xffffffff);
				}
			}));
		}
	}
	/**
	 * Title and value only, with no icon, action icon or touch handling.
	 */
	public UpLineLayout(Context context, String pTitle, String pValue) {
		this(context, null, 96, null, pTitle, pValue, -1, null);
	}
	public UpLineLayout(Context context, int pTitleId, int pValueId, int pIconId, Runnable pRunnable) {
		// Both string ids are resolved through the context before delegating.
		this(context, null, 96, null, context.getString(pTitleId), context.getString(pValueId), pIconId, pRunnable);
	}
	public UpLineLayout(Context context, String pTitle, String pValue, int pIconId, Runnable pRunnable) {
		this(context, null, 96, null, pTitle, pValue, pIconId, pRunnable);
	}
	public void setIcon(Bitmap pBitmap) {
		if (icon != null && pBitmap != null) icon.setImageBitmap(pBitmap);
	}
	public void setIcon(Drawable pDrawable) {
		if (icon != null && pDrawable != null) icon.setImageDrawable(pDrawable);
	}
	/**
	 * A null label shows the help_unknown string; rows built without a title ignore the call.
	 */
	public void setLabel(String pLabel) {
		if (titleView != null)
			titleView.setText(
				(pLabel == null) ?
					mContext.getString(R.string.help_unknown) :
						Html.fromHtml(pLabel)
			);
	}
	public void setValue(int pSummaryId) {
		setValue(mContext.getString(pSummaryId));
	}
	/**
	 * Same rule as setLabel: null shows help_unknown, and rows without a value view ignore the
	 * call.
	 */
	public void setValue(String pSummary) {
		if (valueView != null)
			valueView.setText(
				(pSummary == null) ?
					mContext.getString(R.string.help_unknown) :
						Html.fromHtml(pSummary)
			);
	}
	private Runnable mActionRunnable = null;
	public void setRunnable(Runnable pRunnable) {
		mActionRunnable = pRunnable;
	}
	private UpDialog.OnMotionEvent mLongPressRunnable = null;
	public void setLongPress(UpDialog.OnMotionEvent pRunnable) {
		mLongPressRunnable = pRunnable;
	}
	/**
	 * Needs a row built with a title. The fixed scaled width replaces the weight that a title-only
	 * row was given.
	 */
	public void setTitleWidth(int pWidth) {
		titleView.setLayoutParams(new LayoutParams((int)SmbActivity.scale(pWidth), LayoutParams.WRAP_CONTENT));
	}
}
