/*
 * Keeps a list of remembered logins (ip, domain, user name, password and time of use), loaded from
 * and saved to jcifs.cfg under the app root. Each entry is one line of escaped key=value pairs,
 * and the whole text goes through the User's decode on load and encode on save. The constructor
 * loads the list and sorts it newest first, update replaces a matching entry with a fresh one, and
 * save writes the list back. items is public, and changes to it reach the file only when save
 * runs.
 */
package torsalor.jcifs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import torsalor.smb.Escape;
import torsalor.smb.Storage;
import torsalor.smb.User;
import torsalor.smb.Utilities;

public class JcifsHistory {

    /**
     * Orders the newest date first. Dates 100 and 200 give a diff of 100 and a result of 1, so the
     * item dated 200 sorts ahead.
     */
    public static class  ComparatorForJcifsHistoryItem implements Comparator<JcifsHistoryItem> {
        public int compare(JcifsHistoryItem f1, JcifsHistoryItem f2) {
            long diff = f2.date - f1.date;
            return (diff>0? 1:(diff==0?0:-1));
        }
        public boolean equals(Object obj) {
            return true;
        }
    }

    public static class JcifsHistoryItem {
		public final String ip;
		public final String domain;
		public final String username;
		public final String password;
		public final long date;
		/**
		 * Parses one saved line. A missing ip leaves ip null, and the loader drops that item.
		 * Other missing strings become "", and a missing date becomes 0.
		 */
		public JcifsHistoryItem(String str) {
			HashMap<String,String> map = Utilities.string2map(str,";","=",true);
			this.ip = map.containsKey("ip")?Escape.unescape(map.get("ip")):null;
			this.domain = map.containsKey("domain")?Escape.unescape(map.get("domain")):"";
			this.username = map.containsKey("username")?Escape.unescape(map.get("username")):"";
			this.password = map.containsKey("password")?Escape.unescape(map.get("password")):"";
			this.date = map.containsKey("date")?Utilities.getLong(map.get("date"),0):0;
		}
		public JcifsHistoryItem(String ip,String domain,String username,String password) {
			this.ip = ip;
			this.domain = domain;
			this.username = username;
			this.password = password;
			// A new entry is stamped with the current time, which puts it first after sorting.
			this.date = System.currentTimeMillis();
		}
		/**
		 * Returns null when ip is null, and save leaves such items out.
		 */
		public String toString() {
			if (this.ip==null) {
				return null;
			} else {
				String rtn = "";
				rtn = rtn + "ip=" + Escape.escape(this.ip) + ";";
				rtn = rtn + "domain=" + Escape.escape(this.domain) + ";";
				rtn = rtn + "username=" + Escape.escape(this.username) + ";";
				rtn = rtn + "password=" + Escape.escape(this.password) + ";";
				rtn = rtn + "date=" + this.date + ";";
				return rtn;
			}
		}
		/**
		 * Matches on ip, domain and user name only, so a changed password or date still counts as
		 * the same login. An item with a null ip equals nothing.
		 */
		public boolean equals(Object obj) {
			return this.ip==null?false:(!(obj instanceof JcifsHistoryItem))?false:(!this.ip.equals(((JcifsHistoryItem)obj).ip))?false:(!this.domain.equals(((JcifsHistoryItem)obj).domain))?false:(this.username.equals(((JcifsHistoryItem)obj).username));
		}
	}
    
    private final User user;
    public final ArrayList<JcifsHistoryItem> items = new ArrayList<JcifsHistoryItem>();
    
    public JcifsHistory(User user) {
    	this.user = user;
    	String path = getPath();
    	if (path!=null) {
    		byte[] bytes = Utilities.getContent(path);
    		if (bytes!=null) {
	    		// Decoding happens before the text is split into lines, so the stored file holds
	    		// encoded bytes rather than readable lines.
	    		bytes = user.decode(bytes);
	    		String content = new String(bytes);
	    		if (content.trim().length()!=0) {
	    			String[] lines = content.split("\n");
	    			if (lines.length!=0) {
	    				for (int i = 0;i<lines.length;i++) {
							JcifsHistoryItem item = new JcifsHistoryItem(lines[i]);
							if (item.ip!=null) {this.items.add(item);}
	    				}
	    				Collections.sort(this.items,new ComparatorForJcifsHistoryItem());
	    			}
	    		}
    		}
    	}
    }
    
    public void update(String ip,String domain,String username,String password) {
		if (ip!=null) {
			// Stored items equal to the new one are removed, so the fresh password and date take
			// their place.
			JcifsHistoryItem item = new JcifsHistoryItem(ip,domain,username,password);
			for (int i=0;i<items.size();i++) {
				if (item.equals(items.get(i))) {items.remove(i);}
			}
			items.add(item);
			Collections.sort(items,new ComparatorForJcifsHistoryItem());
		}
    }
    
    public void save() {
    	String path = getPath();
    	if (path!=null) {
    		String rtn = "";
    		for (int i=0;i<items.size();i++) {
    			String str = items.get(i).toString();
    			if (str!=null) {
    				// Lines are joined with "\n" and no trailing newline, matching the split in
    				// the constructor.
    				if (!rtn.equals("")) {rtn = rtn + "\n";}
    				rtn = rtn + str;
    			}
    		}
    		byte[] bytes = rtn.getBytes(); 
    		bytes = user.encode(bytes);
    		Utilities.putContent(path,bytes);
    	}
    }
    
    private String getPath() {
    	String root = Storage.getAppRoot();
    	// Without an app root, both loading and saving are skipped.
    	return (root==null)?null:(root + "/jcifs.cfg");
    }

}
