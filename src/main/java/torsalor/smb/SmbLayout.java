package torsalor.smb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import torsalor.file.FileManager;
import torsalor.jcifs.JcifsHistory;
import torsalor.jcifs.JcifsViewer;
import torsalor.up.standard.UpButtonBar;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.UpDialogLayout;
import torsalor.up.standard.UpLine;
import torsalor.up.standard.UpLineInput;
import torsalor.up.standard.UpListLayout;
import torsalor.up.standard.widget.FrameButton;

public class SmbLayout extends UpDialogLayout {
	
	public final Context context;
    
    /**
     * The same User backs the history store created next.
     */
    public final User user;
    
    private ListView historyView;
    private BaseAdapter historyAdapter;
    
    private JcifsLayout jcifsLayout;
	
	private JcifsHistory jcifsHistory;
	
	public SmbLayout(final Context context) {
		super(context, false);
		this.context = context;
		
		user = new User(context);
		jcifsHistory = new JcifsHistory(user);
        
		final int smallPadding = (int)SmbActivity.scale(7);
        final int normalPadding = (int)SmbActivity.scale(10);
        titleLayout.setPadding(normalPadding, smallPadding, normalPadding, smallPadding);
        title.setText(R.string.app_name);
        
        content.setBackgroundColor(Color.WHITE);
        content.setOrientation(LinearLayout.VERTICAL);
        
        // The adapter reads jcifsHistory.items on every call, so each change to the list is
        // followed by save and notifyDataSetChanged, as the handlers below do.
        historyAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return jcifsHistory.items.size();
			}
			@Override
			public Object getItem(int position) {
				// getItem returns the position, not the history entry.
				return position;
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// Rows are reused, so each bind below resets the text and both callbacks.
				if (convertView == null) convertView = new SmbItemView(context);
				final SmbItemView view = (SmbItemView)convertView;
				// When the position is past the end of the list, the row is returned showing
				// whatever it held before.
				if (position < jcifsHistory.items.size()){
	        		final JcifsHistory.JcifsHistoryItem item = jcifsHistory.items.get(position);
					// The title is username@ip and the footer is the saved time; content is null,
					// so that line is hidden.
					view.set("smb", Color.parseColor("#4394BC"), item.username + "@" + item.ip, null, Storage.getStandardTime(item.date));
					view.setRunnable(new Runnable() {
						@Override
						public void run() {
							jcifsLayout.set(item);
						}
					});
					view.setLongPress(new UpDialog.OnMotionEvent() {
						@Override
						public void run(MotionEvent motionEvent) {
							final UpListLayout listLayout = new UpListLayout(context);
							// Delete removes the entry at the position this row was bound to,
							// saves, and refreshes the list.
							listLayout.addLine(R.string.delete, new Runnable(){
								@Override
								public void run() {
									hideCustom();
									jcifsHistory.items.remove(position);
									jcifsHistory.save();
									historyAdapter.notifyDataSetChanged();
								}
							});
							// Clear removes all entries, then saves and refreshes the same way.
							listLayout.addLine(R.string.clear, new Runnable(){
								@Override
								public void run() {
									hideCustom();
									jcifsHistory.items.clear();
									jcifsHistory.save();
									historyAdapter.notifyDataSetChanged();
								}
							});
							showCustom(listLayout, null, false);
						}
					});
	        	}
				return convertView;
			}
        };
		historyView = new ListView(context);
		historyView.setCacheColorHint(Color.WHITE);
		historyView.setBackgroundColor(Color.WHITE);
		historyView.setAdapter(historyAdapter);
		content.addView(historyView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
		
		// Starts hidden; the delayed post at the end of the constructor shows it.
		jcifsLayout = new JcifsLayout(context);
		jcifsLayout.setVisibility(GONE);
		header.setBackgroundColor(Color.WHITE);
		header.addView(jcifsLayout);
		
        final UpButtonBar buttonsLayout = new UpButtonBar(context);
        
        final FrameButton downloadmanager = new FrameButton(context, R.drawable.button_light, R.string.download, new Runnable(){
			@Override
			public void run() {
				new DownloadManager(SmbLayout.this);
			}
		});
        downloadmanager.textView.setTextColor(Color.DKGRAY);
        downloadmanager.textView.setTextSize(12);
        downloadmanager.setPadding(smallPadding, 0, smallPadding, 0);
        final FrameButton filemanager = new FrameButton(context, R.drawable.button_light, R.string.file, new Runnable(){
			@Override
			public void run() {
				new FileManager(SmbLayout.this);
			}
		});
        filemanager.textView.setTextColor(Color.DKGRAY);
        filemanager.textView.setTextSize(12);
        filemanager.setPadding(smallPadding, 0, smallPadding, 0);
        final FrameButton wifi = new FrameButton(context, R.drawable.button_light, "WiFi", new Runnable(){
			@Override
			public void run() {
				Intent intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
				context.startActivity(intent);
			}
		});
        wifi.textView.setTextColor(Color.DKGRAY);
        wifi.textView.setTextSize(12);
        wifi.setPadding(smallPadding, 0, smallPadding, 0);
        final FrameButton help = new FrameButton(context, R.drawable.button_light, R.string.help, new Runnable(){
			@Override
			public void run() {
	    		showHelp();
			}
		});
        help.textView.setTextColor(Color.DKGRAY);
        help.textView.setTextSize(12);
        help.setPadding(smallPadding, 0, smallPadding, 0);
        // Nothing happens when the address is blank or fails Utilities.isIpAddress; a message is
        // shown only when WiFi is off.
        final UpButtonBar.UpButton ok = new UpButtonBar.UpButton(getContext(), android.R.string.ok, new Runnable(){
			@Override
			public void run() {
				final WifiManager wifiManager = (WifiManager)getContext().getSystemService(Context.WIFI_SERVICE);
				if (!wifiManager.isWifiEnabled()){
					showMessage(getContext().getString(R.string.jcifs_wifi));
				}else{
					final String ip = jcifsLayout.ipInput.getValue();
					if (ip != null && !ip.trim().equals("") && Utilities.isIpAddress(ip)){
						final String username = jcifsLayout.usernameInput.getValue();
						final String password = jcifsLayout.passwordInput.getValue();
						final String domain = jcifsLayout.domainInput.getValue();
						// The history is updated and saved before the viewer is opened.
						jcifsHistory.update(ip, domain, username, password);
						jcifsHistory.save();
						historyAdapter.notifyDataSetChanged();
						
						String url = "smb://";
						if (domain != null && !domain.trim().equals("")) url += (domain + ";");
						if (username != null && !username.trim().equals("")) url += (username + ":");
						if (password != null && !password.trim().equals("")) url += (password + "@"); 
						else if ((username != null && !username.trim().equals("")) || (domain != null && !domain.trim().equals(""))) url += "@";
						url += ip + "/";
						JcifsViewer.load(SmbLayout.this, url);
					}
				}
			}
		});
        ok.textView.setTextSize(14);
        // The four weighted buttons share one params object, while OK gets a fixed scaled size:
        // 240 by 108 px at density 3.0.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int)SmbActivity.scale(45), 1);
		buttonsLayout.addView(help, params);
		buttonsLayout.addView(wifi, params);
		buttonsLayout.addView(downloadmanager, params);
		buttonsLayout.addView(filemanager, params);
		buttonsLayout.addView(ok, new LinearLayout.LayoutParams((int)SmbActivity.scale(120), (int)SmbActivity.scale(54)));
        
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.addView(new UpLine(context));
        footer.addView(buttonsLayout);
        
        // The form becomes visible about 100 ms after construction, posted to the looper of the
        // thread that built the layout.
        new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				jcifsLayout.setVisibility(View.VISIBLE);
			}
		}, 100);
	}
	
	/**
	 * The connection form; the OK handler in the enclosing layout reads its fields directly.
	 */
	public class JcifsLayout extends LinearLayout{
		/**
		 * The address, user name, password and domain fields, in that on-screen order.
		 */
		private final UpLineInput ipInput, usernameInput, passwordInput, domainInput;
		
		public JcifsLayout(Context context){
			super(context);
			
			setOrientation(VERTICAL);
			setBackgroundColor(Color.WHITE);
			
			//ip
			ipInput = new UpLineInput(context, R.string.ip, "ip", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            
            //username
            usernameInput = new UpLineInput(context, R.string.username, "username", "", InputType.TYPE_CLASS_TEXT);
            
            //password
            passwordInput = new UpLineInput(context, R.string.password, "password", "", InputType.TYPE_CLASS_TEXT);
            
            //domain
            domainInput = new UpLineInput(context, R.string.domain, context.getString(R.string.jcifs_domain), "", InputType.TYPE_CLASS_TEXT);
            
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            addView(ipInput, params);
            addView(new UpLine(context));
            addView(usernameInput, params);
            addView(new UpLine(context));
            addView(passwordInput, params);
            addView(new UpLine(context));
            addView(domainInput, params);
            addView(new UpLine(context));
            
            // Reuses the children's params, so the form fills the header's width.
            this.setLayoutParams(params);
		}
		
		/**
		 * Copies all four fields of a history entry into the form, overwriting what was typed.
		 */
		public void set(JcifsHistory.JcifsHistoryItem item){
			ipInput.setValue(item.ip);
			usernameInput.setValue(item.username);
			passwordInput.setValue(item.password);
			domainInput.setValue(item.domain);
		}
	}
	
	public void showHelp() {
		showMessage(context.getString(R.string.jcifs_user_help));
	}
    
    /**
     * Back closes one overlay at a time: first a message, then the custom panel, then the
     * fullscreen view. The activity finishes only when none is open, and back does nothing while
     * progress is showing. The context must be an Activity for the last branch.
     */
    public void goBack(){
    	if (isProgressShowing()) {
		} else if (isMessageShowing()) {
			hideMessage();
		} else if (isCustomShowing()){
			hideCustom();
		} else if (isFullscreenShowing()){
			hideFullscreen();
		} else {
			((Activity) getContext()).finish();
		}
    }
	
}
