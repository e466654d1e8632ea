/*
 * Builds a horizontal strip of equal-weight tabs, each a FrameLayout tagged 1 that holds a
 * single-line label. When a split drawable is set, a 2-pixel separator tagged 0 goes between tabs,
 * and the selection code uses these tags to tell tabs from separators. The text and padding fields
 * are read when a tab is added, so set them before addTab. Tapping a selectable tab resets every
 * tab to normal and marks it selected; selectTab does the same by index, counting tabs only.
 */
package torsalor.up.standard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.smb.R;

public class UpTabBar extends LinearLayout {
	public int textSize = 12;//sp
	public int textColor = Color.LTGRAY;
	public int topPadding = 0;
	public int bottomPadding = 2;
	
	/**
	 * Drawable resource ids; a split of zero or less means no separators.
	 */
	public static class TabBg {
		int normal = R.drawable.buttonbar;
		int pressed = R.drawable.buttonbar_pressed;
		int selected = R.drawable.buttonbar_selected;
		int split = R.drawable.buttonbar_split;
		public TabBg(){}
		public TabBg(int normalId, int pressedId, int selectedId, int splitId) {
			this.normal = normalId;
			this.pressed = pressedId;
			this.selected = selectedId;
			this.split = splitId;
		}
	}
	public final TabBg bg;
	
	public UpTabBar(Context context, boolean isValueList, TabBg pTabBg) {
		super(context);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.bg = pTabBg;
	}
	public UpTabBar(Context context, boolean isValueList) {
		this(context, isValueList, new TabBg());
	}
	
	public void addTab(int pId, Runnable pCmd, boolean pSelectable, boolean pCurrent) {
		addTab(getContext().getString(pId), pCmd, pSelectable, pCurrent);
	}
	public void addTab(String pText, final Runnable pCmd, final boolean pSelectable, boolean pCurrent) {
		// A separator is added before every tab except the first.
		if (getChildCount() > 0 && bg.split > 0) {
			FrameLayout split = new FrameLayout(getContext());
			// Every child must carry an Integer tag, because the selection loops cast each child's
			// tag.
			split.setTag(new Integer(0));
			split.setBackgroundResource(bg.split);
			addView(split, new LayoutParams(2, LayoutParams.MATCH_PARENT));
		}
		
		TextView textView = new TextView(getContext());
		textView.setBackgroundColor(Color.TRANSPARENT);
		textView.setTextColor(textColor);
		textView.setTextSize(textSize);
		textView.setGravity(Gravity.CENTER);
		textView.setSingleLine(true);
		textView.setText(pText);
		textView.setPadding(8, topPadding, 8, bottomPadding);
		
		final FrameLayout button = new FrameLayout(getContext());
		button.setTag(new Integer(1));
		button.setBackgroundResource(
				pSelectable && pCurrent ? bg.selected: bg.normal);
		button.setSelected(pCurrent);
		button.addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		button.setClickable(true);
		// onDown returns false, so on ACTION_DOWN the listener returns false and the clickable
		// frame's own handling takes the event. That keeps later events of the gesture, including
		// the one that triggers onSingleTapUp, coming to this listener.
		final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
			@Override
			public void onLongPress(MotionEvent e) {
				return;
			}
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return false;
			}
			@Override
			public void onShowPress(MotionEvent e) {
				return;
			}
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (pSelectable) {
					for (int i = 0; i < getChildCount(); i++) {
						View view = getChildAt(i);
						int tag = (Integer)view.getTag();
						if (tag != 0) {
							view.setBackgroundResource(bg.normal);
							view.setSelected(false);
						}
					}
					button.setBackgroundResource(bg.selected);
					button.setSelected(true);
				}
				if (pCmd != null) pCmd.run();
				return false;
			}
		});
		button.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches on a selectable tab that is already selected are consumed before the
				// detector, so tapping it again neither changes its background nor reruns pCmd.
				if (pSelectable && v.isSelected()) return true;
				final int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					button.setBackgroundResource(bg.pressed);
				} else if (action == MotionEvent.ACTION_UP) {
					button.setBackgroundResource(bg.normal);
				} else if (action == MotionEvent.ACTION_MOVE) {
					final float x = event.getX();
					final float y = event.getY();
					// A finger that slides outside the tab restores the normal background.
					if (x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight()) {
						button.setBackgroundResource(bg.normal);
					}
				} else if (action == MotionEvent.ACTION_CANCEL) {
					button.setBackgroundResource(bg.normal);
				}
				return gestureDetector.onTouchEvent(event);
			}
		});
		addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
	}
	/**
	 * The index counts tabs only: with children tab, split, tab, index 1 selects the third child.
	 * An index out of range leaves every tab normal. This changes only the look and selected
	 * state, never runs the tab's command, and ignores whether the tab is selectable.
	 */
	public void selectTab(final int index) {
		((Activity)this.getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int tabIndex = -1;
				try {
					for (int i = 0; i < getChildCount(); i++) {
						View view = getChildAt(i);
						int tag = (Integer)view.getTag();
						if (tag != 0) {
							tabIndex++;
							if (tabIndex == index) {
								view.setBackgroundResource(bg.selected);
								view.setSelected(true);
							} else {
								view.setBackgroundResource(bg.normal);
								view.setSelected(false);
							}
						}
					}
				} catch (Exception e) {
					return;
				}
			}
		});
	}
}
