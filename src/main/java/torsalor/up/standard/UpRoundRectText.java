package torsalor.up.standard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.widget.TextView;

import torsalor.smb.SmbActivity;

/**
 * A short white text on a rounded rectangle filled with the colour of paint.
 */
public class UpRoundRectText extends TextView {
	
	/**
	 * Public so that callers can set the fill colour.
	 */
	public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	public UpRoundRectText(Context context) {
		super(context);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.GRAY);
		// The view's own background stays clear, so only the rounded shape shows.
		setBackgroundColor(Color.TRANSPARENT);
		setTextColor(Color.WHITE);
		setTextSize(10);
		setSingleLine(true);
		setGravity(Gravity.CENTER);
		final int padding = (int)SmbActivity.scale(6);
		setPadding(padding, (int)SmbActivity.scale(2), padding, (int)SmbActivity.scale(2));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The corner radius equals the side padding.
		final float r = SmbActivity.scale(6);
		// A single line is laid out very wide and scrolled to its centred text, so the rectangle
		// follows the scroll.
		canvas.drawRoundRect(new RectF(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight()), r, r, paint);
		// Drawn after the rectangle so the text sits on top.
		super.onDraw(canvas);
	}
}
