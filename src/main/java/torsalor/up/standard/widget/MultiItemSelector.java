/*
 * A full-screen dialog that lists the items of a SelectorItems source, each row with a check
 * image, and reports which positions were chosen. The ArrayList of selected positions is shared by
 * the rows, the select-all and unselect-all buttons and the OK button. Each change calls reload so
 * the list rebinds its rows and the check images follow. Building the dialog also shows it. OK
 * passes the positions to the SelectedRunnable and closes the dialog, while Cancel and the back
 * key close it with no callback.
 */
package torsalor.up.standard.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import torsalor.smb.R;
import torsalor.smb.SmbActivity;
import torsalor.up.standard.UpButtonBar;
import torsalor.up.standard.UpLine;
import torsalor.up.standard.UpTouchListener;

public class MultiItemSelector extends Dialog {
		
	public static interface SelectorItems {
		public String getName(int position);
		public String getValue(int position);
		public int size();
	}
	private final SelectorItems mList;
	private final ArrayList<Integer> mSelection;
	/**
	 * The selection keeps positions in the order they were tapped, not sorted. Select all rebuilds
	 * it in ascending order, for example 0, 1, 2 for three items.
	 */
	public MultiItemSelector(Context context, SelectorItems list, SelectedRunnable selectedRunnable) {

		super(context, android.R.style.Theme_Panel);
		
		mList = list;
		mSelection = new ArrayList<Integer>();
		
		ListView listView = new ListView(context);
		listView.setBackgroundColor(Color.WHITE);
		listView.setDividerHeight(1);
		adapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = new ItemView(context);
				}
				// This guards against a position past the source's current size; such a row keeps
				// whatever it last showed.
				if (position < mList.size()) {
					((ItemView)convertView).set(position);
				}
				return convertView;
			}
			@Override
			public int getCount() {
				return mList.size();
			}
			@Override
			public Object getItem(int position) {
				return position;
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
		};
		listView.setAdapter(adapter);	
		
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		LinearLayout container = new LinearLayout(context);
		container.setBackgroundColor(Color.WHITE);
		container.setGravity(Gravity.CENTER_HORIZONTAL);
		container.setOrientation(LinearLayout.HORIZONTAL);
		container.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		layout.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		layout.addView(new UpLine(context));
		UpButtonBar buttonLayout = new UpButtonBar(context);
		buttonLayout.addButton(R.string.unselectall, new Runnable() {
			@Override
			public void run() {
				mSelection.clear();
				reload();
			}
		});
		buttonLayout.addButton(R.string.selectall, new Runnable() {
			@Override
			public void run() {
				mSelection.clear();
				for (int i = 0; i < mList.size(); i++) {
					mSelection.add(new Integer(i));
				}
				reload();
			}
		});
		buttonLayout.addButton(android.R.string.cancel, new Runnable() {
			@Override
			public void run() {
				dismiss();
			}
		});
		buttonLayout.addButton(android.R.string.ok, new Runnable() {
			@Override
			public void run() {
				// With nothing selected or no callback, OK does nothing and the dialog stays open.
				// The callback receives the dialog's own selection list and runs before dismiss.
				if (selectedRunnable != null && mSelection.size() > 0) {
					selectedRunnable.run(mSelection);
					dismiss();
				}
			}
		});
		layout.addView(buttonLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		Window window = this.getWindow();
		// The no-title feature must be requested before setContentView adds content, so this call
		// comes first.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(false);
		this.setContentView(layout);
		// The window attributes are applied after show, so the dialog fills the screen, centered,
		// with the translucent animation.
		this.show();
		
		WindowManager.LayoutParams attr = window.getAttributes();
		attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attr.windowAnimations = android.R.style.Animation_Translucent;
		attr.alpha = 1f;
		attr.gravity = Gravity.CENTER;
		attr.width = LinearLayout.LayoutParams.MATCH_PARENT;
		attr.height = LinearLayout.LayoutParams.MATCH_PARENT;
		window.setAttributes(attr);
		
	}
	private final BaseAdapter adapter;
	private void reload() {
		adapter.notifyDataSetChanged();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		boolean result = true;
		// Back closes the dialog even though it is set as not cancelable. Menu and search are
		// consumed with no action, and any other key goes to default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dismiss();
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			
		} else {
			result = false;
		}
		return result;
	}
	public static abstract class SelectedRunnable {
		public abstract void run(ArrayList<Integer> selection);
	}
	
	/**
	 * One list row, with the name on the left and the check image on the right. The adapter
	 * recycles rows, so each bind must call set.
	 */
	public class ItemView extends LinearLayout {
		TextView name;
		ImageView select;
		Runnable runnable;
		public ItemView(Context context) {
			super(context);
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setGravity(Gravity.CENTER_VERTICAL);
			int padding = (int) SmbActivity.scale(15);
			this.setPadding(padding, padding, padding, padding);
			name = new TextView(context);
			name.setTextColor(Color.DKGRAY);
			name.setTextSize(14);
			select = new ImageView(context);
			this.addView(name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			this.addView(select, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			// The touch listener calls whatever the runnable field currently holds, so rebinding a
			// recycled row also changes what a tap toggles.
			this.setOnTouchListener(new UpTouchListener(this, Color.WHITE, new Runnable() {
				@Override
				public void run() {
					if (runnable != null) runnable.run();
				}
			}, null, null, null));
		}
		public void set(final int index) {
			// Boxing matters here: with an Integer, mSelection.remove(position) resolves to
			// remove(Object) and removes by value rather than by index.
			final Integer position = new Integer(index);
			name.setText(mList.getName(position));
			if (mSelection.contains(position)) {
				select.setImageResource(R.drawable.check_on);
			} else {
				select.setImageResource(R.drawable.check_off);
			}
			runnable = new Runnable() {
				@Override
				public void run() {
					if (mSelection.contains(position)) {
						mSelection.remove(position);
					} else {
						mSelection.add(position);
					}
					reload();
				}
			};
		}
	}
}
