package torsalor.smb;

/**
 * The JavaScript escape() and unescape() forms: letters, digits and @*_+-./ stay, other chars
 * below 256 become %XX and the rest %uXXXX. Null stays null.
 */
public class Escape {
	
	private static final String UNESCAPED = "@*_+-./";
	
	public static String escape(String s) {
		if (s == null) return null;
		final StringBuilder rtn = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || UNESCAPED.indexOf(c) >= 0) {
				rtn.append(c);
			} else if (c < 256) {
				// For example, a space becomes %20 and 0xE9 becomes %E9.
				rtn.append(String.format("%%%02X", (int) c));
			} else {
				// For example, U+20AC becomes %u20AC.
				rtn.append(String.format("%%u%04X", (int) c));
			}
		}
		return rtn.toString();
	}
	
	/**
	 * A % that starts no valid sequence is kept as it is.
	 */
	public static String unescape(String s) {
		if (s == null) return null;
		final StringBuilder rtn = new StringBuilder();
		int i = 0;
		while (i < s.length()) {
			final char c = s.charAt(i);
			if (c == '%') {
				// The %uXXXX form is tried before %XX. A "%u" without four hex digits fails both
				// checks and stays as typed.
				if (i + 6 <= s.length() && s.charAt(i + 1) == 'u' && isHex(s, i + 2, 4)) {
					rtn.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
					i += 6;
					continue;
				}
				if (i + 3 <= s.length() && isHex(s, i + 1, 2)) {
					rtn.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
					i += 3;
					continue;
				}
			}
			rtn.append(c);
			i++;
		}
		return rtn.toString();
	}
	
	private static boolean isHex(String s, int start, int length) {
		for (int i = start; i < start + length; i++) {
			// Character.digit takes both cases, so %e9 and %E9 decode alike.
			if (Character.digit(s.charAt(i), 16) < 0) return false;
		}
		return true;
	}
}
