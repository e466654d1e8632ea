/*
 * Transparent spacer view sized through LinearLayout parameters, so it expects a LinearLayout
 * parent; a weight above zero gives weighted parameters.
 */
package torsalor.up.standard;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class UpBlank extends FrameLayout {
	
	public UpBlank(Context context, int size) {
		// Fills the parent's width, uses size as height, and has no weight.
		this(context, LayoutParams.FILL_PARENT, size, 0);
	}
	
	public UpBlank(Context context, int width, int height, int weight) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
		if (weight > 0) setLayoutParams(new LinearLayout.LayoutParams(width, height, weight));
		else setLayoutParams(new LinearLayout.LayoutParams(width, height));
	}
}
