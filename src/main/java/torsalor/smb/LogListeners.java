/*
 * Keeps a list of listeners and passes each log call, carrying one of the three LOG_TYPE codes, to
 * every listener in the order they were added.
 */
package torsalor.smb;

import android.content.Context;

import java.util.ArrayList;

public class LogListeners {
	public static final int LOG_TYPE_ERROR = 0;
	public static final int LOG_TYPE_EXCEPTION = 1;
	public static final int LOG_TYPE_MESSAGE = 2;
	
	private final ArrayList<LogListener> listeners = new ArrayList<LogListener>();
	
	public LogListeners() {}
	
	/**
	 * Duplicates are kept, so a listener added twice runs twice.
	 */
	public void add(LogListener listener) {
		listeners.add(listener);
	}
	
	public void remove(LogListener listener) {
		// Removes one matching entry.
		listeners.remove(listener);
	}
	
	public void clear() {
		listeners.clear();
	}
	
	public void run(Context context, int logType, String message) {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).run(context, logType, message);
		}
	}
	
	abstract public static class LogListener {
		public abstract void run(Context context, int logType, String message);
	}
}
