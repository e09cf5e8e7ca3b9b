package net.dx.cye.transmission.custom;

import android.graphics.Bitmap;

import net.talrolor.utils.Logger;

import java.io.InputStream;
import java.util.Vector;

public class GifDecoder {

	protected static final int MAX_CODE_TABLE_SIZE = 4096;
	public static final int DISPOSAL_UNSPECIFIED = 0;
	public static final int DISPOSAL_NONE = 1;
	public static final int DISPOSAL_RESTORE_PREVIOUS = 2;

	protected int lastWidth;
	protected int lastHeight;
	protected Bitmap currentFrame;
	protected Bitmap previousFrame;
	protected int transparentIndex;
	// LZW decoder working arrays
	protected short[] prefixTable;
	protected byte[] suffixTable;
	protected byte[] pixelStack;
	protected byte[] indexPixels;
	protected Vector<Frame> frames; // frames read from current file
	protected int frameCount;
	protected int status;
	protected InputStream input;

	protected int width; // full image width
	protected int height; // full image height
	protected boolean hasGlobalColorTable; // global color table used
	protected int globalColorTableSize; // size of global color table
	protected int[] globalColorTable; // global color table
	protected int[] localColorTable; // local color table
	// Active (open) color table
	protected int[] activeColorTable;

	protected int backgroundIndex; // background color index
	protected int backgroundColor; // background color
	protected int previousBackgroundColor;
	protected int pixelAspect; // pixel aspect ratio

	protected boolean hasLocalColorTable;
	protected boolean interlaced; // interlaced image

	protected int localColorTableSize; // size of local color table
	protected int frameX; // current frame rectangle x position
	protected int frameY; // current frame rectangle y position
	protected int frameWidth;
	protected int frameHeight;
	protected int lastX;
	protected int lastY;

	protected int loopCount = 1; // iterations; 0 = repeat forever
	protected int currentFrameIndex = 0;
	protected byte[] blockBuffer = new byte[256]; // current data block
	protected int blockSize = 0; // block size

	protected int disposal = 0;
	protected int lastDisposal = 0;

	protected boolean hasTransparency = false;
	protected int delay = 0; // delay in milliseconds

	public int getCurrentFrameIndex() {
		return currentFrameIndex;
	}

	public void setCurrentFrameIndex(int currentFrame) {
		currentFrameIndex = currentFrame;
		if (currentFrame > frames.size() - 1) {
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Gets display duration for specified frame.
	 * 
	 * @param n
	 *            int index of frame
	 * @return delay in milliseconds
	 */
	public int getDelay(int n) {
		delay = -1;
		if ((n >= 0) && (n < frameCount)) {
			delay = frames.elementAt(n).delay;
		}
		return delay;
	}

	/**
	 * Gets the number of frames read from file.
	 * 
	 * @return frame count
	 */
	public int getFrameCount() {
		return frameCount;
	}

	/**
	 * Gets the first (or only) image read.
	 * 
	 * @return Bitmap containing first frame, or null if none.
	 */
	public Bitmap getBitmap() {
		return getFrame(0);
	}

	/**
	 * Gets the "Netscape" iteration count, if any. A count of 0 means repeat
	 * indefinitely.
	 * 
	 * @return iteration count if one was specified, else 1.
	 */
	public int getLoopCount() {
		return loopCount;
	}

	/**
	 * Creates new frame image from current data (and previous frames as
	 * specified by their disposition codes).
	 */
	protected void decodeBitmapData() {

		int npix = width * height;
		int i;

		int dest;
		int[] dst = new int[npix];

		int pass, inc, iline, iy;
		if (lastDisposal > 0) {
			if (lastDisposal == 3) {
				// use image before last
				int n = frameCount - 2;
				if (n > 0) {
					previousFrame = getFrame(n - 1);
				} else {
					previousFrame = null;
				}
			}
			if (previousFrame != null) {
				previousFrame.getPixels(dst, 0, width, 0, 0, width, height);
				if (lastDisposal == 2) {
					// fill last image rect area with background color
					int c = 0;
					if (!hasTransparency) {
						c = previousBackgroundColor;
					}
					for (int iy1 = 0; iy1 < lastHeight; iy1++) {
						int y = lastY + iy1;
						if (y < 0 || y >= height) {
							continue;
						}
						int yo = y * width;
						for (int ix1 = 0; ix1 < lastWidth; ix1++) {
							int x = lastX + ix1;
							if (x < 0 || x >= width) {
								continue;
							}
							dst[yo + x] = c;
						}
					}
				}
			}
		}

		pass = 1;
		inc = 8;
		iline = 0;
		for (i = 0; i < frameHeight; i++) {
			if (interlaced) {
				if (iline >= frameHeight) {
					pass++;
					switch (pass) {
					case 2:
						iline = 4;
						break;
					case 3:
						iline = 2;
						inc = 4;
						break;
					case 4:
						iline = 1;
						inc = 2;
						break;
					default:
						break;
					}
				}

				iy = iline;
				iline += inc;
			} else {
				iy = i;
			}
			iy += frameY;
			if (iy >= 0 && iy < height) {
				int k = iy * width;
				dest = k + frameX; // start of line in dest
				int next = dest + frameWidth; // end of dest line
				if (k + width < next) {
					next = k + width; // clip to image width
				}
				k = i * frameWidth; // reset offset into raster
				while (dest < next) { // copy line to dest pixels
					// transparent (0) entries keep the underlying pixel
					int c = activeColorTable[indexPixels[k++] & 0xff];
					if (c != 0) {
						dst[dest] = c;
					}
					dest++;
				}
			}
		}

		currentFrame = Bitmap.createBitmap(dst, width, height,
				Bitmap.Config.ARGB_4444);

	}

	/**
	 * Returns the frame image from the specified frame number.
	 * 
	 * @param n
	 *            int index of frame
	 * @return Bitmap containing the frame image, or null if no images
	 */
	public Bitmap getFrame(int n) {
		if ((n >= 0) && (n < frameCount)) {
			return frames.elementAt(n).image;
		} else {
			return null;
		}
	}

	public Bitmap next() {
		currentFrameIndex++;
		if (currentFrameIndex > (frames.size() - 1)) {
			currentFrameIndex = 0;
		}
		return frames.elementAt(currentFrameIndex).image;
	}

	public int getCurrentDelay() {
		return frames.elementAt(currentFrameIndex).delay;
	}

	/**
	 * Reads GIF image from stream
	 * 
	 * @param is
	 *            stream containing GIF file.
	 * @return read status code (0 = no errors)
	 */
	public int read(InputStream is) {
		init();
		if (is != null) {
			input = is;
			readHeader();
			if (!isError()) {
				readContents();
				if (frameCount < 0) {
					status = 1;
				}
			}
		} else {
			status = 2;
		}
		try {
			is.close();
		} catch (Exception e) {
			Logger.logException(e);
		}
		return status;
	}

	/**
	 * Decodes LZW image data into pixel array.
	 */
	protected void decodeImageData() {

		int NullCode = -1;
		int npix = frameWidth * frameHeight;
		int available, clear, code_mask, code_size, end_of_information, in_code, old_code, bits, code, count, i, datum, data_size, first, top, bi, pi;

		if ((indexPixels == null) || (indexPixels.length < npix)) {
			indexPixels = new byte[npix];
		}
		if (prefixTable == null)
			prefixTable = new short[MAX_CODE_TABLE_SIZE];
		if (suffixTable == null)
			suffixTable = new byte[MAX_CODE_TABLE_SIZE];
		if (pixelStack == null)
			pixelStack = new byte[MAX_CODE_TABLE_SIZE + 1];

		// Initialize GIF data stream decoder.

		data_size = readByte();
		clear = 1 << data_size;
		end_of_information = clear + 1;
		available = clear + 2;
		old_code = NullCode;
		code_size = data_size + 1;
		code_mask = (1 << code_size) - 1;
		for (code = 0; code < clear; code++) {
			prefixTable[code] = 0;
			suffixTable[code] = (byte) code;
		}

		// Decode GIF pixel stream.
		datum = bits = count = first = top = pi = bi = 0;
		for (i = 0; i < npix;) {
			if (top == 0) {
				if (bits < code_size) {
					// Load bytes until there are enough bits for a code.
					if (count == 0) {
						// Read a new data block.
						count = readBlock();
						if (count <= 0)
							break;
						bi = 0;
					}
					datum += (blockBuffer[bi] & 0xff) << bits;
					bits += 8;
					bi++;
					count--;
					continue;
				}

				// Get the next code.
				code = datum & code_mask;
				datum >>= code_size;
				bits -= code_size;
				// Interpret the code
				if ((code > available) || (code == end_of_information))
					break;
				if (code == clear) {
					// Reset decoder.
					code_size = data_size + 1;
					code_mask = (1 << code_size) - 1;
					available = clear + 2;
					old_code = NullCode;
					continue;
				}
				if (old_code == NullCode) {
					pixelStack[top++] = suffixTable[code];
					old_code = code;
					first = code;
					continue;
				}
				in_code = code;
				if (code == available) {
					pixelStack[top++] = (byte) first;
					code = old_code;
				}
				while (code > clear) {
					pixelStack[top++] = suffixTable[code];
					code = prefixTable[code];
				}
				first = suffixTable[code] & 0xff;
				if (available >= MAX_CODE_TABLE_SIZE) {
					break;
				}

				pixelStack[top++] = (byte) first;
				prefixTable[available] = (short) old_code;
				suffixTable[available] = (byte) first;
				available++;
				if (((available & code_mask) == 0)
						&& (available < MAX_CODE_TABLE_SIZE)) {
					code_size++;
					code_mask += available;
				}
				old_code = in_code;
			}
			// Pop a pixel off the pixel stack.
			top--;
			indexPixels[pi++] = pixelStack[top];
			i++;
		}

		for (i = pi; i < npix; i++) {
			indexPixels[i] = 0;
		}

	}

	/**
	 * Returns true if an error was encountered during reading/decoding
	 */
	protected boolean isError() {
		return status != 0;
	}

	/**
	 * Initializes or re-initializes reader
	 */
	public void init() {
		status = 0;
		frameCount = 0;
		frames = new Vector<Frame>();
		globalColorTable = null;
		localColorTable = null;
	}

	/**
	 * Reads next 8-bit value from input stream.
	 */
	protected int readByte() {
		int rtn = 0;
		try {
			rtn = input.read();
		} catch (Exception e) {
			status = 1;
		}
		return rtn;
	}

	/**
	 * Reads next variable length block from input.
	 * 
	 * @return number of bytes stored in "buffer"
	 */
	protected int readBlock() {
		blockSize = readByte();
		int n = 0;

		if (blockSize > 0) {
			try {
				int count = 0;
				while (n < blockSize) {
					count = input.read(blockBuffer, n, blockSize - n);
					if (count == -1) {
						break;
					}
					n += count;
				}
			} catch (Exception e) {
				Logger.logException(e);
			}
			if (n < blockSize) {
				status = 1;
			}
		}
		return n;
	}

	/**
	 * Reads color table as 256 RGB integer values
	 * 
	 * @param ncolors
	 *            int number of colors to read
	 * @return int array containing 256 colors (packed ARGB with full alpha)
	 */
	protected int[] readColorTable(int ncolors) {
		int nbytes = 3 * ncolors;
		int[] tab = null;
		byte[] c = new byte[nbytes];
		int n = 0;

		try {
			int count = 0;
			while (n < nbytes) {
				count = input.read(c, n, nbytes - n);
				if (count == -1) {
					break;
				}
				n += count;
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
		if (n < nbytes) {
			status = 1;
		} else {
			tab = new int[256]; // always 256 entries
			int i = 0;
			int j = 0;
			while (i < ncolors) {
				int r = ((int) c[j++]) & 0xff;
				int g = ((int) c[j++]) & 0xff;
				int b = ((int) c[j++]) & 0xff;
				tab[i++] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
		return tab;
	}

	/**
	 * Main file parser. Reads GIF content blocks.
	 */
	protected void readContents() {
		// read GIF file content blocks
		boolean done = false;
		while (!(done || isError())) {
			int code = readByte();
			switch (code) {
			case 0:
				break; // empty (padding) block

			case 0x21: // extension
				code = readByte();
				switch (code) {
				case 0xf9: // graphics control extension
					readGraphicControlExt();
					break;

				case 0xff: // application extension
					readBlock();
					String app = "";
					for (int i = 0; i < 11; i++) {
						app += (char) blockBuffer[i];
					}
					if (app.equals("NETSCAPE2.0")) {
						readNetscapeExt();
					} else {
						skip(); // don't care
					}
					break;

				default: // uninteresting extension
					skip();
				}
				break;

			case 0x2c: // image separator
				readBitmap();
				break;

			case 0x3b: // terminator
				done = true;
				break;

			default:
				status = 1;
			}
		}
	}

	/**
	 * Reads Graphics Control Extension values
	 */
	protected void readGraphicControlExt() {
		readByte(); // block size
		int packed = readByte(); // packed fields
		disposal = (packed & 0x1c) >> 2; // disposal method
		if (disposal == 0) {
			disposal = 1; // treat unspecified disposal as 1
		}
		hasTransparency = (packed & 1) != 0;
		delay = readShort() * 10; // delay in milliseconds
		transparentIndex = readByte(); // transparent color index
		readByte(); // block terminator
	}

	/**
	 * Reads GIF file header information.
	 */
	protected void readHeader() {
		String id = "";
		for (int i = 0; i < 6; i++) {
			id += (char) readByte();
		}
		if (!id.startsWith("GIF")) {
			status = 1;
			return;
		}

		readLogicalScreenDescriptor(); // logical screen descriptor

		if (hasGlobalColorTable && !isError()) {
			globalColorTable = readColorTable(globalColorTableSize);
			if (globalColorTable != null) {
				backgroundColor = globalColorTable[backgroundIndex];
			}
		}
	}

	/**
	 * Reads next frame image
	 */
	protected void readBitmap() {
		frameX = readShort(); // (sub)image position & size
		frameY = readShort();
		frameWidth = readShort();
		frameHeight = readShort();
		int packed = readByte();
		hasLocalColorTable = (packed & 0x80) != 0; // 1 - local color table
													// flag
		interlaced = (packed & 0x40) != 0; // 2 - interlace flag
		localColorTableSize = 2 << (packed & 7); // 3-5 - local color table
													// size

		if (hasLocalColorTable) {
			localColorTable = readColorTable(localColorTableSize);
			activeColorTable = localColorTable;
		} else {
			activeColorTable = globalColorTable;
			if (backgroundIndex == transparentIndex) {
				backgroundColor = 0;
			}
		}
		int save = 0;
		if (hasTransparency && activeColorTable != null) {
			save = activeColorTable[transparentIndex];
			activeColorTable[transparentIndex] = 0;
		}

		if (activeColorTable == null) {
			status = 1;
		}

		if (isError()) {
			return;
		}

		decodeImageData(); // decode pixel data
		skip();

		if (isError()) {
			return;
		}

		frameCount++;

		// create new image to receive frame data
		currentFrame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);

		decodeBitmapData();

		frames.addElement(new Frame(currentFrame, delay));

		if (hasTransparency) {
			activeColorTable[transparentIndex] = save;
		}
		resetFrame();

	}

	/**
	 * Reads Logical Screen Descriptor
	 */
	protected void readLogicalScreenDescriptor() {
		// logical screen size
		width = readShort();
		height = readShort();

		// packed fields
		int packed = readByte();
		hasGlobalColorTable = (packed & 0x80) != 0; // 1 : global color table
													// flag
		// 2-4 : color resolution
		// 5 : gct sort flag
		globalColorTableSize = 2 << (packed & 7); // 6-8 : gct size
		backgroundIndex = readByte(); // background color index
		pixelAspect = readByte(); // pixel aspect ratio
	}

	/**
	 * Reads Netscape extension to obtain iteration count
	 */
	protected void readNetscapeExt() {
		do {
			readBlock();
			if (blockBuffer[0] == 1) {
				// loop count sub-block
				int b1 = ((int) blockBuffer[1]) & 0xff;
				int b2 = ((int) blockBuffer[2]) & 0xff;
				loopCount = (b2 << 8) | b1;
			}
		} while ((blockSize > 0) && !isError());
	}

	/**
	 * Reads next 16-bit value, LSB first
	 */
	protected int readShort() {
		// read 16-bit value, LSB first
		return readByte() | (readByte() << 8);
	}

	/**
	 * Resets frame state for reading next image.
	 */
	protected void resetFrame() {
		lastDisposal = disposal;
		lastX = frameX;
		lastY = frameY;
		lastWidth = frameWidth;
		lastHeight = frameHeight;
		previousFrame = currentFrame;

		// Save last background color
		previousBackgroundColor = backgroundColor;

		// Reset variables
		disposal = DISPOSAL_UNSPECIFIED;
		hasTransparency = false;
		delay = 0;
		localColorTable = null;
	}

	/**
	 * Skips variable length blocks up to and including next zero length block.
	 */
	protected void skip() {
		do {
			readBlock();
		} while ((blockSize > 0) && !isError());
	}

	class Frame {
		public Bitmap image;
		public int delay;

		public Frame(Bitmap im, int del) {
			image = im;
			delay = del;
		}
	}
}
