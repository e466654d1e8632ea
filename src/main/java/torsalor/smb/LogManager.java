/*
 * Shows a dialog that lists the log files in the storage log directory, each labelled with a date
 * read from its file name. setContent builds a ListView whose adapter reads mLogs directly, and
 * readLogs refills and sorts that list. Tapping a row opens the file's entries fullscreen. A long
 * press offers deleting that file or clearing the whole directory, and each delete re-reads the
 * list, notifies the adapter and scrolls to the last row. LogList splits a file into entries that
 * begin with "[", and setLogItem parses each entry into time, level, tag and message.
 */
package torsalor.smb;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import torsalor.up.standard.UpDialog;
import torsalor.up.standard.UpLineLayout;
import torsalor.up.standard.UpListLayout;

public class LogManager extends UpDialog {
	
	public LogManager(SmbLayout layout) {
		super(layout, false);
		frame.title.setText(R.string.log);
	}
	
	private ArrayList<String> mLogs;
	private ListView listView;
	private BaseAdapter adapter;
	@Override
	protected void setContent(LinearLayout parent) {
		mLogs = new ArrayList<String>();
		readLogs();
		listView = new ListView(context);
		listView.setCacheColorHint(Color.WHITE);
		listView.setBackgroundColor(Color.WHITE);
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {return mLogs.size();}
			@Override
			public Object getItem(int index) {return index;}
			@Override
			public long getItemId(int index) {return index;}
			@Override
			public View getView(int index, View view, ViewGroup parent) {
				// Recycled rows are reused as they are; value, tap and long-press actions are all
				// reset below for the current item, so the no-op runnable only stands until then.
				if (view==null) view = new UpLineLayout(context, null, "", R.drawable.next, new Runnable() { @Override public void run() {}});
				final String item = mLogs.get(index);
				((UpLineLayout)view).setValue(getDate(item));
				((UpLineLayout)view).setRunnable(new Runnable() { @Override public void run() {openLog(item);}});
				((UpLineLayout)view).setLongPress(new OnMotionEvent() { @Override public void run(MotionEvent event) {
					final UpListLayout list = new UpListLayout(context);
					list.addLine(R.string.delete, new Runnable() {@Override public void run() {
						hideCustom();
						Storage.removeFiles(item);
						readLogs();
						adapter.notifyDataSetChanged();
						// Scrolls to the last path in sort order.
						listView.setSelection(mLogs.size()-1);
					}});
					list.addLine(R.string.clear, new Runnable() {@Override public void run() {
						hideCustom();
						showConfirm(context.getString(R.string.help_clear), new Runnable() {@Override public void run() {
							showProgress(context.getString(R.string.msg_deletefile_progress));
							// Deleting the whole log directory runs off the UI thread; the list is
							// re-read and refreshed back on it, where the adapter reads it.
							new Thread() {@Override public void run() {
								Storage.removeFiles(Storage.getLogDir());
								hideProgress();
								((Activity)context).runOnUiThread(new Runnable() {@Override public void run() {
									readLogs();
									adapter.notifyDataSetChanged();
									listView.setSelection(mLogs.size()-1);
								}});
							}}.start();
						}});
					}});
					showCustom(list, null, false);
				}});
				return view;
			}
		};
		listView.setAdapter(adapter);
		parent.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		listView.setSelection(mLogs.size()-1);
	}
	
	private String getDate(String log) {
		String item = log.substring(log.lastIndexOf("/")+1);
		item = item.substring(0, item.indexOf("."));
		String year = item.substring(0, 4);
		String month = item.substring(4, 6);
		if (month.startsWith("0")) month = month.substring(1);
		String day = item.substring(6);
		if (day.startsWith("0")) day = day.substring(1);
		return new StringBuilder(year).append(context.getString(R.string.year)).append(month).append(context.getString(R.string.month)).append(day).append(context.getString(R.string.date)).toString();
	}
	
	private void openLog(String log) {
		final LogList logList = new LogList(context, log);
		final ListView listView = new ListView(context);
		listView.setBackgroundColor(Color.WHITE);
		listView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {return logList.size();}
			@Override
			public Object getItem(int index) {return index;}
			@Override
			public long getItemId(int index) {return index;}
			@Override
			public View getView(int index, View view, ViewGroup parent) {
				if (view==null) view = new SmbItemView(context);
				setLogItem((SmbItemView)view, logList.get(index)); 
				return view;
			}
		});
		showFullscreen(listView);
	}
	
	private void setLogItem(SmbItemView view, String item) {
		try {
			// Parses "[time] [level] [tag]message": drop the leading "[", cut each field up to
			// "]", then skip "] " (two characters). For example "[10:00] [Error] [Net] lost" gives
			// "10:00", "Error", "Net" and the message " lost". A missing "]" makes indexOf return
			// -1 and substring throw.
			item = item.substring(1);
			String time = item.substring(0, item.indexOf("]"));
			item = item.substring(item.indexOf("]")+2);
			String level = item.substring(0, item.indexOf("]"));
			item = item.substring(item.indexOf("]")+2);
			String tag = item.substring(0, item.indexOf("]"));
			item = item.substring(item.indexOf("]")+1);
			// Exception is shown in red, Error in orange, and any other level in the default blue,
			// all matched without regard to case.
			String color = "#0098C4";
			if (level.equalsIgnoreCase("Exception")) {
				color = "#F82525";
			} else if (level.equalsIgnoreCase("Error")) {
				color = "#FF8040";
			}
			view.set(level, Color.parseColor(color), time, item, tag);
			final String content = item;
			// Tapping a row copies only the message, without time, level or tag.
			view.setRunnable(new Runnable() {@Override public void run() {
				Storage.copyText(context, content);
			}});
		} catch (Exception e) {
			// malformed log entries are left as they are
		}
	}
	
	private void readLogs() {
		// Cleared first so that repeated calls do not add duplicates; a missing directory leaves
		// the list empty.
		mLogs.clear();
		File dstDir = new File(Uri.parse(Storage.getLogDir()).getPath());
		if (!dstDir.exists()||!dstDir.isDirectory()) return;
		String[] filenames = dstDir.list();
		for (int i=0; i<filenames.length; i++) {
			String filename = new StringBuilder("file://").append(dstDir.getAbsolutePath()).append("/").append(filenames[i]).toString();
			mLogs.add(filename);
		}
		Collections.sort(mLogs, Collator.getInstance(Locale.CHINA));
	}
	
	public static class LogList {
        private final ArrayList<String> logList = new ArrayList<String>();
        
        public LogList(Context context, String filepath) {
			byte[] content = Utilities.getContent(filepath);
			if (content==null) return;
			// Decodes with the platform default charset.
			String text = new String(content);
			text = text.replace("\r", "");
			// Splitting only where a line starts with "[" keeps multi-line messages in one entry.
			// The split consumes the "[" of every entry after the first, and it is restored below,
			// e.g. "[a] x\n[b] y" becomes "[a] x" and "[b] y". Blank pieces are skipped, and a
			// file whose content is null gives an empty list.
			String[] list = text.split("\n\\[");
			for (int i=0; i<list.length; i++) {
				if ((list[i]==null)||list[i].trim().equals("")) continue;
				String item = list[i];
				if (!item.startsWith("[")) item = "["+item;
				logList.add(item);
			}
        }
        
        public String get(int position) {
        	return logList.get(position);
        }
        
        public int size() {
        	return logList.size();
        }
        
	}

}
