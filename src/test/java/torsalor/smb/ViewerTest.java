/*
 * Tests the image, GIF and text viewers by writing files to the SD card, opening them from the
 * file manager, and driving them with touch events and menus. Images are built with Bitmap. GIFs
 * are either hand-written by gif, which sets each frame's delay, disposal, transparency and
 * interlacing exactly, or written by ImageIO to get real compressed data. shown reads the drawn
 * output back by sampling eight cells of a 4x4 image, and until measures how long a frame takes to
 * appear. Private state, such as the shown bitmap or the GIF decoder, is read by field name.
 */
package torsalor.smb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import torsalor.file.FileManager;
import torsalor.file.GifDecoder;
import torsalor.file.GifView;
import torsalor.file.GifViewer;
import torsalor.file.ImageViewer;
import torsalor.file.TextViewer;

/**
 * The image, GIF and text viewers, opened from the file manager as a user opens them.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest extends AppTestCase {

	/**
	 * Writes a plain red JPEG of the given size at quality 90, which is enough for the orientation
	 * and size checks.
	 */
	private static void jpeg(File f, int width, int height) throws Exception {
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/**
	 * Builds one MotionEvent with one pointer per point, giving pointer ids 0, 1 and so on and the
	 * coordinates as passed. All events of one gesture pass the same down time.
	 */
	private static MotionEvent event(long down, int action, float[]... points) {
		final MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
		final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
		for (int i = 0; i < points.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[i][0];
			coords[i].y = points[i][1];
		}
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, points.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void imagesOpenRotatedZoomAndBigOnesDownsampled() throws Exception {
		final File photo = new File(sdcard, "photo.jpg");
		// A 40x20 photo tagged with a 90-degree EXIF rotation must be shown as a 20x40 bitmap.
		jpeg(photo, 40, 20);
		final ExifInterface exif = new ExifInterface(photo.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		jpeg(new File(sdcard, "big.jpg"), 3000, 1000);
		final FileManager files = openFiles();

		tap(text(list(files.frame), "photo.jpg"));
		idle(200);
		final ImageViewer viewer = (ImageViewer) latestDialog();
		final ImageView image = field(field(viewer, "layout"), "mView");
		final Bitmap shown = field(field(viewer, "layout"), "mBitmap");
		assertEquals(20, shown.getWidth());
		assertEquals(40, shown.getHeight());

		final float[] before = new float[9];
		image.getImageMatrix().getValues(before);
		final long down = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, new float[] {100, 100}));
		// The second finger goes down at pointer index 1, 50 px below the first, then moves to 100
		// px away. Doubling the distance must double the X scale.
		image.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[] {100, 100}, new float[] {100, 150}));
		image.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, new float[] {100, 100}, new float[] {100, 200}));
		final float[] zoomed = new float[9];
		image.getImageMatrix().getValues(zoomed);
		assertEquals(2 * before[Matrix.MSCALE_X], zoomed[Matrix.MSCALE_X], 0.001);
		image.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[] {100, 100}, new float[] {100, 200}));
		image.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, new float[] {100, 100}));
		// After the pinch ends, a one-finger drag by (+30, -10) must move the translation by the
		// same amounts.
		final long drag = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(event(drag, MotionEvent.ACTION_DOWN, new float[] {100, 100}));
		image.dispatchTouchEvent(event(drag, MotionEvent.ACTION_MOVE, new float[] {130, 90}));
		final float[] dragged = new float[9];
		image.getImageMatrix().getValues(dragged);
		assertEquals(zoomed[Matrix.MTRANS_X] + 30, dragged[Matrix.MTRANS_X], 0.001);
		assertEquals(zoomed[Matrix.MTRANS_Y] - 10, dragged[Matrix.MTRANS_Y], 0.001);
		viewer.dismiss();

		tap(text(list(files.frame), "big.jpg"));
		idle(200);
		final Bitmap big = field(field(latestDialog(), "layout"), "mBitmap");
		// The 3000x1000 image is shown at 1500 px wide, half its width.
		assertEquals(1500, big.getWidth());
	}

	/**
	 * A 4x4 GIF over a global table of red, blue, green and white. Each frame gives its delay in
	 * 1/100 s, its disposal, whether white is transparent, whether it is stored interlaced, then
	 * its 16 pixels row by row. Its LZW data sends every pixel as a literal code after a clear
	 * code, the plainest stream the format allows.
	 */
	private static byte[] gif(int[]... frames) throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("GIF89a".getBytes("US-ASCII"));
		out.write(new byte[] {4, 0, 4, 0, (byte) 0x81, 0, 0, (byte) 255, 0, 0, 0, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, (byte) 255, (byte) 255});
		for (int[] frame : frames) {
			// This is the graphic control extension. The packed byte takes disposal in bits 2 to 4
			// and the transparency flag in bit 0. The delay goes in its low byte, and index 3,
			// white, is the transparent colour.
			out.write(new byte[] {0x21, (byte) 0xF9, 4, (byte) (frame[1] << 2 | frame[2]), (byte) frame[0], 0, 3, 0});
			// This image descriptor covers the whole 4x4 screen with no local table. 0x40 marks
			// interlaced data, and the last byte is the LZW minimum code size, 2.
			out.write(new byte[] {0x2C, 0, 0, 0, 0, 4, 0, 4, 0, (byte) (frame[3] == 1 ? 0x40 : 0), 2});
			final ByteArrayOutputStream data = new ByteArrayOutputStream();
			int bits = 0;
			int count = 0;
			// A 4-row interlaced image stores its rows in the order 0, 2, 1, 3, so the pixels are
			// written in that order.
			final int[] rows = frame[3] == 1 ? new int[] {0, 2, 1, 3} : new int[] {0, 1, 2, 3};
			for (int i = 0; i <= 32; i++) {
				// Even codes are 4, the clear code for code size 2, and odd codes are the pixel. i
				// / 8 picks the row and (i / 2) % 4 the column, so i = 9 writes row rows[1],
				// column 0. Clearing before each literal keeps every code 3 bits wide, and the
				// final code 5 ends the data.
				final int code = i == 32 ? 5 : i % 2 == 0 ? 4 : frame[4 + rows[i / 8] * 4 + (i / 2) % 4];
				// Codes are packed from the low bit up, as GIF requires. 33 codes of 3 bits make
				// 99 bits, flushed as 13 bytes, with the last partial byte written when i is 32.
				bits |= code << count;
				count += 3;
				while (count >= 8 || (i == 32 && count > 0)) {
					data.write(bits & 0xFF);
					bits >>= 8;
					count -= 8;
				}
			}
			// All 13 bytes fit in one sub-block, so a single length byte comes before them and a
			// zero length ends the image data.
			out.write(data.size());
			out.write(data.toByteArray());
			out.write(0);
		}
		out.write(0x3B);
		return out.toByteArray();
	}

	private static GifDecoder decode(byte[] gif) {
		final GifDecoder decoder = new GifDecoder();
		// Every GIF built here must decode without error before its frames are checked.
		assertEquals(GifDecoder.STATUS_OK, decoder.read(new ByteArrayInputStream(gif)));
		return decoder;
	}

	@Test
	public void gifDecoderDisposesFramesAndReadsGrowingCodes() throws Exception {
		final GifDecoder decoder = decode(gif(
			new int[] {0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			new int[] {10, 2, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
			new int[] {10, 3, 1, 0, 3, 3, 2, 2, 3, 3, 2, 2, 3, 3, 2, 2, 3, 3, 2, 2},
			new int[] {10, 1, 1, 0, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3}));
		assertEquals(4, decoder.getFrameCount());
		// Frame 0 stores a delay of 0, yet the decoder must report 100 ms for it.
		assertEquals(100, decoder.getDelay(0));
		assertEquals(Color.RED, decoder.getFrame(0).getPixel(0, 0));
		assertEquals(Color.BLUE, decoder.getFrame(1).getPixel(0, 0));
		// Restored to the background after frame 1, so white (transparent) shows nothing.
		assertEquals(0, decoder.getFrame(2).getPixel(0, 0));
		assertEquals(Color.GREEN, decoder.getFrame(2).getPixel(3, 0));
		// Restored to what was there before frame 2.
		assertEquals(0, decoder.getFrame(3).getPixel(3, 0));

		// Five colours in an irregular 40x30 pattern make ImageIO's encoder produce real LZW data
		// whose codes widen as its dictionary fills, unlike the hand-made GIFs. Every pixel must
		// come back unchanged.
		final int[] colours = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00, 0xFF000000};
		final BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 30; y++) {
			for (int x = 0; x < 40; x++) image.setRGB(x, y, colours[(x / 3 + y * y / 7) % 5]);
		}
		final ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		ImageIO.write(image, "gif", compressed);
		final Bitmap frame = decode(compressed.toByteArray()).getFrame(0);
		for (int y = 0; y < 30; y++) {
			for (int x = 0; x < 40; x++) assertEquals(image.getRGB(x, y), frame.getPixel(x, y));
		}
		// Input that does not start with a GIF signature is rejected with STATUS_FORMAT_ERROR.
		assertEquals(GifDecoder.STATUS_FORMAT_ERROR, new GifDecoder().read(new ByteArrayInputStream("PNG".getBytes())));
	}

	/** The colours the view shows down the third column of the 4x4 image, then along its top row. */
	private static String shown(View view) {
		final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// Assumes the image is drawn fitted into a centred square of side min(width, height). With
		// side 320, a takes the values 40, 120, 200, 280, the centres of the four cells.
		final int side = Math.min(view.getWidth(), view.getHeight());
		final int left = (view.getWidth() - side) / 2;
		final int top = (view.getHeight() - side) / 2;
		final StringBuilder colours = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			final int a = side * (2 * (i % 4) + 1) / 8;
			// The first four samples go down the third column, at 5/8 of the side. The last four
			// go along the top row, at 1/8. Any colour other than red, blue or green, including a
			// transparent pixel, reads as ?.
			final int c = i >= 4 ? bitmap.getPixel(left + a, top + side / 8) : bitmap.getPixel(left + side * 5 / 8, top + a);
			colours.append(i == 4 ? "/" : "").append(c == Color.RED ? "R" : c == Color.BLUE ? "B" : c == Color.GREEN ? "G" : "?");
		}
		return colours.toString();
	}

	/** Idles in steps of 10 ms until the view shows the frame; returns how long that took. */
	private static long until(View view, String frame) {
		long waited = 0;
		// Fails once about one second has passed, so a frame that never appears stops the test.
		// The 10 ms steps set how precise the returned time is.
		while (!shown(view).equals(frame)) {
			assertTrue(frame + " not shown: " + shown(view), waited < 1000);
			idle(10);
			waited += 10;
		}
		return waited;
	}

	@Test
	public void gifPlaysFrameAfterFrame() throws Exception {
		Files.write(new File(sdcard, "anim.gif").toPath(), gif(
			new int[] {20, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			new int[] {50, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
			new int[] {30, 1, 0, 1, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1},
			new int[] {40, 1, 1, 0, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2}));
		final FileManager files = openFiles();
		tap(text(list(files.frame), "anim.gif"));
		final GifViewer viewer = (GifViewer) latestDialog();
		final GifView view = field(viewer.layout, "mView");
		// Waiting for the first frame starts the clock. until then times each later frame from the
		// moment the previous one appeared.
		waitFor(() -> shown(view).equals("RRRR/RRRR"));
		until(view, "BBBB/BBBB");
		// Frame 2 is interlaced with red and blue rows alternating, so RBRB down the column proves
		// the rows were put back in order; the stored order would give RRBB. Frame 3 is
		// transparent white down that column and in every other top-row cell, so frame 2 shows
		// through as RBRB/RGRG.
		final String[] frames = {"RBRB/RRRR", "RBRB/RGRG", "RRRR/RRRR"};
		final int[] shownFor = {500, 300, 400};
		for (int n = 0; n < frames.length; n++) {
			// Each wait equals the previous frame's delay: 50, 30 and 40 hundredths of a second
			// give 500, 300 and 400 ms, within one 10 ms step. The last wait covers the loop back
			// to frame 0.
			assertEquals(shownFor[n], until(view, frames[n]), 10);
		}
	}

	@Test
	public void gifThatFailsOrIsClosedFirstLeavesNoProgressNorPlayback() throws Exception {
		write(new File(sdcard, "broken.gif"), "not a gif");
		Files.write(new File(sdcard, "anim.gif").toPath(), gif(new int[] {20, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
		final FileManager files = openFiles();
		tap(text(list(files.frame), "broken.gif"));
		final GifViewer broken = (GifViewer) latestDialog();
		// A file that is not a GIF shows the Invalid gif. toast and leaves the progress dialog
		// created but hidden.
		waitFor(() -> "Invalid gif.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(latestDialog() instanceof ProgressDialog);
		assertFalse(latestDialog().isShowing());
		broken.dismiss();

		tap(text(list(files.frame), "anim.gif"));
		final GifViewer viewer = (GifViewer) latestDialog();
		// The viewer is closed right after opening. Half a second later the view has no decoder
		// and no newer dialog has appeared, so no progress dialog or playback followed.
		viewer.dismiss();
		idle(500);
		assertNull(field(field(viewer.layout, "mView"), "decoder"));
		assertSame(viewer, latestDialog());
	}

	@Test
	public void textViewerFindsEncodesAndCounts() throws Exception {
		final File text = new File(sdcard, "notes.txt");
		// Written in GBK, so only the GBK choice decodes é back; ISO-8859-1 reads its bytes as
		// other characters.
		Files.write(text.toPath(), "caf\u00e9 ab1 ab22".getBytes("GBK"));
		final FileManager files = openFiles();
		tap(text(list(files.frame), "notes.txt"));
		final TextViewer viewer = (TextViewer) latestDialog();
		final TextView src = field(viewer, "mSrc");

		menu(viewer, "Find");
		// The pattern ab\d+ matches ab1 and ab22, giving one highlight span each, in text order.
		confirm(viewer.frame, "ab\\d+");
		final Spanned spanned = (Spanned) src.getText();
		final BackgroundColorSpan[] spans = spanned.getSpans(0, spanned.length(), BackgroundColorSpan.class);
		assertEquals(2, spans.length);
		assertEquals("ab22", spanned.subSequence(spanned.getSpanStart(spans[1]), spanned.getSpanEnd(spans[1])).toString());
		menu(viewer, "Find");
		confirm(viewer.frame, "ab(");
		// An invalid pattern shows java.util.regex's syntax error message, which begins with
		// Unclosed group.
		assertTrue(message(viewer.frame).startsWith("Unclosed group"));
		confirm(viewer.frame, null);

		menu(viewer, "Encoding");
		tap(text(viewer.frame, "GBK"));
		assertEquals("caf\u00e9 ab1 ab22", src.getText().toString());
		menu(viewer, "Encoding");
		// The label is ISO-88591, exactly as the menu shows it. The text must equal the file's
		// bytes decoded as ISO-8859-1.
		tap(text(viewer.frame, "ISO-88591"));
		assertEquals(new String(Files.readAllBytes(text.toPath()), "ISO-8859-1"), src.getText().toString());

		menu(viewer, "Info");
		final android.view.ViewGroup line = (android.view.ViewGroup) text(viewer.frame, "Letters").getParent();
		// The Letters count sits beside its label and must equal the length of the text now shown.
		assertEquals(String.valueOf(src.getText().length()), ((TextView) line.getChildAt(1)).getText().toString());
	}
}
