/*
 * Loads one sprite by index from the /spe.bin resource. It reads a little-endian offset, a header,
 * per-frame sizes, offsets and data starts, a 16-bit palette and packed pixel data. Sheets with
 * bpp up to 16 are expanded to colours once at load, and frames are picked by start index. Larger
 * bpp values keep the packed bytes, and setFrame unpacks the chosen frame into pixels from index
 * 0. draw hands pixels to MainCanvas.directGraphics at posX, posY plus the frame's offset.
 */
import java.io.InputStream;

public class SpriteSheet {

	private short[] pixels = null, frameOffsets = null;
	
	public byte widths[] = null, heights[] = null, offX[] = null, offY[] = null;
	/**
	 * frame starts at 1 so the constructor's setFrame(0) differs from it and runs the frame setup.
	 */
	public int frame = 1, nFrames;
	public short posX = 0, posY = 0, width, height;
	public int transform = 0;
	private boolean transparent = true;

	private short[] paletteColors = null;
	private byte[] pixelColors = null;
	private byte bpp;
	private int index;

	static boolean paletteOverrideEnabled = false;
	static final int[] RECOLOR_COLORS = { 0xF3CD, 0xF03D };

	public SpriteSheet(byte sprite) {
		try {
			InputStream in = null;
			in = getClass().getResourceAsStream("/spe.bin");

			// skip the offset table up to this sprite's entry, then jump to its data
			if (sprite >= 8) {
				in.skip((sprite - 1) << 1);
			} else {
				in.skip(sprite << 1);
			}
			// Two bytes, low byte first, give how far to skip to this sprite's data; for example,
			// bytes 0x10 and 0x02 skip 528.
			int i = in.read() + (in.read() << 8);
			in.skip(i);

			bpp = (byte) in.read();

			byte colors = (byte) in.read();

			transparent = (in.read() == 1);
			nFrames = in.read();
			width = (short) ((in.read()) | (in.read() << 8));
			height = (short) ((in.read()) | (in.read() << 8));

			widths = new byte[nFrames];
			heights = new byte[nFrames];
			offX = new byte[nFrames];
			offY = new byte[nFrames];
			frameOffsets = new short[nFrames];

			in.read(widths);
			in.read(heights);
			in.read(offX);
			in.read(offY);
			for (int j = 0; j < nFrames; j++) {
				frameOffsets[j] = (short) ((in.read()) | (in.read() << 8));
			}

			paletteColors = new short[colors];
			for (int j = 0; j < colors; j++) {
				paletteColors[j] = (short) ((in.read()) | (in.read() << 8));
			}

			if (paletteOverrideEnabled) {
				for (int j = 0; j < colors; j++) {
					paletteColors[1] = (short) RECOLOR_COLORS[0];
					paletteColors[3] = (short) RECOLOR_COLORS[1];
				}
			}

			int dataSize = (((in.read()) | (in.read() << 8)));

			if (bpp > 20) {
				pixelColors = new byte[dataSize + 2];
				// a packed resource stream may hand over fewer bytes a read
				for (int n = 0, k; n < pixelColors.length && (k = in.read(pixelColors, n, pixelColors.length - n)) > 0; n += k);

				pixels = new short[(width * height) + 4];
			} else {
				// several palette indices are packed into each byte
				int pixelsPerByte = 8;
				if (bpp == 4) {
					pixelsPerByte = 4;
				} else if (bpp == 16) {
					pixelsPerByte = 2;
				}

				pixels = new short[dataSize * pixelsPerByte];

				int byteIndex = 0;
				// Shift is bpp/2 capped at 4 and mask is bpp-1, with low bits unpacked first. bpp
				// 4 gives shift 2 and mask 3 for 4 pixels per byte. bpp 16 gives shift 4 and mask
				// 15 for 2 pixels per byte. Other values keep 8 pixels per byte.
				int shift = (bpp >> 1);
				if (shift > 2) {
					shift = 4;
				}

				int mask = bpp - 1;
				do {
					int packed = in.read();
					int pos = byteIndex * pixelsPerByte;
					int n = 0;
					do {
						pixels[pos] = paletteColors[(packed & mask)];
						packed >>= shift;
						pos++;
					} while (++n < pixelsPerByte);
				} while (++byteIndex < dataSize);

				// The palette is dropped because pixels already hold the final colours.
				paletteColors = null;
			}
			in.close();
			in = null;

		} catch (Exception e) {
		}
		setFrame(0);
		System.gc();
	}

	public void setFrame(int id) {
		if (frame != id) {
			if (bpp <= 16) {
				// Expanded sheets draw straight from this frame's start inside pixels.
				index = frameOffsets[id] & 0xFFFF;
			} else {
				// decode this frame's pixels from the packed data
				index = 0;
				int max = widths[id] * heights[id];
				int pos = frameOffsets[id] & 0xFFFF;
				// Low bits come first in each byte, and i advances once per unpacked pixel, so one
				// byte feeds two (bpp 36) or four pixels.
				if (bpp == 36) {
					// two 4-bit indices per byte
					for (int i = 0; i < max; i++) {
						pixels[i++] = (paletteColors[pixelColors[pos] & 15]);
						pixels[i] = (paletteColors[(pixelColors[pos] & 255) >> 4]);
						pos++;
					}
				} else {
					// four 2-bit indices per byte
					for (int i = 0; i < max; i++) {
						int packed = (pixelColors[pos] & 255);
						pixels[i++] = (paletteColors[packed & 3]);
						packed >>= 2;
						pixels[i++] = (paletteColors[packed & 3]);
						packed >>= 2;
						pixels[i++] = (paletteColors[packed & 3]);
						packed >>= 2;
						pixels[i] = (paletteColors[packed & 3]);
						pos++;
					}
				}
			}
		}
		// frame is updated even when unchanged, so draw always reads the current frame's sizes and
		// offsets.
		frame = id;
	}

	public void setOffset(int X, int Y) {
		posX = (short) X;
		posY = (short) Y;
	}

	public void draw() {
		if (transform == 0) {
			MainCanvas.directGraphics.drawPixels(pixels, transparent, index, widths[frame],
					posX + offX[frame], posY + offY[frame], widths[frame], heights[frame], 0,
					4444);
		} else {
			// mirrored: position measured from the right edge of the sheet
			MainCanvas.directGraphics.drawPixels(pixels, transparent, index, widths[frame],
					posX + width - offX[frame] - widths[frame], posY + offY[frame],
					widths[frame], heights[frame], transform, 4444);
		}
	}
}
