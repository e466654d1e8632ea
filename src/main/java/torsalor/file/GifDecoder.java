/*
 * Reads a whole GIF stream into memory, then walks its blocks in order. Extension blocks update
 * the graphic control state held in fields: disposal, delay and transparency. Each image
 * descriptor is LZW-decoded, painted onto one shared full-screen pixel array, and snapshotted as
 * an ARGB bitmap together with its delay. The previous image's disposal is applied just before the
 * next image is drawn, which is why its rectangle and a saved copy of the canvas carry over
 * between calls. The frame and delay lists are filled by read and emptied only by destroy.
 */
package torsalor.file;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes a GIF87a or GIF89a file into full-size frames, each composed over the ones before it as
 * their disposal methods and transparency say.
 */
public class GifDecoder {
	
	public static final int STATUS_OK = 0;
	public static final int STATUS_FORMAT_ERROR = 1;
	public static final int STATUS_OPEN_ERROR = 2;
	
	/**
	 * A frame that gives no delay is shown this long, in ms.
	 */
	private static final int DEFAULT_DELAY = 100;
	/**
	 * LZW codes are at most 12 bits wide, so the string table never holds more than 4096 entries.
	 */
	private static final int MAX_CODES = 4096;
	
	/**
	 * Kept parallel to delays: delays.get(i) belongs to frames.get(i).
	 */
	private final ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
	private final ArrayList<Integer> delays = new ArrayList<Integer>();
	
	private byte[] data;
	private int pos;
	private int width;
	private int height;
	private int[] globalTable;
	/**
	 * The composed canvas of width * height ARGB pixels. It lasts across images, so each frame
	 * builds on the one before.
	 */
	private int[] image;
	
	// The graphic control extension in force for the next image.
	private int dispose = 0;
	private int delay = 0;
	private boolean transparency = false;
	private int transIndex = 0;
	
	// What the last image leaves for the next one.
	private int lastDispose = 0;
	private int lastX, lastY, lastW, lastH;
	/**
	 * A copy of the canvas taken before the last image was drawn, used when that image asks to be
	 * restored to the previous state (disposal 3).
	 */
	private int[] beforeLast = null;
	
	public int read(InputStream is) {
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[16 * 1024];
			int length;
			while ((length = is.read(buffer)) > 0) out.write(buffer, 0, length);
			is.close();
			data = out.toByteArray();
		} catch (Exception e) {
			// Any failure while reading, including a null stream, is reported before parsing
			// starts.
			return STATUS_OPEN_ERROR;
		}
		pos = 0;
		try {
			// A stream shorter than six bytes throws here and ends up as a format error.
			final String header = new String(data, 0, 6, "US-ASCII");
			if (!header.equals("GIF87a") && !header.equals("GIF89a")) return STATUS_FORMAT_ERROR;
			pos = 6;
			width = readShort();
			height = readShort();
			final int packed = readByte();
			pos += 2; // background colour index and pixel aspect ratio
			// Bit 7 flags a global colour table, and the low three bits n give its size as 2 << n,
			// so n = 7 gives 256 entries.
			if ((packed & 0x80) != 0) globalTable = readColorTable(2 << (packed & 7));
			image = new int[width * height];
			while (pos < data.length) {
				final int code = readByte();
				// In the GIF format, 0x21 introduces an extension and 0x2C an image descriptor.
				if (code == 0x21) {
					readExtension();
				} else if (code == 0x2C) {
					readImage();
				} else {
					break; // the trailer 0x3B, or anything that is not a block
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// A cut-off file keeps the frames read before the cut.
			if (frames.size() == 0) return STATUS_FORMAT_ERROR;
		} catch (Exception e) {
			return STATUS_FORMAT_ERROR;
		}
		// The raw bytes are dropped once parsing ends, including after a cut-off file.
		data = null;
		return frames.size() > 0 ? STATUS_OK : STATUS_FORMAT_ERROR;
	}
	
	public int getFrameCount() {
		return frames.size();
	}
	
	public Bitmap getFrame(int i) {
		return (i >= 0 && i < frames.size()) ? frames.get(i) : null;
	}
	
	/**
	 * In ms.
	 */
	public int getDelay(int i) {
		return (i >= 0 && i < delays.size()) ? delays.get(i) : DEFAULT_DELAY;
	}
	
	public void destroy() {
		// Bitmaps handed out by getFrame can no longer be drawn after this.
		for (Bitmap frame : frames) frame.recycle();
		frames.clear();
		delays.clear();
		image = null;
		beforeLast = null;
	}
	
	private int readByte() {
		// Reading past the end throws ArrayIndexOutOfBoundsException, which read treats as a
		// cut-off file.
		return data[pos++] & 0xFF;
	}
	
	private int readShort() {
		// Little-endian: the bytes 0x40 0x01 give 320.
		return readByte() | (readByte() << 8);
	}
	
	private int[] readColorTable(int size) {
		// The table always has 256 entries so any 8-bit pixel index stays in range. Entries past
		// size stay 0, which is fully transparent.
		final int[] table = new int[256];
		for (int i = 0; i < size; i++) {
			// Opaque alpha plus the red, green and blue bytes in file order.
			table[i] = 0xFF000000 | (readByte() << 16) | (readByte() << 8) | readByte();
		}
		return table;
	}
	
	/**
	 * The data sub-blocks that follow, joined.
	 */
	private byte[] readSubBlocks() {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		int size;
		// A zero-length sub-block ends the sequence.
		while ((size = readByte()) > 0) {
			out.write(data, pos, size);
			pos += size;
		}
		return out.toByteArray();
	}
	
	private void readExtension() {
		final int label = readByte();
		if (label == 0xF9) {
			final byte[] block = readSubBlocks();
			if (block.length >= 4) {
				final int packed = block[0] & 0xFF;
				// Disposal sits in bits 2 to 4 and the transparency flag in bit 0. The delay is
				// stored in hundredths of a second, so a stored 10 becomes 100 ms.
				dispose = (packed >> 2) & 7;
				transparency = (packed & 1) != 0;
				delay = ((block[1] & 0xFF) | ((block[2] & 0xFF) << 8)) * 10;
				transIndex = block[3] & 0xFF;
			}
		} else {
			readSubBlocks(); // application, comment and plain text extensions
		}
	}
	
	private void readImage() {
		final int ix = readShort();
		final int iy = readShort();
		final int iw = readShort();
		final int ih = readShort();
		final int packed = readByte();
		final boolean interlace = (packed & 0x40) != 0;
		// A local colour table overrides the global one for this image only.
		final int[] table = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : globalTable;
		final int minCodeSize = readByte();
		// One table index per pixel, iw * ih of them in stored row order.
		final byte[] pixels = decodeLzw(readSubBlocks(), minCodeSize, iw * ih);
		// With neither a local nor a global table the image cannot be coloured; read turns this
		// exception into a format error.
		if (table == null) throw new IllegalStateException("No colour table.");
		
		// The last image's disposal comes first.
		if (lastDispose == 2) {
			// Disposal 2 clears the last image's rectangle to transparent.
			fill(lastX, lastY, lastW, lastH);
		} else if (lastDispose == 3 && beforeLast != null) {
			// Disposal 3 puts back the canvas as it was before the last image, and the saved array
			// itself becomes the canvas.
			image = beforeLast;
		}
		// The canvas is saved before drawing, and only when this image's own disposal will need
		// the copy.
		beforeLast = dispose == 3 ? image.clone() : null;
		
		for (int row = 0; row < ih; row++) {
			final int y = iy + (interlace ? interlacedRow(row, ih) : row);
			// Rows beyond the logical screen are clipped.
			if (y >= height) continue;
			for (int col = 0; col < iw; col++) {
				final int x = ix + col;
				if (x >= width) continue;
				final int index = pixels[row * iw + col] & 0xFF;
				// Transparent pixels leave whatever is already on the canvas.
				if (transparency && index == transIndex) continue;
				image[y * width + x] = table[index];
			}
		}
		frames.add(Bitmap.createBitmap(image.clone(), width, height, Bitmap.Config.ARGB_8888));
		// A zero delay falls back to DEFAULT_DELAY.
		delays.add(delay > 0 ? delay : DEFAULT_DELAY);
		
		lastDispose = dispose;
		lastX = ix;
		lastY = iy;
		lastW = iw;
		lastH = ih;
		// A graphic control extension applies to one image only, so its state is reset here.
		// transIndex is left as it is, but it is not read while transparency is false.
		dispose = 0;
		delay = 0;
		transparency = false;
	}
	
	/**
	 * Restoring to the background leaves the area transparent.
	 */
	private void fill(int x, int y, int w, int h) {
		// Clipped to the canvas, so an image that reaches past the edge clears only the part
		// inside it.
		for (int row = y; row < Math.min(y + h, height); row++) {
			for (int col = x; col < Math.min(x + w, width); col++) {
				image[row * width + col] = 0;
			}
		}
	}
	
	/**
	 * Interlaced rows come in four passes: every 8th from 0, every 8th from 4, every 4th from 2,
	 * then every 2nd from 1.
	 */
	private static int interlacedRow(int row, int ih) {
		// Pass sizes are rounded-up row counts. For ih = 10 the first three passes hold 2, 1 and 2
		// rows and the last pass holds 5, so stored row 3 lands on row 2 and stored row 5 lands on
		// row 1.
		final int pass1 = (ih + 7) / 8;
		final int pass2 = (ih + 3) / 8;
		final int pass3 = (ih + 1) / 4;
		if (row < pass1) return row * 8;
		row -= pass1;
		if (row < pass2) return 4 + row * 8;
		row -= pass2;
		if (row < pass3) return 2 + row * 4;
		row -= pass3;
		return 1 + row * 2;
	}
	
	/**
	 * Variable-length LZW codes, read least significant bit first. Pixels the data does not reach
	 * stay at index 0.
	 */
	private static byte[] decodeLzw(byte[] block, int minCodeSize, int count) {
		final byte[] pixels = new byte[count];
		final short[] prefix = new short[MAX_CODES];
		final byte[] suffix = new byte[MAX_CODES];
		final byte[] stack = new byte[MAX_CODES + 1];
		// With minCodeSize 8, clear is 256, end is 257 and the first free table code is 258.
		final int clear = 1 << minCodeSize;
		final int end = clear + 1;
		// Codes below clear stand for their own index.
		for (int i = 0; i < clear; i++) suffix[i] = (byte) i;
		int codeSize = minCodeSize + 1;
		int next = clear + 2;
		int old = -1;
		int first = 0;
		int bits = 0;
		int bitCount = 0;
		int in = 0;
		int out = 0;
		while (out < count) {
			while (bitCount < codeSize) {
				// When the data runs out, decoding ends and the remaining pixels stay 0.
				if (in >= block.length) return pixels;
				bits |= (block[in++] & 0xFF) << bitCount;
				bitCount += 8;
			}
			// Codes are taken from the low bits of the accumulator.
			int code = bits & ((1 << codeSize) - 1);
			bits >>= codeSize;
			bitCount -= codeSize;
			if (code == clear) {
				codeSize = minCodeSize + 1;
				next = clear + 2;
				// After a clear the table starts afresh, and the next code must be a literal.
				old = -1;
				continue;
			}
			if (code == end) break;
			if (old == -1) {
				// A first code that is not a literal cannot be decoded, so decoding stops.
				if (code >= clear) break;
				pixels[out++] = suffix[code];
				old = code;
				first = code;
				continue;
			}
			// A code beyond the next free slot is not yet defined, so decoding stops.
			if (code > next) break;
			final int current = code;
			int top = 0;
			// A code equal to the next free slot decodes as the previous string followed by that
			// string's own first pixel.
			if (code == next) {
				stack[top++] = (byte) first;
				code = old;
			}
			// Follows prefix links back to a literal, pushing suffixes so the string sits reversed
			// on the stack.
			while (code >= clear) {
				stack[top++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code] & 0xFF;
			stack[top++] = (byte) first;
			// Once 4096 entries exist, the table stops growing and codes stay 12 bits wide until a
			// clear.
			if (next < MAX_CODES) {
				prefix[next] = (short) old;
				suffix[next] = (byte) first;
				next++;
				// The width grows once the next free code needs another bit, for example from 9 to
				// 10 bits when next reaches 512.
				if (next == (1 << codeSize) && codeSize < 12) codeSize++;
			}
			while (top > 0 && out < count) pixels[out++] = stack[--top];
			old = current;
		}
		return pixels;
	}
}
