/*
 * Builds one form row: an optional title on the left at a fixed width taken from
 * UpLineLayout.TITLE_WIDTH, then a single-line borderless edit field that takes the rest of the
 * row. Callers read and write the value through getValue and setValue, or through the public input
 * field.
 */
package torsalor.up.standard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.smb.SmbActivity;

public class UpLineInput extends LinearLayout {

	public final TextView titleView;
	public final EditText input;
	
	/**
	 * Takes the title as a string resource id and delegates.
	 */
	public UpLineInput(Context context,int title, String hint, String defaultValue,int inputType) {
		this(context,context.getString(title),hint,defaultValue,inputType);
	}
	public UpLineInput(Context context,String title, String hint, String defaultValue,int inputType) {
		super(context);
		this.setOrientation(HORIZONTAL);
		this.setGravity(Gravity.CENTER);
		this.setBackgroundColor(Color.TRANSPARENT);
		final int padding = (int) SmbActivity.scale(20);
		this.setPadding(padding, (int)SmbActivity.scale(15), padding, (int)SmbActivity.scale(15));
		titleView = new TextView(context);
		titleView.setBackgroundColor(Color.TRANSPARENT);
		titleView.setGravity(Gravity.LEFT);
		titleView.setTextSize(16);
		titleView.setTextColor(Color.parseColor("#888888"));
		// A null title leaves titleView built but never added, so the field spans the whole row; a
		// non-null title is parsed as HTML.
		if (title!=null) titleView.setText(Html.fromHtml(title));
		titleView.setPadding(0, 0, (int)SmbActivity.scale(10), 0);
		if (title!=null) {
			this.addView(titleView, new LinearLayout.LayoutParams((int) SmbActivity.scale(UpLineLayout.TITLE_WIDTH), LayoutParams.WRAP_CONTENT));
		}
		input = new EditText(context);
		input.setBackgroundColor(Color.TRANSPARENT);
		input.setPadding(0, 0, 0, 2);
		input.setTextSize(16);
		input.setTextColor(Color.BLACK);
		input.setSingleLine(true);
		input.setSelectAllOnFocus(true);
		if (hint!=null) input.setHint(hint);
		if (defaultValue!=null) input.setText(defaultValue);
		// An inputType of zero or less keeps the field's default type.
		if (inputType>0) input.setInputType(inputType);
		this.addView(input, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
	}
	
	/**
	 * Returns the text as typed, untrimmed; an empty field gives an empty string.
	 */
	public String getValue() {
		return input.getText().toString();
	}
	/**
	 * Posts to the UI thread, so the context must be an Activity; a null value becomes an empty
	 * string.
	 */
	public void setValue(final String value) {
		((Activity)getContext()).runOnUiThread(new Runnable(){
			public void run() {
				input.setText((value==null)?"":value);
			}
		});
	}
}
