/*
 * Builds a horizontal white bar of centred buttons, each an UpButton that runs a Runnable on
 * click. Buttons from addButton take weight 1 with full-width params, so they share the row
 * equally, while addFixButton buttons keep the scaled 150 width. All buttons use the scaled 54
 * height. Text size comes from the bar's fontSize unless a positive per-button size is given.
 */
package torsalor.up.standard;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import torsalor.smb.R;
import torsalor.smb.SmbActivity;
import torsalor.up.standard.widget.FrameButton;

public class UpButtonBar extends LinearLayout {
	
	public final int fontSize;
	public final int buttonWidth;
	public final int buttonHeight;

	public UpButtonBar(Context context) {
		// Default text size of 14 for every button.
		this(context, 14);
	}
	
	public UpButtonBar(Context context, int fontSize) {
		super(context);
		this.fontSize = fontSize;
		this.buttonWidth = (int)SmbActivity.scale(150);
	    this.buttonHeight = (int)SmbActivity.scale(54);
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setBackgroundColor(Color.WHITE);
		this.setGravity(Gravity.CENTER);
		int padding = (int) SmbActivity.scale(10);
		this.setPadding(padding, padding, padding, padding);
		this.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}
	
	public void addButton(int text_id, Runnable clickRunnable) {
		this.addButton(this.getContext().getString(text_id), 0, clickRunnable);
	}
	
	public void addButton(int text_id, int fontSize, Runnable clickRunnable) {
		this.addButton(this.getContext().getString(text_id), fontSize, clickRunnable);
	}
	
	public void addButton(String text, Runnable clickRunnable) {
		this.addButton(text, 0, clickRunnable);
	}
	
	/**
	 * A fontSize of 0 or below falls back to the bar's fontSize; the overloads without a size pass
	 * 0 to get this.
	 */
	public void addButton(String text, int fontSize, Runnable clickRunnable) {
		UpButton upButton = new UpButton(this.getContext(), text, clickRunnable);
		if(fontSize > 0) upButton.textView.setTextSize(fontSize);
		else upButton.textView.setTextSize(this.fontSize);
		this.addView(upButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,buttonHeight, 1));
	}
	
	/**
	 * A prebuilt button always gets the bar's fontSize, replacing any size set on it before.
	 */
	public void addButton(UpButton upButton) {
		upButton.textView.setTextSize(this.fontSize);
		this.addView(upButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,buttonHeight, 1));
	}
	
	public void addFixButton(int text_id, Runnable clickRunnable) {
		this.addFixButton(getContext().getString(text_id), clickRunnable);
	}
	
	public void addFixButton(String text, Runnable clickRunnable) {
		UpButton upButton = new UpButton(this.getContext(), text, clickRunnable);
		upButton.textView.setTextSize(this.fontSize);
		// A fixed button takes no weight, so it keeps buttonWidth however many weighted buttons
		// share the row.
		this.addView(upButton, new LinearLayout.LayoutParams(buttonWidth,buttonHeight));
	}
	
	public static class UpButton extends FrameButton {
		public UpButton(Context context, int text_id, Runnable clickRunnable) {
			this(context, context.getString(text_id), clickRunnable);
	    }
		public UpButton(Context context, String text, Runnable clickRunnable) {
			super(context, R.drawable.button, text, clickRunnable);
			// This padding is in raw pixels and is not passed through scale like the bar's own
			// sizes.
			this.setPadding(5, 0, 5, 0);
	    }
	}

}
