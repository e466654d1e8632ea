/*
 * Builds a full-size dialog surface: a vertical column of title bar, header, content, footer and
 * button row, with four overlays stacked above it in one frame. The overlays are a progress
 * spinner, a message box shared by message, confirm and prompt, a custom-view box, and a
 * fullscreen pane. All start hidden; each show method posts to the UI thread, fills its overlay,
 * brings it to the top and makes it visible, and the matching hide sets it back to GONE. The
 * message, confirm and prompt modes share one box and three callback fields, so each show resets
 * the fields the others use. The context must be an Activity, since every show and hide casts it
 * to post to the UI thread.
 */
package torsalor.up.standard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import torsalor.smb.R;
import torsalor.smb.SmbActivity;
import torsalor.up.standard.widget.ImageButton;

public class UpDialogLayout extends FrameLayout {
	
	/**
	 * Run by the custom box's confirm button; when null, showCustom hides that button.
	 */
	private Runnable onCustomConfirm = null;
	/**
	 * Set only by showConfirm and cleared by showMessage and showPrompt; the message box's confirm
	 * button runs it after hiding the box, but only when no prompt callback is set.
	 */
	private Runnable confirmRunnable = null;
	/**
	 * Run by the message box's close button after it hides the box; only showConfirm sets it to a
	 * non-null value.
	 */
	private Runnable cancelRunnable = null;
	/**
	 * Set only by showPrompt; while non-null, the confirm button passes the typed text here
	 * instead of running confirmRunnable.
	 */
	private UpDialog.OnPromptReturn onPromptReturn = null;
	
	/**
	 * Parts of the main column, public so callers can add their own views; each is also passed to
	 * its protected hook as soon as it is built.
	 */
	public final LinearLayout titleLayout;
	public final TextView title;
	public final LinearLayout header;
	public final LinearLayout content;
	public final LinearLayout footer;
	public final LinearLayout buttons;
	
	private final LinearLayout progressLayout;
	private final TextView progressMessage;
	
	private final LinearLayout messageLayout;
	private final TextView messageView;
	private final FrameLayout promptFrame;
	private final EditText promptEdit;
	private final ImageButton promptConfirm;
	
	private final LinearLayout customLayout;
	private final LinearLayout customInner;
	private final FrameLayout customFrame;
	private final LinearLayout customButtons;
	private final ImageButton customClose;
	private final ImageButton customConfirm;
	
	private final LinearLayout fullscreenLayout;
	
	/**
	 * When contentScrollable is true, the content column sits in a ScrollView inside a white
	 * frame; otherwise it is added directly. Either way the added part takes weight 1, so it fills
	 * the height left between the header and the footer and button rows.
	 */
	public UpDialogLayout(Context context, boolean contentScrollable) {
		super(context);
		this.setBackgroundColor(Color.WHITE);
		
		final LinearLayout layout = new LinearLayout(context);
		layout.setBackgroundColor(Color.TRANSPARENT);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		// Sizes go through SmbActivity.scale before becoming pixel ints; buttonSize is used for
		// every icon button in the message and custom boxes.
		final int buttonSize = (int)SmbActivity.scale(48);
		final int padding = (int)SmbActivity.scale(10);
		
		titleLayout = new LinearLayout(context);
		titleLayout.setOrientation(LinearLayout.HORIZONTAL);
		titleLayout.setGravity(Gravity.CENTER);
		titleLayout.setPadding(padding, padding, padding, padding);
		titleLayout.setBackgroundResource(R.drawable.title_bg);
		title = new TextView(context);
		title.setBackgroundColor(Color.TRANSPARENT);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(20);
		title.setTextColor(Color.WHITE);
		title.setSingleLine(true);
		title.setEllipsize(TextUtils.TruncateAt.END);
		titleLayout.addView(title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,1));
		// The hooks run here, during construction, so a subclass override sees each part as soon
		// as it is built, but before any field initializers of that subclass have run.
		setTitle(title);
		setTitleLayout(titleLayout);
		final int titleHeight = (int)SmbActivity.scale(64);
		layout.addView(titleLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, titleHeight));
		
		header = new LinearLayout(context);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.CENTER);
		header.setBackgroundColor(Color.TRANSPARENT);
		setHeader(header);
		layout.addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		content = new LinearLayout(context);
		content.setBackgroundColor(Color.TRANSPARENT);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.LEFT | Gravity.TOP);
		setContent(content);
		if (contentScrollable) {
			final ScrollView contentScroller = new ScrollView(context);
			contentScroller.setFadingEdgeLength(0);
			contentScroller.setBackgroundColor(Color.TRANSPARENT);
			contentScroller.addView(content, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			final LinearLayout contentFrame = new LinearLayout(context);
			contentFrame.setGravity(Gravity.TOP);
			contentFrame.setBackgroundColor(Color.WHITE);
			contentFrame.addView(contentScroller, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			layout.addView(contentFrame, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1));
		} else {
			layout.addView(content, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1));
		}
		
		footer = new LinearLayout(context);
		footer.setOrientation(LinearLayout.HORIZONTAL);
		footer.setGravity(Gravity.CENTER);
		footer.setBackgroundColor(Color.TRANSPARENT);
		setFooter(footer);
		layout.addView(footer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setGravity(Gravity.CENTER);
		buttons.setBackgroundColor(Color.TRANSPARENT);
		setButtons(buttons);
		layout.addView(buttons, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		// The column is the frame's first child, so each overlay added after it draws above it;
		// later bringToFront calls reorder the overlays among themselves.
		this.addView(layout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		final int pPadding = (int)SmbActivity.scale(30);
		
		progressLayout = new LinearLayout(context);
		progressLayout.setOrientation(LinearLayout.VERTICAL);
		progressLayout.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#01000000")));
		progressLayout.setGravity(Gravity.CENTER);
		progressLayout.setPadding(pPadding, pPadding, pPadding, pPadding);
		final LinearLayout progressInner = new LinearLayout(context);
		progressInner.setOrientation(LinearLayout.VERTICAL);
		progressInner.setBackgroundResource(R.drawable.transparentroundrect);
		progressInner.setGravity(Gravity.CENTER);
		progressInner.setPadding(pPadding, pPadding, pPadding, pPadding);
		progressLayout.addView(progressInner, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		final ProgressBar progress = new ProgressBar(context);
		final int progressSize = (int)SmbActivity.scale(64);
		progressInner.addView(progress, new LinearLayout.LayoutParams(progressSize, progressSize));
		progressMessage = new TextView(context);
		progressMessage.setPadding(0, (int)SmbActivity.scale(15), 0, 0);
		progressMessage.setGravity(Gravity.CENTER);
		progressMessage.setTextColor(Color.parseColor("#EEEEEE"));
		progressMessage.setTextSize(14);
		progressMessage.setMaxWidth((int)SmbActivity.scale(240));
		progressMessage.setBackgroundColor(Color.TRANSPARENT);
		progressInner.addView(progressMessage, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		progressLayout.setVisibility(View.GONE);
		// Clickable, so while visible the overlay takes touches instead of letting them reach the
		// dialog beneath; the spinner blocks input for as long as it is shown.
		progressLayout.setClickable(true);
		this.addView(progressLayout,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		messageLayout = new LinearLayout(context);
		messageLayout.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#0F000000")));
		messageLayout.setGravity(Gravity.CENTER);
		messageLayout.setClickable(true);
		final LinearLayout messageInner = new LinearLayout(context);
		messageInner.setPadding((int)SmbActivity.scale(15), (int)SmbActivity.scale(5), (int)SmbActivity.scale(15), (int)SmbActivity.scale(5));
		messageInner.setOrientation(LinearLayout.VERTICAL);
		messageInner.setBackgroundColor(Color.WHITE);
		messageView = new TextView(context);
		messageView.setGravity(Gravity.LEFT | Gravity.TOP);
		messageView.setTextColor(Color.DKGRAY);
		messageView.setTextSize(16);
		messageView.setLineSpacing(0, 1.25f);
		messageView.setMinimumWidth((int)SmbActivity.scale(240));
		messageInner.addView(messageView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		final int promptPadding = (int)SmbActivity.scale(6);
		promptFrame = new FrameLayout(context);
		// A 1-pixel padding on a gray frame behind the edit box draws a thin border around it.
		promptFrame.setPadding(1,1,1,1);
		promptFrame.setBackgroundColor(Color.parseColor("#CCCCCC"));
		promptEdit = new EditText(context);
		promptEdit.setGravity(Gravity.LEFT | Gravity.TOP);
		promptEdit.setTextColor(Color.DKGRAY);
		promptEdit.setTextSize(16);
		promptEdit.setSelectAllOnFocus(true);
		promptEdit.setBackgroundColor(Color.parseColor("#F7F7F7"));
		promptEdit.setMinimumWidth((int)SmbActivity.scale(360));
		promptEdit.setMaxLines(8);
		promptEdit.setPadding(promptPadding, promptPadding, promptPadding, promptPadding);
		promptFrame.addView(promptEdit, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		messageInner.addView(promptFrame, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		final LinearLayout messageButtons = new LinearLayout(context);
		messageButtons.setBackgroundColor(Color.TRANSPARENT);
		messageButtons.setOrientation(LinearLayout.HORIZONTAL);
		messageButtons.setGravity(Gravity.RIGHT);
		messageButtons.setPadding(0, (int)SmbActivity.scale(10), 0, 0);
		// In prompt mode, text that trims to empty, such as "  ", is ignored and the box stays
		// open. Otherwise the keyboard is hidden, the box is hidden and the untrimmed text is
		// passed on. Without a prompt callback, the button acts as the confirm action.
		promptConfirm = new ImageButton(context, R.drawable.confirm, new Runnable(){
			public void run() {
				if (onPromptReturn!=null) {
					final String rtn = promptEdit.getText().toString();
					if (!rtn.trim().equals("")) {
						InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getWindowToken(), 0);
						hideMessage();
						onPromptReturn.run(rtn);
					}
				} else {
					InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getWindowToken(), 0);
					hideMessage();
					if (confirmRunnable!=null) confirmRunnable.run();
				}
			}
		});
		// Closes the message box in any of its three modes; only a confirm's cancel callback is
		// run, and a prompt callback is not told of the cancel.
		ImageButton close = new ImageButton(context, R.drawable.close, new Runnable(){
			public void run() {
				InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
				hideMessage();
				if (cancelRunnable!=null) cancelRunnable.run();
			}
		});
		messageButtons.addView(close, new LinearLayout.LayoutParams(buttonSize, buttonSize));
		messageButtons.addView(promptConfirm, new LinearLayout.LayoutParams(buttonSize, buttonSize));
		messageInner.addView(messageButtons, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		messageLayout.setPadding((int)SmbActivity.scale(10), (int)SmbActivity.scale(10), (int)SmbActivity.scale(10), (int)SmbActivity.scale(10));
		messageLayout.addView(new UpBox(context, messageInner));
		messageLayout.setVisibility(View.GONE);
		this.addView(messageLayout,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		customLayout = new LinearLayout(context);
		customLayout.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#0F000000")));
		customLayout.setGravity(Gravity.CENTER);
		customLayout.setClickable(true);
		customInner = new LinearLayout(context);
		customInner.setPadding((int)SmbActivity.scale(15), (int)SmbActivity.scale(5), (int)SmbActivity.scale(10), (int)SmbActivity.scale(5));
		customInner.setOrientation(LinearLayout.VERTICAL);
		customFrame = new FrameLayout(context);
		customFrame.setBackgroundColor(Color.TRANSPARENT);
		customInner.addView(customFrame, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		customButtons = new LinearLayout(context);
		customButtons.setBackgroundColor(Color.TRANSPARENT);
		customButtons.setOrientation(LinearLayout.HORIZONTAL);
		customButtons.setGravity(Gravity.RIGHT);
		customButtons.setPadding(0, (int)SmbActivity.scale(10), 0, 0);
		// Hides the custom box without running any callback.
		customClose = new ImageButton(context, R.drawable.close, new Runnable(){
			public void run() {
				InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
				hideCustom();
			}
		});
		customButtons.addView(customClose, new LinearLayout.LayoutParams(buttonSize, buttonSize));
		// Runs the confirm callback but does not hide the box; the callback must call hideCustom
		// itself if the box should close.
		customConfirm = new ImageButton(context, R.drawable.confirm, new Runnable(){
			public void run() {
				if (onCustomConfirm!=null) onCustomConfirm.run();
			}
		});
		customButtons.addView(customConfirm, new LinearLayout.LayoutParams(buttonSize, buttonSize));
		
		customInner.addView(customButtons, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		customLayout.setPadding((int)SmbActivity.scale(10), (int)SmbActivity.scale(10), (int)SmbActivity.scale(10), (int)SmbActivity.scale(10));
		customLayout.addView(new UpBox(context, customInner));
		customLayout.setVisibility(View.GONE);
		this.addView(customLayout,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		fullscreenLayout = new LinearLayout(context);
		fullscreenLayout.setBackgroundColor(Color.WHITE);
		fullscreenLayout.setClickable(true);
		fullscreenLayout.setVisibility(View.GONE);
		this.addView(fullscreenLayout,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
	public void showProgress() {
		showProgress(getContext().getString(R.string.waiting));
	}
	/**
	 * The message is parsed as HTML, as in every other show method here, so markup is rendered and
	 * a literal < must be escaped.
	 */
	public void showProgress(final String message) {
		((Activity)getContext()).runOnUiThread(new Runnable(){
			public void run() {
				progressMessage.setText(Html.fromHtml(message));
				// bringToFront puts the spinner above any overlay shown earlier; a later show of
				// another overlay can cover it in turn.
				progressLayout.bringToFront();
				progressLayout.setVisibility(View.VISIBLE);
			}
		});
	}
	public void hideProgress() {
		((Activity)getContext()).runOnUiThread(new Runnable(){
			public void run() {
				progressLayout.setVisibility(View.GONE);
			}
		});
	}
	/**
	 * Reads visibility directly, without posting; right after a show or hide called off the UI
	 * thread, it can still report the old state until the posted runnable has run.
	 */
	public boolean isProgressShowing() {
		return (progressLayout.getVisibility()==View.VISIBLE);
	}
	
	/**
	 * Plain message: only the close button shows, and all three callbacks are cleared so a
	 * callback left from an earlier confirm or prompt cannot fire.
	 */
	public void showMessage(final String message) {
		((Activity)getContext()).runOnUiThread(new Runnable(){
			public void run() {
				promptConfirm.setVisibility(View.GONE);
				promptFrame.setVisibility(View.GONE);
				confirmRunnable = null;
				cancelRunnable = null;
				onPromptReturn = null;
				messageView.setText(Html.fromHtml(message));
				messageLayout.bringToFront();
				messageLayout.setVisibility(View.VISIBLE);
			}
		});
	}
	public void hideMessage() {
		((Activity)getContext()).runOnUiThread(new Runnable(){
			public void run() {
				messageLayout.setVisibility(View.GONE);
			}
		});
	}
	public boolean isMessageShowing() {
		return (messageLayout.getVisibility()==View.VISIBLE);
	}
	
	/**
	 * Reuses the message box with the confirm button shown and no edit field; confirm runs r and
	 * close runs cancel, each after the box is hidden, and either may be null.
	 */
	public final void showConfirm(final String message, final Runnable r, final Runnable cancel) {
		((Activity)getContext()).runOnUiThread(new Runnable(){
			public void run() {
				promptConfirm.setVisibility(View.VISIBLE);
				promptFrame.setVisibility(View.GONE);
				confirmRunnable = r;
				cancelRunnable = cancel;
				onPromptReturn = null;
				messageView.setText(Html.fromHtml(message));
				messageLayout.bringToFront();
				messageLayout.setVisibility(View.VISIBLE);
			}
		});
	}
	/**
	 * Same as hideMessage; closing this way runs neither callback.
	 */
	public final void hideConfirm() {
		hideMessage();
	}
	
	/**
	 * Shows the edit field filled with defaultValue, which select-all-on-focus selects whole when
	 * the field gains focus. Calling it again replaces any pending confirm or prompt callback.
	 */
	public void showPrompt(
			final String message, 
			final String defaultValue,
			final boolean singleLine,
			final UpDialog.OnPromptReturn onPromptReturn) {
		((Activity)getContext()).runOnUiThread(new Runnable(){
			public void run() {
				promptConfirm.setVisibility(View.VISIBLE);
				promptFrame.setVisibility(View.VISIBLE);
				// Set on each call because the same edit field serves every prompt.
				promptEdit.setSingleLine(singleLine);
				promptEdit.setText(defaultValue);
				confirmRunnable = null;
				cancelRunnable = null;
				UpDialogLayout.this.onPromptReturn = onPromptReturn;
				messageView.setText(Html.fromHtml(message));
				messageLayout.bringToFront();
				messageLayout.setVisibility(View.VISIBLE);
			}
		});
	}
	public void hidePrompt() {
		hideMessage();
	}
	
	/**
	 * Shows the custom box with a close button.
	 */
	public void showCustom(View innerView, Runnable confirmRunnable) {
		showCustom(innerView, confirmRunnable, true);
	}
	/**
	 * Places innerView alone in the custom frame; the confirm button shows only when
	 * confirmRunnable is non-null, and the close button only when cancelButton is true.
	 */
	public void showCustom(
			final View innerView,
			final Runnable confirmRunnable,
			final boolean cancelButton) {
		((Activity)getContext()).runOnUiThread(new Runnable(){
			public void run() {
				try {
					onCustomConfirm = confirmRunnable;
					customFrame.removeAllViews();
					customFrame.addView(innerView);
					if (onCustomConfirm!=null) customConfirm.setVisibility(View.VISIBLE);
					else customConfirm.setVisibility(View.GONE);
					if (cancelButton) customClose.setVisibility(View.VISIBLE);
					else customClose.setVisibility(View.GONE);
					// With neither button, the bar and the inner padding are dropped so innerView
					// fills the box; the other branch restores the padding set in the constructor.
					if (onCustomConfirm==null&&cancelButton==false) {
						customInner.setPadding(0, 0, 0, 0);
						customButtons.setVisibility(View.GONE);
					} else {
						customInner.setPadding((int)SmbActivity.scale(15), (int)SmbActivity.scale(5), (int)SmbActivity.scale(10), (int)SmbActivity.scale(5));
						customButtons.setVisibility(View.VISIBLE);
					}
					customLayout.bringToFront();
					customLayout.setVisibility(View.VISIBLE);
				} catch (Error e) {
					Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	public void hideCustom() {
		((Activity)getContext()).runOnUiThread(new Runnable(){
			public void run() {
				try {customLayout.setVisibility(View.GONE);} catch (Exception e) {}
			}
		});
	}
	public boolean isCustomShowing() {
		return (customLayout.getVisibility()==View.VISIBLE);
	}
	
	/**
	 * Clears any earlier view first, since the pane holds one view at a time; innerView must not
	 * already have a parent, or addView throws on the UI thread.
	 */
	public void showFullscreen(final View innerView) {
		((Activity)getContext()).runOnUiThread(new Runnable(){
			public void run() {
				fullscreenLayout.removeAllViews();
				fullscreenLayout.addView(innerView);
				fullscreenLayout.bringToFront();
				fullscreenLayout.setVisibility(View.VISIBLE);
			}
		});
	}
	/**
	 * Removing the views also detaches innerView, so the same view can be passed to showFullscreen
	 * again.
	 */
	public void hideFullscreen() {
		((Activity)getContext()).runOnUiThread(new Runnable(){
			public void run() {
				fullscreenLayout.removeAllViews();
				fullscreenLayout.setVisibility(View.GONE);
			}
		});
	}
	public boolean isFullscreenShowing() {
		return (fullscreenLayout.getVisibility()==View.VISIBLE);
	}
	
	/**
	 * Empty hooks, each called once from the constructor; override one to restyle or fill its
	 * part.
	 */
	protected void setTitleLayout(LinearLayout layout) {
	}
	protected void setTitle(TextView title) {
	}
	protected void setHeader(LinearLayout header) {
	}
	protected void setButtons(LinearLayout buttons) {
	}
	protected void setContent(LinearLayout content) {
	}
	protected void setFooter(LinearLayout footer) {
	}

}
