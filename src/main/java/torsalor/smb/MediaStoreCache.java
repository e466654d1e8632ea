/*
 * Finds MediaStore thumbnail files for images and videos and keeps them in a per-instance map
 * keyed by the source file path. Each lookup first checks the map and drops any entry whose
 * thumbnail file no longer exists. It then queries the media table by exact path for the row id
 * (and, for images, the orientation), queries the thumbnails table by that id, and caches and
 * returns the result only if the returned file exists. getVideoThumbnail instead decodes a frame
 * straight from the video file, without the MediaStore or the map.
 */
package torsalor.smb;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.HashMap;

public class MediaStoreCache {

	public static final String URI_MEDIA_IMAGE = "content://media/external/images/media";
	public static final String URI_MEDIA_AUDIO = "content://media/external/audio/media";
	public static final String URI_MEDIA_VIDEO = "content://media/external/video/media";

	private final HashMap<String, Thumb> thumbnails = new HashMap<String, MediaStoreCache.Thumb>();

	public static class Thumb {
		/**
		 * Absolute path of the thumbnail file.
		 */
		public String path;
		/**
		 * Taken from the image row's orientation column; always 0 for videos.
		 */
		public int orientation = 0;
	}

	public Thumb getImageThumbnailFromMediaStore(Context context, String imagePath) {
		try {
			if (thumbnails.containsKey(imagePath)) {
				Thumb thumb = thumbnails.get(imagePath);
				File file = new File(thumb.path);
				if (file.exists()) {
					return thumb;
				} else {
					thumbnails.remove(imagePath);
				}
			}
			ContentResolver contentResolver = context.getContentResolver();
			// The selection matches the DATA column exactly, so imagePath must be the same string
			// that the MediaStore stores.
			Cursor cursor = contentResolver.query(Uri.parse(URI_MEDIA_IMAGE), new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION },
					MediaStore.Images.ImageColumns.DATA + "=?", new String[] { imagePath }, "");
			if (cursor == null) return null;
			if (!cursor.moveToFirst()) {
				cursor.close();
				return null;
			}
			// Columns are read by their projection index: 0 is the id, 2 the orientation.
			int orientation = cursor.getInt(2);
			String image_id = cursor.getString(0);
			String[] thumb_projection = new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Thumbnails.IMAGE_ID };
			String thumb_where = MediaStore.Images.Thumbnails.IMAGE_ID + "=?";
			String[] thumb_args = new String[] { image_id };
			cursor.close();
			// A managed query leaves the cursor to the Activity, so it is not closed here; a
			// context that is not an Activity throws ClassCastException, which is caught below and
			// turned into null.
			Cursor thumb_cursor = ((Activity) context).managedQuery(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumb_projection, thumb_where, thumb_args, null);
			if (thumb_cursor == null) return null;
			if (!thumb_cursor.moveToFirst()) return null;
			int column_index = thumb_cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			String path = thumb_cursor.getString(column_index);
			File file = new File(path);
			if (file.exists()) {
				Thumb thumb = new Thumb();
				thumb.path = file.getAbsolutePath();
				thumb.orientation = orientation;
				thumbnails.put(imagePath, thumb);
				return thumb;
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		} catch (Error e) {
			return null;
		}
	}

	/**
	 * Builds a mini video thumbnail straight from the file and center-crops it to 320x240,
	 * recycling the intermediate bitmap.
	 */
	public static Bitmap getVideoThumbnail(String videoPath) {
		int width = 320;
		int height = 240;
		Bitmap videoThumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
		if (videoThumbnail==null) return null;
		videoThumbnail = ThumbnailUtils.extractThumbnail(videoThumbnail, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		return videoThumbnail;
	}

	/**
	 * Unlike the image lookup it has no try/catch, so exceptions from the queries reach the
	 * caller.
	 */
	public Thumb getVideoThumbnailFromMediaStore(Context context, String videoPath) {
		Thumb thumb = null;
		if (thumbnails.containsKey(videoPath)) {
			thumb = thumbnails.get(videoPath);
			File file = new File(thumb.path);
			if (file.exists()) {
				return thumb;
			} else {
				thumbnails.remove(videoPath);
			}
		}
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.query(Uri.parse(URI_MEDIA_VIDEO), new String[] { MediaStore.Video.VideoColumns._ID, MediaStore.Video.Media.DATA }, MediaStore.Video.VideoColumns.DATA + "=?",
				new String[] { videoPath }, "");
		if (cursor == null) return null;
		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		String video_id = cursor.getString(0);
		String[] thumb_projection = new String[] { MediaStore.Video.Media.DATA, MediaStore.Video.Thumbnails.VIDEO_ID };
		String thumb_where = MediaStore.Video.Thumbnails.VIDEO_ID + "=?";
		String[] thumb_args = new String[] { video_id };
		cursor.close();
		// An unmanaged query, as this method closes the cursor itself.
		Cursor thumb_cursor = contentResolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumb_projection, thumb_where, thumb_args, null);
		if (thumb_cursor == null) return null;
		if (!thumb_cursor.moveToFirst()) {
			thumb_cursor.close();
			return null;
		}
		int column_index = thumb_cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
		String path = thumb_cursor.getString(column_index);
		// Closed before the file check, so both the hit and the miss path release it.
		thumb_cursor.close();
		File file = new File(path);
		if (file.exists()) {
			thumb = new Thumb();
			thumb.path = file.getAbsolutePath();
			thumb.orientation = 0;
			thumbnails.put(videoPath, thumb);
			return thumb;
		} else {
			return null;
		}
	}

}
