/*
 * Shows a full-window Android dialog around an UpDialogLayout frame whose title bar holds a
 * progress indicator and a drop-down menu button. Subclasses fill the title, header, content,
 * footer and buttons through overridable hooks. The private constructor builds the views, shows
 * the dialog at once, and then stretches its window over the whole screen. The show and hide
 * methods hand their work to the Activity's UI thread, while the is…Showing queries read the frame
 * on the caller's thread. The Back key closes overlays in a fixed priority order before
 * dismissing, and static helpers show toasts, alerts and confirmations for any Activity context.
 */
package torsalor.up.standard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import torsalor.smb.R;
import torsalor.smb.SmbActivity;
import torsalor.smb.SmbLayout;
import torsalor.up.standard.widget.ImageButton;

public class UpDialog extends Dialog {
	
	/**
	 * Must be an Activity: almost every method casts it to Activity, so any other Context throws
	 * ClassCastException.
	 */
	public final Context context;
	/**
	 * Null when the dialog is built through one of the Context constructors.
	 */
	public final SmbLayout upLayout;
	/**
	 * Sits first in the title bar and starts INVISIBLE until one of the progress indicator methods
	 * runs.
	 */
	public final ProgressIndicator progressIndicator;
	public final ImageButton menu;
	/**
	 * Holds all dialog content; the methods below mostly forward to it.
	 */
	public final UpDialogLayout frame;
	
	//Properties====================================================================================
	
	public static abstract class OnMotionEvent {
		public abstract void run(MotionEvent event);
	}
	
	
	
    /**
     * When set, the last step of Back runs this instead of dismiss(), so the dialog stays open
     * unless the runnable closes it.
     */
    private Runnable dismissRunnable = null;
	public void setDismissRunnable(final Runnable runnable) {
		dismissRunnable = runnable;
	}
    
	
				
	//Construct=====================================================================================
    
    public UpDialog(final SmbLayout layout, final boolean contentScrollable) {
    	// Defaults to portrait orientation.
    	this(layout, contentScrollable, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    
    public UpDialog(final SmbLayout layout, final boolean contentScrollable, final int orientation) {
    	// Takes the dialog's context from the given layout.
    	this(layout.getContext(), layout, contentScrollable, orientation);
    }
    
    public UpDialog(final Context upContext, final boolean contentScrollable) {
    	this(upContext, null, contentScrollable, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    
    public UpDialog(final Context upContext, final boolean contentScrollable, final int orientation) {
    	this(upContext, null, contentScrollable, orientation);
    }
    
    /**
     * Every public constructor ends here; the requested orientation applies to the whole Activity,
     * not just this dialog.
     */
    private UpDialog(final Context upContext, final SmbLayout layout, final boolean contentScrollable, final int orientation) {
        // Theme_Panel gives a bare window, with no frame or background of its own.
        super(upContext, android.R.style.Theme_Panel);
        context = upContext;
        upLayout = layout;
        ((Activity) (context)).setRequestedOrientation(orientation);
        
        progressIndicator = new ProgressIndicator(context);
        progressIndicator.setVisibility(View.INVISIBLE);
        
        // Asks getDropDownView() on each click, so an override can return a fresh list every time.
        menu = new ImageButton(context, R.drawable.dropdown, new Runnable() {
        	public void run() {
				final UpListLayout list = getDropDownView();
				if (list != null) showCustom(list, null, false);
			}
        });
        // Runs during construction, before a subclass's own field initializers, so an override
        // must not rely on them; visibility is not re-checked later.
        menu.setVisibility(getDropDownView() != null ? View.VISIBLE : View.INVISIBLE);
        
		// The anonymous subclass routes the frame's layout hooks to this dialog's protected
		// methods, so UpDialog subclasses customise by overriding those.
		frame = new UpDialogLayout(context, contentScrollable) {
			protected void setTitleLayout(final LinearLayout titleLayout) {
	    		titleLayout.setPadding(
	    			(int)SmbActivity.scale(10), (int)SmbActivity.scale(7),
	    			(int)SmbActivity.scale(10), (int)SmbActivity.scale(7)
	    		);
	    		// Both title-bar buttons are square, 40 scaled units on a side.
	    		final int buttonDp = (int)SmbActivity.scale(40);
	    		// Index 0 puts the indicator before the existing title views, while the menu is
	    		// appended after them.
	    		titleLayout.addView(
	    			progressIndicator, 0,
	    			new LinearLayout.LayoutParams(buttonDp, buttonDp)
    			);
	    		titleLayout.addView(
					menu, new LinearLayout.LayoutParams(buttonDp, buttonDp)
				);
		    }
			protected void setTitle(final TextView title) {
				UpDialog.this.setTitle(title);	
			}
			protected void setHeader(final LinearLayout header) {
				UpDialog.this.setHeader(header);
			}
			protected void setContent(final LinearLayout content) {
				UpDialog.this.setContent(content);
			}
			protected void setFooter(final LinearLayout footer) {
				UpDialog.this.setFooter(footer);
			}
			protected void setButtons(final LinearLayout buttons) {
				UpDialog.this.setButtons(buttons);
			}
		};
		Window window = getWindow();
		// A window feature must be requested before setContentView, or Android throws.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		// With cancel disabled, Back reaches onKeyDown below and is handled there.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setContentView(frame);
		// Constructing an UpDialog displays it; callers do not call show() themselves.
		show();
		WindowManager.LayoutParams attr = window.getAttributes();
		attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attr.windowAnimations = android.R.style.Animation_Translucent;
		attr.alpha = 1;
		attr.gravity = Gravity.CENTER;
		// MATCH_PARENT in both directions makes the dialog cover the screen.
		attr.width = WindowManager.LayoutParams.MATCH_PARENT;
		attr.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(attr);	    
	}
    
    
    
    //Events========================================================================================
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key; only unhandled keys fall to default.
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:					
			// Only the topmost layer closes per press: with a message and a custom view both
			// shown, the first Back hides the message and the second hides the custom view.
			if (isProgressShowing()) {
				//Back is ignored while progress is showing.
			} else if (isMessageShowing()) {
				hideMessage();
			} else if (isCustomShowing()) {
				hideCustom();
			} else if (isFullscreenShowing()) {
				hideFullscreen();
			} else if (dismissRunnable != null) {
				dismissRunnable.run();
			} else {
				dismiss();
			}
		return true;
		
		// The Menu key opens the same list as the title-bar menu button.
		case KeyEvent.KEYCODE_MENU:
			final UpListLayout list = getDropDownView();
			if (list != null) showCustom(list, null, false);
		return true;
		
		case KeyEvent.KEYCODE_SEARCH:
		// Search is consumed and does nothing.
		return true;
			
		default: return false;
		}
	}
	
	
	
	//Progress indicator============================================================================
	public static class ProgressIndicator extends FrameLayout {
		public final ProgressBar progress;
		public final ImageButton button;
		public ProgressIndicator(final Context context) {
			super(context);
			// Transparent background, so only the spinner or icon shows.
			setBackgroundColor(0);
			int padding = (int)SmbActivity.scale(5);
			setPadding(padding, padding, padding, padding);
			
			progress = new ProgressBar(context);
			addView(progress, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// Hidden until setProgressIndicator gives it an icon and action.
			button = new ImageButton(context, R.drawable.attention, null);
			button.setVisibility(View.GONE);
			addView(button, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}
    
    /**
     * Switches to spinner mode and drops any earlier click action so the hidden button can't fire.
     */
    public final void showProgressIndicator() {
    	((Activity)(context)).runOnUiThread(new Runnable() {
    		public void run() {
    			progressIndicator.button.setVisibility(View.GONE);
    			progressIndicator.button.setClickRunnable(null);
    			progressIndicator.progress.setVisibility(View.VISIBLE);
    			progressIndicator.setVisibility(View.VISIBLE);
    		}
    	});
    }
    public final void hideProgressIndicator() {
    	((Activity)(context)).runOnUiThread(new Runnable() {
    		public void run() {
    			// INVISIBLE rather than GONE keeps its slot, so the title doesn't shift when the
    			// indicator toggles.
    			progressIndicator.setVisibility(View.INVISIBLE);
    		}
    	});
    }
    /**
     * Switches to button mode: the spinner goes GONE and the icon shows with the given action.
     */
    public final void setProgressIndicator(final Drawable drawable, final Runnable runnable, final boolean newThread) {
    	((Activity)(context)).runOnUiThread(new Runnable() {
    		public void run() {
    			progressIndicator.progress.setVisibility(View.GONE);
    			progressIndicator.button.setImageDrawable(drawable);
    			final Runnable clickRunnable;
    			// With newThread, each click starts its own thread, so a slow runnable never
    			// blocks the UI; two clicks run it twice at once.
    			if (newThread) {
	    			clickRunnable = new Runnable() {
	    				public void run() {
	    					new Thread() {
	    						public void run() {
	    							// A null runnable makes the click a no-op here.
	    							if (runnable != null) runnable.run();
	    						}
	    					}.start();
	    				}
	    			};
    			} else {
    				clickRunnable = runnable;
    			}
    			progressIndicator.button.setClickRunnable(clickRunnable);
    			progressIndicator.button.setVisibility(View.VISIBLE);
    			progressIndicator.setVisibility(View.VISIBLE);
    		}
    	});
    }
    
    
    
    //Layout========================================================================================
    public final void showProgress() {
    	((Activity)(context)).runOnUiThread(new Runnable() {
    		public void run() {
    			// The frame's progress layer is what isProgressShowing() reports, which makes Back
    			// ignored.
    			frame.showProgress();
    		}
    	});
    }
    public void showProgress(final String info) {
    	((Activity)(context)).runOnUiThread(new Runnable() {
    		public void run() {
    			frame.showProgress(info);
    		}
    	});
    }
    public final void hideProgress() {
    	((Activity)(context)).runOnUiThread(new Runnable() {
    		public void run() {
    			frame.hideProgress();
    		}
    	});
    }
    /**
     * Reads the frame right away, so a show or hide still queued for the UI thread may not be
     * reflected yet.
     */
    public boolean isProgressShowing() {
    	return frame.isProgressShowing();
    }
    
    
    
    public final void showMessage(final String info) {
    	((Activity)(context)).runOnUiThread(new Runnable() {
    		public void run() {
    			frame.showMessage(info);
    		}
    	});
    }
    public final void hideMessage() {
    	((Activity)(context)).runOnUiThread(new Runnable() {
    		public void run() {
    			frame.hideMessage();
    		}
    	});
    }
    public boolean isMessageShowing() {
    	return frame.isMessageShowing();
    }
    
    
    
    public final void showConfirm(final String info, final Runnable confirmRunnable) {
    	((Activity)(context)).runOnUiThread(new Runnable() {
    		public void run() {
    			// No cancel action is given for this overload.
    			frame.showConfirm(info, confirmRunnable, null);
    		}
    	});
    }
    public final void showConfirm(final String info, final Runnable confirmRunnable, final Runnable cancelRunnable) {
    	((Activity)(context)).runOnUiThread(new Runnable() {
    		public void run() {
    			frame.showConfirm(info, confirmRunnable, cancelRunnable);
    		}
    	});
    }
    public final void hideConfirm() {
    	((Activity)(context)).runOnUiThread(new Runnable() {
    		public void run() {
    			frame.hideConfirm();
    		}
    	});
    }
    
    
    
    /**
     * Receives the text the user entered in a prompt.
     */
    public static abstract class OnPromptReturn {
		public abstract void run(final String value);
	}
	
	public final void showPrompt(final String info, final String defaultValue, final boolean singleLine, final OnPromptReturn onPromptReturn) {
		((Activity)(context)).runOnUiThread(new Runnable() {
    		public void run() {
    			frame.showPrompt(info, defaultValue, singleLine, onPromptReturn);
    		}
    	});
	}
	
	public final void hidePrompt() {
		((Activity)(context)).runOnUiThread(new Runnable() {
    		public void run() {
    			frame.hidePrompt();
    		}
    	});
	}
	
	
	
	public final void showCustom(final View custom, final Runnable beforeShowingRunnable) {
		((Activity)(context)).runOnUiThread(new Runnable() {
    		public void run() {
    			frame.showCustom(custom, beforeShowingRunnable);
    		}
    	});
	}
	/**
	 * The menu button and Menu key use this overload with no body action and no cancel button.
	 */
	public final void showCustom(final View custom, final Runnable bodyPressedRunnable, final boolean cancelButton) {
		((Activity)(context)).runOnUiThread(new Runnable() {
    		public void run() {
    			frame.showCustom(custom, bodyPressedRunnable, cancelButton);
    		}
    	});
	}
	public final void hideCustom() {
		((Activity)(context)).runOnUiThread(new Runnable() {
    		public void run() {
    			frame.hideCustom();
    		}
    	});
	}
	public boolean isCustomShowing() {
		return frame.isCustomShowing();
	}
	
	
	
	public final void showFullscreen(final View fullscreen) {
		((Activity)(context)).runOnUiThread(new Runnable() {
    		public void run() {
    			frame.showFullscreen(fullscreen);
    		}
    	});
	}

	public final void hideFullscreen() {
		((Activity)(context)).runOnUiThread(new Runnable() {
    		public void run() {
    			frame.hideFullscreen();
    		}
    	});
	}
	public boolean isFullscreenShowing() {
		return frame.isFullscreenShowing();
	}
	
	
	
	/**
	 * The default null hides the menu button and makes the Menu key do nothing; override to return
	 * a list.
	 */
	protected UpListLayout getDropDownView() {
		return null;
	}
	
	
	
	//Customize=====================================================================================
	protected void setTitle(final TextView title) {
		//To be overridden.
	}
	
	/**
	 * Called by the frame while it builds each part; the defaults leave that part empty.
	 */
	protected void setHeader(final LinearLayout header) {
		//To be overridden.
	}
	
	protected void setButtons(final LinearLayout buttons) {
		//To be overridden.
	}
	
	protected void setContent(final LinearLayout content) {
		//To be overridden.
	}
	
	protected void setFooter(final LinearLayout footer) {
		//To be overridden.
	}

    
    
	//Static api====================================================================================
    public void toast(String info) {
    	// Uses the dialog's own context, which must be an Activity.
    	toast(context, info);
    }
    
    public void toast(int id) {
    	toast(context, id);
    }
    
    
    
    /**
     * Callable from any thread; the short toast is made on the UI thread.
     */
    public static void toast(final Context context, final String info) {
    	((Activity)(context)).runOnUiThread(new Runnable() {
    		public void run() {
    	    	Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
    		}
    	});
    }
    
    public static void toast(final Context context, final int id) {
    	((Activity)(context)).runOnUiThread(new Runnable() {
    		public void run() {
    	    	Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
    		}
    	});
    }
    


    public static void alert(final Context context, final String message) {
    	// Uses the app's alert string as the title.
    	alert(context, context.getString(R.string.alert), message);
    }
    
    /**
     * The message is parsed as HTML, so markup such as <b> renders and plain text containing angle
     * brackets may change.
     */
    public static void alert(final Context context, final String title, final String message) {
    	((Activity)(context)).runOnUiThread(new Runnable() {
    		public void run() {
    			final AlertDialog dialog = new AlertDialog.Builder(context).create();
    			dialog.setIcon(R.drawable.icon);
    			dialog.setTitle(title);
    			dialog.setMessage(Html.fromHtml(message));
    			dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface d, int which) {
    					d.dismiss();
    				}
    			});
    			dialog.show();
    		}
       	});
    }
    
    /**
     * Uses the platform OK and Cancel labels, with no cancel action.
     */
    public static void confirm(final Context context, final String title, final String message, final Runnable confirmRunnable) {
    	final Resources r = ((Activity)(context)).getResources();
    	confirm(context, title, message, r.getString(android.R.string.ok), r.getString(android.R.string.cancel), confirmRunnable, null);
    }
    
    /**
     * A null confirmText or cancelText leaves that button out.
     */
    public static void confirm(final Context context, final String title, final String message, final String confirmText, final String cancelText, final Runnable confirmRunnable, final Runnable cancelRunnable) {
    	((Activity)(context)).runOnUiThread(new Runnable() {
    		public void run() {
    			final AlertDialog dialog = new AlertDialog.Builder(context).create();
    			dialog.setIcon(R.drawable.icon);
    			dialog.setTitle(title);
    			dialog.setMessage(message);
    			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
    				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    					// Consumes only the Search key; all other keys keep their default
    					// handling, including Back.
    					return keyCode == KeyEvent.KEYCODE_SEARCH;
    				}
    			});
    			if (confirmText != null) {
    				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, confirmText, new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface d, int which) {
    						// The dialog is dismissed before the action runs, so the action sees
    						// it already closed.
    						d.dismiss();
    						if (confirmRunnable != null) confirmRunnable.run();
    					}
    				});
    			}
    			if (cancelText != null) {
    				dialog.setButton(AlertDialog.BUTTON_POSITIVE, cancelText, new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface d, int which) {
    						d.dismiss();
    						if (cancelRunnable != null) cancelRunnable.run();
    					}
    				});
    			}
    			dialog.show();
    		}
    	});
    }

    
    
}
