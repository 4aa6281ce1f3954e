/*
 * Decodes GIF data into Android bitmaps one frame at a time. read parses the header, the color
 * tables and the block structure into a list of GifFrame records, storing each frame's data offset
 * without decompressing it. getNextFrame later LZW-decodes that frame and composites it onto a
 * shared canvas, applying the previous frame's disposal and the transparent index. The canvas
 * lives in currentBitmap, and the canvas as it was before the last frame lives in previousBitmap,
 * so each render builds on whatever the previous render left. Status is 0 after success, 1 after a
 * read or format failure, and 2 for null input.
 */
package com.velrodex.sms;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class GifDecoder {
    private static final String TAG = "eb";
    public static final int STATUS_OK = 0;
    public static final int DISPOSAL_NONE_LEGACY = 1;
    public static final int DISPOSAL_NONE_FLAG = 2;
    protected static final int MAX_BUFFER_SIZE = 4096;
    private static final int DISPOSAL_UNSPECIFIED = 0;
    private static final int DISPOSAL_NONE = 1;
    private static final int DISPOSAL_RESTORE_BG = 2;
    private static final int DISPOSAL_RESTORE_PREVIOUS = 3;
    /**
     * ARGB fill used when the previous frame asks for its area to be restored to background. It is
     * taken from the global table by readHeader, and getNextFrame permanently sets it to 0 when
     * the background index equals a local-table frame's transparent index.
     */
    protected int bgColor;
    /**
     * Kept in step with frameCount by readImageDescriptor, and both are reset together by init and
     * release.
     */
    protected ArrayList<GifFrame> frames;
    protected int frameCount;
    protected int width;
    protected int height;
    /**
     * Frame being assembled during parsing: created by a graphic control extension or by the image
     * descriptor itself, appended by readImageDescriptor, then set back to null.
     */
    protected GifFrame currentFrame;
    protected boolean hasGlobalColorTable;
    protected int globalColorTableSize;
    protected int[] globalColorTable;
    /**
     * Points at the global table or at a frame's local table rather than holding a copy, so
     * getNextFrame's temporary edit of the transparent entry changes that shared array until it is
     * restored.
     */
    protected int[] activeColorTable;
    protected int backgroundColorIndex;
    protected int pixelAspectRatio;
    protected boolean hasLocalColorTable;
    protected int localColorTableSize;
    protected int loopCount = 1;
    /**
     * Whole GIF held in memory in little-endian order; frames are decoded lazily by seeking back
     * to bufferFrameStart, so this buffer is read again at render time.
     */
    protected ByteBuffer dataBuffer;
    protected int status;
    /**
     * Holds one data sub-block. A sub-block length is a single unsigned byte, at most 255, so 256
     * bytes fit any block.
     */
    protected byte[] blockBuffer = new byte[256];
    protected int blockSize = 0;
    /**
     * LZW code tables, allocated on the first decode and reused: 4096 entries for the largest
     * 12-bit code space, plus one extra stack slot.
     */
    protected short[] prefixTable;
    protected byte[] suffixTable;
    protected byte[] pixelStack;
    /**
     * Color indexes of the frame being decoded; renderFrame grows it when a frame needs more than
     * it holds.
     */
    protected byte[] indexPixels;
    /**
     * ARGB working canvas that is composited on each render and then copied into currentBitmap.
     */
    protected int[] framePixels;
    /**
     * Scratch array used only to move currentBitmap's pixels into previousBitmap.
     */
    protected int[] savedPixels;
    /**
     * A value of -1 after init or release means nothing is selected, and getNextFrame returns null
     * in that state.
     */
    protected int currentFrameIndex;
    protected Bitmap currentBitmap;
    protected Bitmap previousBitmap;
    protected Bitmap frameBitmapCopy;

    public GifDecoder() {
    }

    /**
     * Wraps back to 0 after the last frame: with 3 frames, index 2 becomes 0. Right after read the
     * index is -1, so the first advance selects frame 0. With no frames the index stays unchanged.
     */
    public void advance() {
        if (this.frameCount > 0) {
            this.currentFrameIndex = (this.currentFrameIndex + 1) % this.frameCount;
        }

    }

    /**
     * Delay in milliseconds, since readGraphicControlExt scales the stored value by 10. Returns 0
     * for any index outside the frame list.
     */
    public int getDelay(int index) {
        boolean outOfRange = true;
        if (index >= 0 && index < this.frameCount) {
            outOfRange = false;
        }

        return outOfRange ? 0 : this.frames.get(index).delay;
    }

    /**
     * Delay of the frame currently selected, which is the one advance just chose; returns 0 before
     * anything is selected.
     */
    public int getNextDelay() {
        return this.frameCount > 0 && this.currentFrameIndex >= 0 ? this.getDelay(this.currentFrameIndex) : 0;
    }

    /**
     * Renders the given index directly; the result is composited onto whatever canvas the previous
     * render left, not onto a fresh one.
     */
    public Bitmap getFrame(int index) {
        this.currentFrameIndex = index;
        return this.getNextFrame();
    }

    public void setBackgroundColor(int color) {
        this.bgColor = color;
    }

    /**
     * Drops the frame list and selection but keeps the bitmaps and pixel buffers, so getNextFrame
     * returns null until the next read.
     */
    public void release() {
        this.frames = new ArrayList<GifFrame>();
        this.frameCount = 0;
        this.currentFrameIndex = -1;
    }

    public int getFrameCount() {
        return this.frameCount;
    }

    public int getCurrentFrameIndex() {
        return this.currentFrameIndex;
    }

    public int getLoopCount() {
        return this.loopCount;
    }

    /**
     * Renders the selected frame without advancing and returns the same currentBitmap instance
     * every time. It returns null when there are no frames, no selection, no canvas, or no color
     * table; the last case also sets status 1.
     */
    public Bitmap getNextFrame() {
        if (this.frameCount > 0 && this.currentFrameIndex >= 0 && this.currentBitmap != null) {
            GifFrame currentFrame = this.frames.get(this.currentFrameIndex);
            if (currentFrame.localColorTable == null) {
                this.activeColorTable = this.globalColorTable;
            } else {
                this.activeColorTable = currentFrame.localColorTable;
                // This only happens on the local-table branch, and the change to bgColor persists
                // for later frames.
                if (this.backgroundColorIndex == currentFrame.transIndex) {
                    this.bgColor = 0;
                }
            }

            // Temporarily zeroes the transparent entry. renderFrame skips color 0, and every color
            // from readColorTable carries full alpha, so it is never 0. Pixels using transIndex
            // therefore leave the canvas untouched. Example: with transIndex 5, table[5] is 0
            // during rendering and gets its saved value back afterwards.
            int savedColor = 0;
            if (currentFrame.transparency && this.activeColorTable != null) {
                savedColor = this.activeColorTable[currentFrame.transIndex];
                this.activeColorTable[currentFrame.transIndex] = 0;
            }

            if (this.activeColorTable == null) {
                Logger2.logInfo(TAG, "No Valid Color Table");
                this.status = 1;
                return null;
            } else {
                this.renderFrame(this.currentFrameIndex);
                if (currentFrame.transparency) {
                    this.activeColorTable[currentFrame.transIndex] = savedColor;
                }

                return this.currentBitmap;
            }
        } else {
            return null;
        }
    }

    /**
     * Copies the stream fully into memory in 16 KB chunks and then parses it with read(byte[]). An
     * IOException gives status 1 and a null stream gives status 2.
     */
    public int readStream(InputStream stream, int length) {
        if (stream != null) {
            try {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[16384];

                int len;
                while((len = stream.read(buffer, 0, buffer.length)) != -1) {
                    data.write(buffer, 0, len);
                }

                data.flush();
                this.read(data.toByteArray());
            } catch (IOException e) {
                Logger2.logWarn(TAG, "Error reading data from stream", e);
                this.status = 1;
            }
        } else {
            this.status = 2;
        }

        try {
            stream.close();
        } catch (Exception e) {
            Logger2.logWarn(TAG, "Error closing stream", e);
        }

        return this.status;
    }

    /**
     * init resets all parse state so the decoder can be reused. The byte order must be
     * little-endian before readHeader because readShort depends on it. Contents are parsed only if
     * the header succeeded.
     */
    public int read(byte[] data) {
        this.init();
        if (data != null) {
            this.dataBuffer = ByteBuffer.wrap(data);
            this.dataBuffer.rewind();
            this.dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
            this.readHeader();
            if (!this.isStatusError()) {
                this.readContents();
                if (this.frameCount < 0) {
                    this.status = 1;
                }
            }
        } else {
            this.status = 2;
        }

        return this.status;
    }

    protected void renderFrame(int index) {
        GifFrame frame = this.frames.get(index);
        int previousIndex = index - 1;
        GifFrame previousFrame = null;
        if (previousIndex >= 0) {
            previousFrame = this.frames.get(previousIndex);
        }

        int[] pixels = this.framePixels;
        // The previous frame's disposal decides the starting canvas. Value 1 reloads
        // currentBitmap, value 2 clears the previous frame's rectangle, and value 3 reloads
        // previousBitmap, the canvas before that frame was drawn. Frame 0, and frames without a
        // graphic control extension (whose dispose stays 0), start from framePixels as the last
        // render left it.
        if (previousFrame != null && previousFrame.dispose > 0) {
            if (previousFrame.dispose == 1 && this.currentBitmap != null) {
                this.currentBitmap.getPixels(pixels, 0, this.width, 0, 0, this.width, this.height);
            }

            if (previousFrame.dispose == 2) {
                int fillColor = !frame.transparency ? this.bgColor : 0;
                // Each cleared row is clipped to the screen height, the screen row's end and the
                // array length. Example: with width 100 and a previous frame at left 90 and width
                // 20, the row end of 110 is cut to 100.
                for (int row = 0; row < previousFrame.height && previousFrame.top + row < this.height; ++row) {
                    int fillRowStart = (previousFrame.top + row) * this.width;
                    int n = fillRowStart + previousFrame.left;
                    int end = previousFrame.width + n;
                    if (this.width + fillRowStart < end) {
                        end = this.width + fillRowStart;
                    }

                    if (pixels.length < end) {
                        end = pixels.length;
                    }

                    for (; n < end; ++n) {
                        pixels[n] = fillColor;
                    }
                }
            }

            if (previousFrame.dispose == 3 && this.previousBitmap != null) {
                this.previousBitmap.getPixels(pixels, 0, this.width, 0, 0, this.width, this.height);
            }
        }

        int framePixelTotal = frame.width * frame.height;
        if (this.indexPixels == null || this.indexPixels.length < framePixelTotal) {
            this.indexPixels = new byte[framePixelTotal];
        }

        this.decodeImageData(frame, this.indexPixels);

        // Interlaced rows arrive in four passes: every 8th row from 0, every 8th from 4, every 4th from 2, every 2nd from 1
        int inc = 8;
        int pass = 1;
        int iline = 0;
        // Trace for an interlaced frame of height 10: pass 1 gives rows 0 and 8; iline then
        // reaches 16, so pass 2 gives row 4; pass 3 gives rows 2 and 6; pass 4 gives rows 1, 3, 5,
        // 7 and 9, which is 10 rows in total.
        for (int i = 0; i < frame.height; ++i) {
            int line = i;
            if (frame.interlace) {
                if (iline >= frame.height) {
                    switch (++pass) {
                        case 2:
                            iline = 4;
                            break;
                        case 3:
                            inc = 4;
                            iline = 2;
                            break;
                        case 4:
                            iline = 1;
                            inc = 2;
                            break;
                        default:
                            break;
                    }
                }
                line = iline;
                iline += inc;
            }

            line += frame.top;
            // Rows below the logical screen are skipped, and each row is clipped like the disposal
            // fill.
            if (line < this.height) {
                int rowStart = line * this.width;
                int dx = frame.left + rowStart;
                int dlim = frame.width + dx;
                if (this.width + rowStart < dlim) {
                    dlim = this.width + rowStart;
                }

                if (pixels.length < dlim) {
                    dlim = pixels.length;
                }

                // The source offset uses the decode order i, not the screen row, because
                // interlaced data is stored in pass order.
                int sx = frame.width * i;
                while (dx < dlim) {
                    int colorIndex = this.indexPixels[sx++] & 255;
                    int color = this.activeColorTable[colorIndex];
                    // Color 0 only comes from the transparent entry zeroed by getNextFrame, so
                    // those pixels keep the canvas underneath.
                    if (color != 0) {
                        pixels[dx] = color;
                    }

                    ++dx;
                }
            }
        }

        // Saves the canvas from before this frame into previousBitmap before overwriting
        // currentBitmap; when the next frame is rendered, a dispose value of 3 on this frame
        // restores from it.
        this.currentBitmap.getPixels(this.savedPixels, 0, this.width, 0, 0, this.width, this.height);
        this.previousBitmap.setPixels(this.savedPixels, 0, this.width, 0, 0, this.width, this.height);
        this.currentBitmap.setPixels(pixels, 0, this.width, 0, 0, this.width, this.height);
    }

    // LZW decoding of the frame's image data into color indexes
    protected void decodeImageData(GifFrame frame, byte[] out) {
        byte[] pixels = out;
        if (frame != null) {
            // Seeks back to the minimum-code-size byte that readImageDescriptor recorded. A null
            // frame uses the screen size as the pixel count.
            this.dataBuffer.position(frame.bufferFrameStart);
        }

        int pixelTotal;
        if (frame == null) {
            pixelTotal = this.width * this.height;
        } else {
            pixelTotal = frame.width * frame.height;
        }

        if (out == null || out.length < pixelTotal) {
            pixels = new byte[pixelTotal];
        }

        if (this.prefixTable == null) {
            this.prefixTable = new short[4096];
        }

        if (this.suffixTable == null) {
            this.suffixTable = new byte[4096];
        }

        if (this.pixelStack == null) {
            this.pixelStack = new byte[4097];
        }

        // A minimum code size above 11 would push the clear code past the 4096-entry tables, so
        // the output is simply zero-filled.
        int dataSize = this.read();
        if (dataSize > 11) {
            for (int i = 0; i < pixelTotal; ++i) {
                pixels[i] = 0;
            }

            return;
        }

        // Example: with dataSize 2, clear is 4, end-of-information is 5, the first free code is 6,
        // and codes start 3 bits wide with mask 7.
        int clear = 1 << dataSize;
        int endOfInformation = clear + 1;
        int firstFree = clear + 2;
        int initialCodeSize = dataSize + 1;
        int initialCodeMask = (1 << initialCodeSize) - 1;

        // Root codes below clear each decode to their own value.
        for (int code = 0; code < clear; ++code) {
            this.prefixTable[code] = 0;
            this.suffixTable[code] = (byte) code;
        }

        int codeSize = initialCodeSize;
        int codeMask = initialCodeMask;
        int pixelCount = 0;
        int top = 0;
        int bits = 0;
        int count = 0;
        int datum = 0;
        int blockIndex = 0;
        int first = 0;
        int pixelIndex = 0;
        int oldCode = -1;
        int available = firstFree;

        // pixelStack holds a decoded string in reverse order. While top is above zero, each
        // iteration pops one pixel; otherwise it reads the next code.
        while (pixelCount < pixelTotal) {
            if (top == 0) {
                if (bits < codeSize) {
                    // Load more bits from the next data sub-block
                    if (count == 0) {
                        count = this.readBlock();
                        if (count <= 0) {
                            break;
                        }

                        blockIndex = 0;
                    }

                    // Bits are packed least-significant first, so each new byte is shifted above
                    // the bits already held.
                    datum += (this.blockBuffer[blockIndex] & 255) << bits;
                    bits += 8;
                    ++blockIndex;
                    --count;
                    continue;
                }

                int code = datum & codeMask;
                datum >>= codeSize;
                bits -= codeSize;
                // A code beyond the next free entry, or end-of-information, stops decoding; the
                // trailing loop then zero-fills the pixels left over.
                if (code > available || code == endOfInformation) {
                    break;
                }

                // A clear code restores the initial width and table size and forgets the previous
                // code.
                if (code == clear) {
                    codeSize = initialCodeSize;
                    available = firstFree;
                    codeMask = initialCodeMask;
                    oldCode = -1;
                    continue;
                }

                // The first code after a clear is a root and is emitted directly.
                if (oldCode == -1) {
                    this.pixelStack[top] = this.suffixTable[code];
                    oldCode = code;
                    first = oldCode;
                    ++top;
                    continue;
                }

                int stackTop;
                int inCode;
                // The code being defined right now decodes as the previous string plus that
                // string's first pixel.
                if (code == available) {
                    stackTop = top + 1;
                    this.pixelStack[top] = (byte) first;
                    inCode = oldCode;
                } else {
                    stackTop = top;
                    inCode = code;
                }

                // Walks the prefix chain and pushes suffixes until a root code is reached.
                while (inCode > clear) {
                    this.pixelStack[stackTop] = this.suffixTable[inCode];
                    inCode = this.prefixTable[inCode];
                    ++stackTop;
                }

                first = this.suffixTable[inCode] & 255;
                // Once the table is full at 4096 entries, decoding stops.
                if (available >= 4096) {
                    break;
                }

                top = stackTop + 1;
                byte suffix = this.pixelStack[stackTop] = (byte) first;
                // The new entry is the previous string extended by the first pixel of the current
                // string.
                this.prefixTable[available] = (short) oldCode;
                this.suffixTable[available] = suffix;
                ++available;
                // The code width grows when the table fills a power of two: with width 3 and mask
                // 7, available reaching 8 gives width 4 and mask 15. It never grows past 12 bits.
                if ((available & codeMask) == 0 && available < 4096) {
                    ++codeSize;
                    codeMask += available;
                }

                oldCode = code;
            }

            --top;
            pixels[pixelIndex++] = this.pixelStack[top];
            ++pixelCount;
        }

        // Pads with index 0 when the data ran out early.
        for (; pixelIndex < pixelTotal; ++pixelIndex) {
            pixels[pixelIndex] = 0;
        }
    }

    protected boolean isStatusError() {
        return this.status != 0;
    }

    protected void init() {
        this.status = 0;
        this.frameCount = 0;
        this.currentFrameIndex = -1;
        this.frames = new ArrayList<GifFrame>();
        this.globalColorTable = null;
    }

    /**
     * Any read past the end sets status 1 and yields 0, so parsing loops end through the status
     * checks.
     */
    protected int read() {
        int value;
        try {
            value = this.dataBuffer.get() & 255;
        } catch (Exception e) {
            this.status = 1;
            value = 0;
        }

        return value;
    }

    /**
     * Reads a length byte and then that many bytes into blockBuffer, and returns how many were
     * read: 0 for the terminator block or on failure. blockSize keeps the length byte for the
     * loops in skipBlocks and readNetscapeExtension.
     */
    protected int readBlock() {
        this.blockSize = this.read();
        int total = 0;
        if (this.blockSize > 0) {
            try {
                int count;
                for (; total < this.blockSize; total += count) {
                    count = this.blockSize - total;
                    this.dataBuffer.get(this.blockBuffer, total, count);
                }
            } catch (Exception e) {
                Logger2.logWarn(TAG, "Error Reading Block", e);
                this.status = 1;
            }
        }

        return total;
    }

    /**
     * Reads 3 bytes per color in RGB order. The table is always 256 entries long, so any
     * byte-sized index is in range. It returns null with status 1 if the data is too short.
     */
    protected int[] readColorTable(int colorCount) {
        byte[] colorBytes = new byte[3 * colorCount];
        int[] table = null;

        try {
            this.dataBuffer.get(colorBytes);
            table = new int[256];
            int i = 0;
            int j = 0;
            while (i < colorCount) {
                int r = colorBytes[j++] & 255;
                int g = colorBytes[j++] & 255;
                int b = colorBytes[j++] & 255;
                // The top byte is set to all ones, meaning full alpha. Example: r 255, g 0, b 0
                // gives 0xFFFF0000.
                table[i++] = -16777216 | r << 16 | g << 8 | b;
            }
        } catch (BufferUnderflowException e) {
            Logger2.logWarn(TAG, "Format Error Reading Color Table", e);
            this.status = 1;
        }

        return table;
    }

    /**
     * Dispatches on block introducers until the trailer is reached or an error is set; any other
     * byte sets status 1.
     */
    protected void readContents() {
        boolean done = false;

        while (!done && !this.isStatusError()) {
            int code = this.read();
            switch (code) {
                // extension introducer
                case 33:
                    code = this.read();
                    switch (code) {
                        case 1:
                            this.skipBlocks();
                            break;
                        case 255:
                            this.readBlock();
                            String appId = "";

                            // The id is built from the first 11 bytes of the application block's
                            // first sub-block.
                            for (int i = 0; i < 11; ++i) {
                                appId = appId + (char) this.blockBuffer[i];
                            }

                            // NETSCAPE2.0 blocks supply the loop count; other applications'
                            // sub-blocks are skipped.
                            if (appId.equals("NETSCAPE2.0")) {
                                this.readNetscapeExtension();
                            } else {
                                this.skipBlocks();
                            }
                            break;
                        case 249:
                            // A new frame starts here so that its delay, disposal and transparency
                            // attach to the image descriptor that follows.
                            this.currentFrame = new GifFrame();
                            this.readGraphicControlExt();
                            break;
                        default:
                            this.skipBlocks();
                    }
                    break;
                // image separator
                case 44:
                    this.readImageDescriptor();
                    break;
                // trailer
                case 59:
                    done = true;
                    break;
                default:
                    this.status = 1;
            }
        }

    }

    /**
     * Reads six signature bytes and only checks the GIF prefix, then reads the screen descriptor
     * and the global table if there is one.
     */
    protected void readHeader() {
        String id = "";

        for (int i = 0; i < 6; ++i) {
            id = id + (char) this.read();
        }

        if (!id.startsWith("GIF")) {
            this.status = 1;
        } else {
            this.readLogicalScreenDescriptor();
            if (this.hasGlobalColorTable && !this.isStatusError()) {
                this.globalColorTable = this.readColorTable(this.globalColorTableSize);
                if (this.globalColorTable != null) {
                    this.bgColor = this.globalColorTable[this.backgroundColorIndex];
                }
            }
        }
    }

    /**
     * Skips the block-size byte, then reads the packed flags, the delay in hundredths of a second,
     * the transparent index and the terminator. Example: packed value 9 gives disposal (9 & 28) >>
     * 2 = 2 and transparency on; a delay of 10 becomes 100 ms.
     */
    protected void readGraphicControlExt() {
        this.read();
        int packed = this.read();
        this.currentFrame.dispose = (packed & 28) >> 2;
        if (this.currentFrame.dispose == 0) {
            // An unspecified disposal (0) is treated as 1, which makes renderFrame keep the
            // canvas.
            this.currentFrame.dispose = 1;
        }

        GifFrame currentFrame = this.currentFrame;
        boolean transparency = true;
        if ((packed & 1) == 0) {
            transparency = false;
        }

        currentFrame.transparency = transparency;
        this.currentFrame.delay = this.readShort() * 10;
        this.currentFrame.transIndex = this.read();
        this.read();
    }

    /**
     * A frame with no preceding graphic control extension gets a fresh GifFrame with default
     * timing and no transparency.
     */
    protected void readImageDescriptor() {
        if (this.currentFrame == null) {
            this.currentFrame = new GifFrame();
        }

        this.currentFrame.left = this.readShort();
        this.currentFrame.top = this.readShort();
        this.currentFrame.width = this.readShort();
        this.currentFrame.height = this.readShort();
        // Rejects frames whose pixel count cannot fit an int array.
        if ((long) this.currentFrame.width * this.currentFrame.height > Integer.MAX_VALUE) {
            this.status = 1;
        }
        int packed = this.read();
        this.hasLocalColorTable = (packed & 128) != 0;
        // The low 3 bits n give 2^(n+1) colors; for example 7 gives 256.
        this.localColorTableSize = (int) Math.pow(2.0D, (double) ((packed & 7) + 1));
        this.currentFrame.interlace = (packed & 64) != 0;
        if (this.hasLocalColorTable) {
            this.currentFrame.localColorTable = this.readColorTable(this.localColorTableSize);
        } else {
            this.currentFrame.localColorTable = null;
        }

        // Records where the LZW data begins. skipImageHeader then steps over the code-size byte
        // and the sub-blocks without decoding them.
        this.currentFrame.bufferFrameStart = this.dataBuffer.position();
        this.skipImageHeader();
        // The frame is counted only if everything up to here parsed without error.
        if (!this.isStatusError()) {
            ++this.frameCount;
            this.frames.add(this.currentFrame);
            this.currentFrame = null;
        }
    }

    private void skipImageHeader() {
        this.read();
        this.skipBlocks();
    }

    /**
     * Reads the screen size, flags, background index and aspect byte, then allocates full-screen
     * buffers and two RGB_565 bitmaps.
     */
    protected void readLogicalScreenDescriptor() {
        this.width = this.readShort();
        this.height = this.readShort();
        int packed = this.read();
        this.hasGlobalColorTable = (packed & 128) != 0;
        // 2 << n equals 2^(n+1), matching the local table formula; for example n = 7 gives 256.
        this.globalColorTableSize = 2 << (packed & 7);
        this.backgroundColorIndex = this.read();
        this.pixelAspectRatio = this.read();
        if ((long) this.width * this.height > Integer.MAX_VALUE) {
            this.status = 1;
            return;
        }

        try {
            this.indexPixels = new byte[this.width * this.height];
            this.framePixels = new int[this.width * this.height];
            this.savedPixels = new int[this.width * this.height];
            this.previousBitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.RGB_565);
            this.currentBitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.RGB_565);
        } catch (OutOfMemoryError e) {
            // On OutOfMemoryError it falls back to half-size buffers and sets status 1, so read
            // stops after the header with no frames.
            int size = this.width * this.height / 2;
            this.indexPixels = new byte[size];
            this.framePixels = new int[size];
            this.savedPixels = new int[size];
            this.previousBitmap = Bitmap.createBitmap(this.width / 2, this.height / 2, Bitmap.Config.RGB_565);
            this.currentBitmap = Bitmap.createBitmap(this.width / 2, this.height / 2, Bitmap.Config.RGB_565);
            this.status = 1;
        }

    }

    protected void readNetscapeExtension() {
        do {
            this.readBlock();
            if (this.blockBuffer[0] == 1) {
                // The sub-block whose first byte is 1 carries the loop count as a little-endian
                // 16-bit value in bytes 1 and 2; for example the bytes 1, 0, 0 give 0.
                this.loopCount = (this.blockBuffer[1] & 255) | (this.blockBuffer[2] & 255) << 8;
            }
        } while (this.blockSize > 0 && !this.isStatusError());
    }

    /**
     * Unsigned 16-bit little-endian value; it returns 0 and sets status 1 when fewer than two
     * bytes remain.
     */
    protected int readShort() {
        try {
            return this.dataBuffer.getShort() & 0xFFFF;
        } catch (BufferUnderflowException e) {
            this.status = 1;
            return 0;
        }
    }

    /**
     * Consumes sub-blocks until the zero-length terminator or an error.
     */
    protected void skipBlocks() {
        do {
            this.readBlock();
        } while (this.blockSize > 0 && !this.isStatusError());
    }

    /**
     * Parsed frame record: its rectangle within the screen, its delay in ms, its disposal and
     * transparency settings, the offset of its LZW data, and a local table, which is null when the
     * global table applies.
     */
    static class GifFrame {
        public int delay;
        public int left;
        public int top;
        public int width;
        public int height;
        public boolean interlace;
        public boolean transparency;
        public int dispose;
        public int transIndex;
        public int bufferFrameStart;
        public int[] localColorTable;

        private GifFrame() {
        }
    }
}
