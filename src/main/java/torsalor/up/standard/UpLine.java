/*
 * Draws a horizontal rule: a frame filled with one colour, full parent width, whose width argument
 * sets its height in pixels, gray and 1 by default.
 */
package torsalor.up.standard;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class UpLine extends FrameLayout {
	public UpLine(Context context) {
		this(context, Color.GRAY);
	}
	public UpLine(Context context, int color) {
		this(context, color, 1);
	}
	public UpLine(Context context, int color, int width) {
		super(context);
		this.setBackgroundColor(color);
		this.setLayoutParams(new LinearLayout.LayoutParams(
		LayoutParams.MATCH_PARENT, width));
	}
}
