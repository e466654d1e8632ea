/*
 * Loads a local GIF file on a background thread and plays its frames through the inherited
 * animation calls. setGif checks the path, tears down any earlier playback with destroy, then
 * decodes on a new thread. On success the decoder is kept in decoder, and a frame provider passed
 * to add reads one frame per call. The volatile decoding field links the two threads: destroy
 * clears it, so a worker that finishes later frees its own decoder instead of playing it.
 * onParseStart runs on the caller's thread before decoding, and onParseReady runs on the worker
 * thread on every exit path.
 */
package torsalor.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import torsalor.up.standard.UpDialog;

public class GifView extends CartoonView {
	
	private GifDecoder decoder = null;
	/**
	 * The decoder still being read on the worker thread; destroy clears it, so the thread frees
	 * that decoder instead of playing it.
	 */
	private volatile GifDecoder decoding = null;
	@SuppressWarnings("unused")
	private float speedFactor = 1;
	
	public GifView(Context context) {
		super(context);
	}
	
	/**
	 * Starts at -1 so that the first getUnits call advances to frame 0.
	 */
	private int currentIndex = -1;
	
	public void setGif(
			final String gifPath,
			final ImageView.ScaleType scaleType,
			final Runnable onParseStart,
			final Runnable onParseReady) {
		if (gifPath==null) {Toast.makeText(getContext(), "Null path.", Toast.LENGTH_LONG).show(); return;}
		final String path = gifPath.toLowerCase().trim();
		if (!path.endsWith(".gif") || !path.startsWith("file://")) {
			Toast.makeText(getContext(), "Invalid path.", Toast.LENGTH_LONG).show(); return;
		}
		
		if (path.startsWith("file://")) {
			final File file = new File(Uri.parse(gifPath).getPath());
			if (!file.exists() || !file.isFile()) {
				Toast.makeText(getContext(), "Gif does not exist.", Toast.LENGTH_LONG).show(); return;
			}
		}
		
		// Must run before decoding is set, because destroy clears that field and frees the
		// previous decoder.
		destroy();
		if (onParseStart!=null) onParseStart.run();
		final GifDecoder gifDecoder = new GifDecoder();
		decoding = gifDecoder;
		
		new Thread() {
			public void run() {
				// Decoding runs off the UI thread, so errors are toasted through the UI thread and
				// the progress shown by onParseStart is still hidden.
				try {
					final FileInputStream is = new FileInputStream(new File(Uri.parse(gifPath).getPath()));
					if (gifDecoder.read(is)!=GifDecoder.STATUS_OK) throw new java.io.IOException("Invalid gif.");
				} catch (Exception e) {
					UpDialog.toast(getContext(), e.getLocalizedMessage());
					if (onParseReady!=null) onParseReady.run();
					return;
				}
				// Either setGif was called again or destroy ran while reading, so this decoder is
				// no longer wanted.
				if (decoding!=gifDecoder) {
					gifDecoder.destroy();
					if (onParseReady!=null) onParseReady.run();
					return;
				}
				decoder = gifDecoder;
				speedFactor = 1;
				
				add(new CartoonInterface() {
					// Advances to the next frame and uses its delay as the next interval
					public ArrayList<CartoonUnit> getUnits(final CartoonView view) {
						if (decoder==null) return null;
						currentIndex++;
						// Wraps back to the first frame: with 3 frames the index goes 0, 1, 2,
						// then 3 falls past the last frame and resets to 0.
						if (currentIndex<0 || currentIndex>decoder.getFrameCount()-1) currentIndex = 0;
						
						final Bitmap bitmap = decoder.getFrame(currentIndex);
						final int delay = (int)(decoder.getDelay(currentIndex)*speedFactor);
						Rect rect;
						if (scaleType.equals(ImageView.ScaleType.CENTER_INSIDE)) {
							// Fits the whole frame and centres it: a 1080x1920 view and a 540x300
							// frame give scale min(2, 6.4) = 2, a 1080x600 target, left 0 and top
							// 660.
							final float scale = Math.min((float)view.getWidth()/(float)bitmap.getWidth(), (float)view.getHeight()/(float)bitmap.getHeight());
							final int width = (int)(bitmap.getWidth()*scale);
							final int height = (int)(bitmap.getHeight()*scale);
							final int top = (view.getHeight()-height)/2;
							final int left = (view.getWidth()-width)/2;
							rect = new Rect(left, top, left+width, top+height);
						} else {
							// Every other scale type stretches the frame over the whole view.
							rect = new Rect(0, 0, view.getWidth(), view.getHeight());
						}
						final CartoonUnit unit = new CartoonUnit();
						unit.bitmap = bitmap;
						unit.srcRect = new Rect(0, 0, unit.bitmap.getWidth(), unit.bitmap.getHeight());
						unit.targetRect = rect;
						unit.autoRecycle = false;
						final ArrayList<CartoonUnit> units = new ArrayList<GifView.CartoonUnit>();
						units.add(unit);
						setInterval(delay);
						return units;
					}
				});
				if (onParseReady!=null) onParseReady.run();
				play();
			}
		}.start();
	}
	
	/**
	 * Clears decoding first so that any pending worker discards its result; decoder is set to null
	 * only if its destroy does not throw, and getUnits returns null once it is null.
	 */
	public void destroy() {
		decoding = null;
		stop();
		clear();
		if (decoder!=null) {
			try {
				decoder.destroy();
				decoder = null;
			} catch(Error e) {}
			catch(Exception e) {}
		}
	}
}
