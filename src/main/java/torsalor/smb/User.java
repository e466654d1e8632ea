/*
 * Keeps a context and passes data through encode and decode unchanged, returning the same array.
 */
package torsalor.smb;

import android.content.Context;

public class User {
	
	public final Context context;
	
	public User(final Context context) {
		this.context = context;
	}
	
	public byte[] encode(final byte[] data) {
		return data;
	}
	
	public byte[] decode(final byte[] data) {
		return data;
	}

}
