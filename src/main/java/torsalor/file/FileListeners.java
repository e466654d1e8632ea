package torsalor.file;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;
import java.util.List;

import torsalor.smb.DownloadManager;
import torsalor.smb.MediaStoreCache;
import torsalor.smb.R;
import torsalor.smb.SmbActivity;
import torsalor.smb.SmbLayout;
import torsalor.smb.Storage;
import torsalor.smb.Utilities;
import torsalor.up.standard.UpDialog;

public class FileListeners {
	
	public static final String ICON_FILES = "gal:resource://file_gal;mdc:resource://file_mdc;ebo:resource://file_ebo;imz:resource://file_imz;apk:resource://file_apk;"
		+ "js:resource://file_js;css:resource://file_css;html:resource://file_html;htm:resource://file_html;xml:resource://file_html;"
		+ "3gp:resource://file_video;3gpp:resource://file_video;mp4:resource://file_video;wmv:resource://file_video;"
		+ "3ga:resource://file_audio;amr:resource://file_audio;mp3:resource://file_audio;wma:resource://file_audio;ogg:resource://file_audio;"
		+ "txt:resource://file_txt;cfg:resource://file_txt;log:resource://file_txt;php:resource://file_txt;jsp:resource://file_txt;asp:resource://file_txt;java:resource://file_txt;"
		+ "swf:resource://file_swf;pdf:resource://file_pdf;"
		+ "doc:resource://file_word;ppt:resource://file_ppt;pps:resource://file_ppt;xls:resource://file_xls;docx:resource://file_word;pptx:resource://file_ppt;xlsx:resource://file_xls;"
		+ "zip:resource://file_zip;gz:resource://file_zip;gzip:resource://file_zip;";
	
	/**
	 * Each branch decides whether the path is handled in-app or sent elsewhere, and most failures
	 * to open end in the same cant-open toast. The scheme tests use a lowercased cleaned copy,
	 * while the file lookups and viewers get the trimmed original path, so the case of the path is
	 * kept.
	 */
	public static void popup(final SmbLayout upLayout, final String filepath) {
		final Runnable cantOpenRunnable = new Runnable() {
			@Override
			public void run() {
				UpDialog.toast(upLayout.getContext(), R.string.msg_cant_open);
			}
		};
		
		if (filepath == null) {
			cantOpenRunnable.run();
			return;
		}
		
		final String path = filepath.trim();
		
		final String check = Utilities.getCleanedUrl(path).toLowerCase();
		final String ext = Utilities.getExtension(path);
		
		// While DownloadManager.isOpen is set, a second request does nothing, so only one manager
		// is opened.
		if (check.equals(DownloadManager.SHORTCUT)) {
			if (!DownloadManager.isOpen) {
				new DownloadManager(upLayout);
			}
		}
		else if (check.startsWith("file://")) {
			File f = new File(Uri.parse(path).getPath());
			if (!f.exists()) {
				UpDialog.toast(upLayout.getContext(), R.string.error_filenotfound);
			}
			else if (f.isDirectory()) {
				new FileManager(upLayout, path);
			}
			else if (ext == null || ext.trim().equals("")) {
				cantOpenRunnable.run();
			}
			else if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png")) {
				ImageViewer.view(upLayout, path);
			}
			else if (ext.equals("gif")) {
				GifViewer.view(upLayout, path);
			}
			else if (ext.equals("zip")) {
				// Unzipping writes to the file system, so it runs only after the user accepts the
				// confirmation dialog.
				UpDialog.confirm(upLayout.context, upLayout.context.getString(R.string.confirm), upLayout.context.getString(R.string.help_zip), new Runnable() {
					@Override
					public void run() {
						ZipViewer.unZip(upLayout, path, null);
					}
				});
			}
			else if (TextViewer.isViewable(path)) {
				TextViewer.view(upLayout, path);
			}
			else {
				openByOther(upLayout.getContext(), path, cantOpenRunnable);
			}
		}
		else if (check.startsWith("http://") || check.startsWith("https://")) {
			// The MIME type guessed from the path decides the route. Audio, video and application
			// types are downloaded, and an unknown or any other type opens in a browser.
			String mime = Utilities.getMime(path);
			if (mime == null || mime.trim().length() == 0) {
				openLink(upLayout.getContext(), path);
			}
			else if (mime.startsWith("audio") || mime.startsWith("video") || mime.startsWith("application")) {
				Storage.downloadFile(upLayout.getContext(), path, "torsalor.smb", null, mime, 1024 * 1024);
			}
			else {
				openLink(upLayout.getContext(), path);
			}
		}
		else if (check.startsWith("tel:") || check.startsWith("wtai:") || check.startsWith("mailto:") || check.startsWith("sms:") || check.startsWith("smsto:")) {
			openLink(upLayout.getContext(), path);
		}
		else {
			// Any other scheme, or a bare path, is offered to an external app by its MIME type.
			openByOther(upLayout.getContext(), path, cantOpenRunnable);
		}
	}
	
	/**
	 * Maps the URL's scheme to a dial, send-to or view intent and starts it. An empty URL, a URL
	 * with no scheme, or an unlisted scheme returns silently. FLAG_ACTIVITY_NEW_TASK lets a
	 * non-Activity context start the activity. Any exception, such as no app handling the intent,
	 * is swallowed.
	 */
	public final static void openLink(Context context, String url) {
		if (url == null || url.compareTo("") == 0) return;
		
		Uri uri = Uri.parse(url);
		
		String scheme = uri.getScheme();
		
		if (scheme == null) return;
		
		try {
			if (scheme.equals("tel")) {
				Intent i = new Intent();
				i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setAction(Intent.ACTION_DIAL);
				i.setData(uri);
				context.startActivity(i);
			}
			else if (scheme.equals("wtai")) {
				Intent i = new Intent();
				i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setAction(Intent.ACTION_DIAL);
				String newUrl = "tel:" + url.substring(url.indexOf(";") + 1).trim().replace(" ", "").replace("-", "").replace("_", "");
				i.setData(Uri.parse(newUrl));
				context.startActivity(i);
			}
			else if (scheme.equals("mailto")) {
				Intent i = new Intent();
				i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setAction(Intent.ACTION_SENDTO);
				i.setData(uri);
				context.startActivity(i);
			}
			else if (scheme.equals("smsto")) {
				Intent i = new Intent();
				i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setAction(Intent.ACTION_SENDTO);
				i.setData(uri);
				context.startActivity(i);
			}
			else if (scheme.equals("sms")) {
				Intent i = new Intent();
				i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setAction(Intent.ACTION_SENDTO);
				// Turns sms: into smsto: by keeping everything from the first colon, so sms:123
				// becomes smsto:123. It is then sent with ACTION_SENDTO like the smsto branch.
				i.setData(Uri.parse("smsto" + url.substring(url.indexOf(":"))));
				context.startActivity(i);
			}
			else if (scheme.equals("http") || scheme.equals("https")) {
				Intent i = new Intent();
				i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setAction(Intent.ACTION_VIEW);
				i.setData(uri);
				context.startActivity(i);
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Starts a view intent with the URL and its guessed MIME type only if at least one activity
	 * resolves it; otherwise the fallback runs. A null MIME type or any exception also runs the
	 * fallback, and a null fallback makes failure silent. The context must be an Activity, since
	 * it is cast before starting.
	 */
	private static void openByOther(Context context, String url, Runnable cantOpenRunnable) {
		try {
			String mime = Utilities.getMime(url);
			if (mime == null) {
				if (cantOpenRunnable != null) cantOpenRunnable.run();
			}
			else {
				Intent i = new Intent();
				i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setAction(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mime);
				// queryIntentActivities with flags 0 lists the matching activities, and an empty
				// list means no installed app can view this type.
				List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(i, 0);
				if (list.size() > 0) {
					((Activity)context).startActivity(i);
				}
				else {
					if (cantOpenRunnable != null) cantOpenRunnable.run();
				}
			}
		} catch (Exception e) {
			if (cantOpenRunnable != null) cantOpenRunnable.run();
		}
	}
	
	/**
	 * Web links use the extension table with an HTML fallback. Existing local files use the File
	 * overload, which can show thumbnails, and missing local files get the attention icon. Any
	 * other scheme gets the unknown icon. For an existing local file, the context must be an
	 * SmbActivity, because its mediaStore is read.
	 */
	public static Drawable getFileIcon(SmbLayout upLayout, String path) {
		String check = path.toLowerCase().trim();
		Resources r = upLayout.getContext().getResources();
		Drawable icon;
		
		if (check.startsWith("http://") || check.startsWith("https://")) {
			icon = r.getDrawable(getHttpIconRes(path));
		}
		else if (check.startsWith("file://")) {
			File file = new File(Uri.parse(path).getPath());
			if (file.exists()) {
				icon = getFileIcon(upLayout.getContext(), file, ((SmbActivity)upLayout.getContext()).mediaStore);
			}
			else {
				icon = r.getDrawable(R.drawable.attention);
			}
		}
		else {
			icon = r.getDrawable(R.drawable.file_unknown);
		}
		
		return icon;
	}
	
	/**
	 * Folders get the folder icon. Images are looked up in the media store cache first and decoded
	 * from the cached thumbnail with its recorded orientation; if nothing is cached, the image
	 * itself is decoded. Any exception falls back to the extension icon. A path that is neither a
	 * file nor a folder, such as one deleted meanwhile, gets the unknown icon.
	 */
	public static Drawable getFileIcon(Context context, File file, MediaStoreCache mediaStore) {
		Resources r = context.getResources();
		Drawable drawable;
		if (file.isDirectory()) {
			drawable = r.getDrawable(R.drawable.file_folder);
		}
		else if (file.isFile()) {
			String path = file.getAbsolutePath();
			// The extension is the text after the last dot of the absolute path. With no dot,
			// lastIndexOf gives -1 and the whole path is used, which matches no image extension.
			String ext = path.substring(path.lastIndexOf(".") + 1).toLowerCase().trim();
			if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif")) {
				try {
					MediaStoreCache.Thumb thumbnail = mediaStore.getImageThumbnailFromMediaStore(context, file.getAbsolutePath());
					if (thumbnail != null) {
						Bitmap bitmap = ImageViewer.createBitmapBySpecifiedOrientation(thumbnail.path, 90, thumbnail.orientation);
						drawable = new BitmapDrawable(bitmap);
					}
					else {
						Bitmap bitmap = ImageViewer.createBitmapByOrientation("file://" + path, 90);
						drawable = new BitmapDrawable(bitmap);
					}
				} catch (Exception e) {
					drawable = getFileIcon(context, "file://" + file.getAbsolutePath());
				}
			}
			else {
				drawable = getFileIcon(context, "file://" + file.getAbsolutePath());
			}
		}
		else {
			drawable = r.getDrawable(R.drawable.file_unknown);
		}
		return drawable;
	}
	
	public static Drawable getFileIcon(Context context, String url) {
		return context.getResources().getDrawable(getFileIconRes(url));
	}
	
	public static int getHttpIconRes(String url) {
		int rtn = getFileIconRes(url);
		if (rtn == R.drawable.file_unknown) rtn = R.drawable.file_html;
		return rtn;
	}
	
	/**
	 * The lookup ignores case and reads only the last path segment of the cleaned URL, so a dot in
	 * a folder name doesn't count. For example, a.tar.gz gives gz and the zip icon. A name without
	 * a dot, or with an unlisted extension, gets file_unknown.
	 */
	public static int getFileIconRes(String url) {
		int iconRes = R.drawable.file_gal;
		String cleanedUrl = Utilities.getCleanedUrl(url);
		String filename = cleanedUrl.substring(cleanedUrl.lastIndexOf("/") + 1);
		if (filename.contains(".")) {
			String ext = filename.substring(filename.lastIndexOf(".") + 1).toLowerCase();
			if (ext.equals("gal") || ext.equals("gallery")) {
				iconRes = R.drawable.file_gal;
			}
			else if (ext.equals("mdc")) {
				iconRes = R.drawable.file_mdc;
			}		
			else if (ext.equals("ebo") || ext.equals("ebook")) {
				iconRes = R.drawable.file_ebo;
			}
			else if (ext.equals("imz")) {
				iconRes = R.drawable.file_imz;
			}
			else if (ext.equals("apk")) {
				iconRes = R.drawable.file_apk;
			}
			else if (ext.equals("txt")) {
				iconRes = R.drawable.file_txt;
			}
			else if (ext.equals("swf")) {
				iconRes = R.drawable.file_swf;
			}
			else if (ext.equals("pdf")) {
				iconRes = R.drawable.file_pdf;
			}
			else if (ext.equals("js")) {
				iconRes = R.drawable.file_js;
			}
			else if (ext.equals("css")) {
				iconRes = R.drawable.file_css;
			}
			else if (ext.equals("html") || ext.equals("htm") || ext.equals("xml")) {
				iconRes = R.drawable.file_html;
			}
			else if (ext.equals("3gp") || ext.equals("3gpp") || ext.equals("mp4") || ext.equals("wmv")) {
				iconRes = R.drawable.file_video;
			}
			else if (ext.equals("3ga") || ext.equals("amr") || ext.equals("mp3") || ext.equals("wma") || ext.equals("ogg")) {
				iconRes = R.drawable.file_audio;
			}
			else if (ext.equals("doc") || ext.equals("dot") || ext.equals("docx")) {
				iconRes = R.drawable.file_word;
			}
			else if (ext.equals("ppt") || ext.equals("pptx") || ext.equals("pps")) {
				iconRes = R.drawable.file_ppt;
			}
			else if (ext.equals("xls") || ext.equals("xlsx")) {
				iconRes = R.drawable.file_xls;
			}
			else if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif")) {
				iconRes = R.drawable.file_image;
			}
			else if (ext.equals("zip") || ext.equals("gz") || ext.equals("gzip")) {
				iconRes = R.drawable.file_zip;
			}
			else {
				iconRes = R.drawable.file_unknown;
			}
		}
		else {
			iconRes = R.drawable.file_unknown;
		}
		return iconRes;
	}
	
	/**
	 * Picks a tint from the extension in the URL's last segment. Unlike getFileIconRes, the URL is
	 * not cleaned first, so anything after the last dot counts as the extension. Text and web
	 * types share one color, and the listed audio and video types share another. A name with no
	 * dot or another extension gets the default color.
	 */
	public static int getFileHintColor(String url) {
		String filename = url.substring(url.lastIndexOf("/") + 1);
		int color;
		if (filename.contains(".")) {
			String ext = filename.substring(filename.lastIndexOf(".") + 1).toLowerCase();
			if (ext.equals("apk")) {
				color = Color.parseColor("#F82525");
			}
			else if (ext.equals("txt") || ext.equals("js") || ext.equals("css")) {
				color = Color.parseColor("#E89202");
			}
			else if (ext.equals("html") || ext.equals("htm") || ext.equals("xml")) {
				color = Color.parseColor("#E89202");
			}
			else if (ext.equals("3gp") || ext.equals("3ga") || ext.equals("3gpp") || ext.equals("amr")
				|| ext.equals("mp3") || ext.equals("mp4") || ext.equals("wmv") || ext.equals("wma")) {
				color = Color.parseColor("#FF8040");
			}
			else if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif")) {
				color = Color.parseColor("#4394BC");
			}
			else {
				color = Color.parseColor("#306A87");
			}
		}
		else {
			color = Color.parseColor("#306A87");
		}
		return color;
	}
	
}
