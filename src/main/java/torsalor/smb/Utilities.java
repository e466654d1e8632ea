package torsalor.smb;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * File, url and text helpers. Every url here is a file:// url.
 */
public class Utilities {
	
	/**
	 * Where a download writes its files and logs its failures.
	 */
	public static interface PageSaveInterface {
		public String getConfigPath(String url);
		public String getHtmlPath(String url);
		public String getFilesDir(String url);
		public void remove(String url);
		public void log(String url, String func, String message);
		public String getNonHtmlPath(String url);
	}
	
	/**
	 * The url without its ?query and #fragment.
	 */
	public static String getCleanedUrl(String url) {
		int end = url.length();
		final int query = url.indexOf("?");
		final int fragment = url.indexOf("#");
		if (query >= 0) end = query;
		// Whichever of ? and # comes first ends the url: "a#b?c" gives "a".
		if (fragment >= 0 && fragment < end) end = fragment;
		return url.substring(0, end);
	}
	
	/**
	 * The lower-cased extension of the last segment, or "" when it has no dot.
	 */
	public static String getExtension(String url) {
		final String cleanedUrl = getCleanedUrl(url);
		// The text after the last "/", which is "" when the url ends with "/".
		final String filename = cleanedUrl.substring(cleanedUrl.lastIndexOf("/") + 1);
		if (!filename.contains(".")) return "";
		// For example, "a.tar.GZ" gives "gz".
		return filename.substring(filename.lastIndexOf(".") + 1).toLowerCase();
	}
	
	/**
	 * Null when the extension has no known type.
	 */
	public static String getMime(String url) {
		final String ext = getExtension(url);
		if (ext.equals("")) return null;
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
	}
	
	public static byte[] getContent(String url) {
		final File file = prepareReadFile(url);
		if (file == null) return null;
		try {
			final InputStream in = new FileInputStream(file);
			// The buffer is sized from the file length as it is when read begins.
			final byte[] content = new byte[(int) file.length()];
			int read = 0;
			while (read < content.length) {
				final int length = in.read(content, read, content.length - read);
				if (length < 0) break;
				read += length;
			}
			in.close();
			return content;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Replaces the file with the bytes, making its folders first.
	 */
	public static boolean putContent(String url, byte[] content) {
		final File file = prepareWriteFile(url);
		if (file == null) return false;
		try {
			final OutputStream out = new FileOutputStream(file);
			out.write(content);
			out.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Copies one file.
	 */
	public static boolean copy(String fromUrl, String toUrl) {
		final File from = prepareReadFile(fromUrl);
		if (from == null) return false;
		final File to = prepareWriteFile(toUrl);
		if (to == null) return false;
		try {
			final InputStream in = new FileInputStream(from);
			final OutputStream out = new FileOutputStream(to);
			final byte[] buffer = new byte[64 * 1024];
			int length;
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			in.close();
			out.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * An existing readable file, or null.
	 */
	public static File prepareReadFile(String url) {
		if (url == null) return null;
		final File file = new File(Uri.parse(url).getPath());
		return (file.isFile() && file.canRead()) ? file : null;
	}
	
	/**
	 * The file with its folders made, ready to be written, or null.
	 */
	public static File prepareWriteFile(String url) {
		if (url == null) return null;
		final File file = new File(Uri.parse(url).getPath());
		final File parent = file.getParentFile();
		// A bare name with no parent folder, or a folder at the path, gives null.
		if (parent == null || file.isDirectory()) return null;
		if (!parent.exists() && !parent.mkdirs()) return null;
		// An existing file must be writable itself, and a new one needs a writable folder.
		if (file.exists() ? !file.canWrite() : !parent.canWrite()) return null;
		return file;
	}
	
	public static String getDateAndTime() {
		return Storage.getStandardTime();
	}
	
	public static int getInt(String s, int defaultValue) {
		try {
			// Trims first, so " 42 " gives 42. Null or non-numeric text gives the default.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	public static long getLong(String s, long defaultValue) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	/**
	 * A dotted IPv4 address: four numbers from 0 to 255.
	 */
	public static boolean isIpAddress(String s) {
		if (s == null || !s.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return false;
		for (String part : s.split("\\.")) {
			if (Integer.parseInt(part) > 255) return false;
		}
		return true;
	}
	
	/**
	 * The hex MD5 of the text, in lower case when lowerCase is true, otherwise in upper case.
	 */
	public static String md5(String s, boolean lowerCase) {
		try {
			final byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			final StringBuilder hex = new StringBuilder();
			// Formatter prints a byte as unsigned, so -1 gives "ff" and not a longer form.
			for (byte b : digest) hex.append(String.format(lowerCase ? "%02x" : "%02X", b));
			return hex.toString();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Splits "k=v;k2=v2" pairs at the first key-value separator of each item; items without one
	 * are skipped. With trim true, keys and values are trimmed.
	 */
	public static HashMap<String, String> string2map(String s, String itemSeparator, String keyValueSeparator, boolean trim) {
		final HashMap<String, String> map = new HashMap<String, String>();
		if (s == null) return map;
		// Quoted so that separators such as "." or "|" are taken literally.
		for (String item : s.split(Pattern.quote(itemSeparator))) {
			final int index = item.indexOf(keyValueSeparator);
			if (index < 0) continue;
			String key = item.substring(0, index);
			// The value keeps any later separators: "a=b=c" maps a to "b=c". For a repeated key,
			// the last item wins.
			String value = item.substring(index + keyValueSeparator.length());
			if (trim) {
				key = key.trim();
				value = value.trim();
			}
			map.put(key, value);
		}
		return map;
	}
}
