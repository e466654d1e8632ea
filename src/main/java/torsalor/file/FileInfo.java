package torsalor.file;

import android.content.Context;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;

import torsalor.smb.R;
import torsalor.smb.Storage;
import torsalor.smb.Utilities;
import torsalor.up.standard.UpLineLayout;
import torsalor.up.standard.UpListLayout;

/**
 * The info list of a local file: path, size, type and time; each kind below adds its own lines.
 */
public class FileInfo {
	
	protected final Context context;
	protected final String url;
	protected final File file;
	
	public FileInfo(Context context, String url) {
		this.context = context;
		this.url = url;
		this.file = new File(Uri.parse(url).getPath());
	}
	
	public UpListLayout getListLayout() {
		final UpListLayout list = new UpListLayout(context);
		// A folder shows the folder string. A file's type comes only from its extension, so a name
		// with no known extension gives null and shows as unknown.
		final String type = file.isDirectory() ? context.getString(R.string.folder) : Utilities.getMime(url);
		addLine(list, R.string.path, file.getAbsolutePath());
		addLine(list, R.string.size, Storage.size2string(Storage.getFileSize(url)));
		addLine(list, R.string.type, type);
		addLine(list, R.string.time, Storage.getStandardTime(file.lastModified()));
		// Subclass lines come after the four common ones; the base class adds none.
		addLines(list);
		return list;
	}
	
	protected void addLines(UpListLayout list) {
	}
	
	/**
	 * A null value shows as unknown.
	 */
	protected void addLine(UpListLayout list, int titleId, String value) {
		list.addLine(new UpLineLayout(context, context.getString(titleId), value == null ? context.getString(R.string.help_unknown) : value));
	}
	
	public static class FolderInfo extends FileInfo {
		public FolderInfo(Context context, String url) {
			super(context, url);
		}
		@Override
		protected void addLines(UpListLayout list) {
			// Counts files in all nested folders; the folders themselves are not counted.
			addLine(list, R.string.msg_total_files, String.valueOf(countFiles(file)));
		}
		private static int countFiles(File folder) {
			int count = 0;
			final File[] files = folder.listFiles();
			// listFiles gives null when the folder cannot be listed, and that folder counts as
			// zero instead of failing the whole count.
			if (files == null) return 0;
			// A folder holding a.txt and a subfolder with two files counts 3.
			for (File f : files) count += f.isDirectory() ? countFiles(f) : 1;
			return count;
		}
	}
	
	/**
	 * Audio and video facts come from the media framework.
	 */
	private static abstract class MediaInfo extends FileInfo {
		public MediaInfo(Context context, String url) {
			super(context, url);
		}
		@Override
		protected void addLines(UpListLayout list) {
			final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				// If setDataSource throws, the finally block still releases the retriever and the
				// exception leaves getListLayout with no media lines added.
				retriever.setDataSource(file.getAbsolutePath());
				addMediaLines(list, retriever);
			} finally {
				// Errors from release are swallowed so they cannot replace an exception thrown in
				// the try block.
				try { retriever.release(); } catch (Exception e) {}
			}
		}
		protected abstract void addMediaLines(UpListLayout list, MediaMetadataRetriever retriever);
		protected String getLength(MediaMetadataRetriever retriever) {
			final String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// The duration arrives as text in milliseconds. If it is absent, the result is null
			// and the line shows unknown; if it cannot be parsed, getLong turns it into 0.
			return duration == null ? null : Storage.millis2string(context, Utilities.getLong(duration, 0));
		}
	}
	
	public static class AudioInfo extends MediaInfo {
		public AudioInfo(Context context, String url) {
			super(context, url);
		}
		@Override
		protected void addMediaLines(UpListLayout list, MediaMetadataRetriever retriever) {
			addLine(list, R.string.title, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
			addLine(list, R.string.media_artist, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
			addLine(list, R.string.media_album, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
			addLine(list, R.string.length, getLength(retriever));
		}
	}
	
	public static class VideoInfo extends MediaInfo {
		public VideoInfo(Context context, String url) {
			super(context, url);
		}
		@Override
		protected void addMediaLines(UpListLayout list, MediaMetadataRetriever retriever) {
			final String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			final String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			addLine(list, R.string.length, getLength(retriever));
			// Both dimensions must be present, giving for example 1920 x 1080; otherwise the line
			// shows unknown.
			addLine(list, R.string.resolution, (width == null || height == null) ? null : width + " x " + height);
		}
	}
	
	public static class ImageInfo extends FileInfo {
		public ImageInfo(Context context, String url) {
			super(context, url);
		}
		@Override
		protected void addLines(UpListLayout list) {
			final RectF size = Storage.getImageSize(url);
			// The float size is truncated, so 640.0 by 480.0 shows as 640 x 480.
			addLine(list, R.string.resolution, (int) size.width() + " x " + (int) size.height());
		}
	}
}
