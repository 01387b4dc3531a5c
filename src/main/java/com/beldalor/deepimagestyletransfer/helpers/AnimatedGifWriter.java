/*
 * Calls go in order: prepareForWrite, then writeFrame once per frame, then finishWrite. The header
 * goes out before the first frame, either at once when a size is given or from that frame's size.
 * writeFrame reads the bitmap's pixels, quantize maps them to palette indices, and the frame is
 * built in a memory buffer (control extension, descriptor, colour table, LZW data) and written to
 * the stream in one go. Canvas size and headerWritten are the only state carried between calls.
 */
package com.beldalor.deepimagestyletransfer.helpers;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes an animated GIF89a frame by frame. Each frame gets its own colour table of at most 256
 * colours, chosen by median cut, and is LZW-compressed.
 */
public class AnimatedGifWriter {

    /**
     * Hundredths of a second each frame is shown.
     */
    private static final int FRAME_DELAY = 10;
    private final boolean loop;
    /**
     * width and height are the canvas size written in the header; headerWritten tells writeFrame
     * whether it must still write that header.
     */
    private int width;
    private int height;
    private boolean headerWritten;

    /**
     * With loop set the animation repeats forever, otherwise it plays once.
     */
    public AnimatedGifWriter(boolean loop) {
        this.loop = loop;
    }

    /**
     * Width and height are the canvas size. -1 takes the size of the first frame.
     */
    public void prepareForWrite(OutputStream os, int width, int height) throws IOException {
        this.width = width;
        this.height = height;
        // Reset so a reused writer writes a fresh header on the next stream.
        headerWritten = false;
        // A -1 in either size defers the header to the first writeFrame, which uses that frame's
        // size.
        if (width > 0 && height > 0) {
            writeHeader(os);
        }
    }

    public void writeFrame(OutputStream os, Bitmap bitmap) throws IOException {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Only the first frame can set the canvas size; later frames keep whatever canvas the
        // header declared.
        if (!headerWritten) {
            width = w;
            height = h;
            writeHeader(os);
        }
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] indices = new byte[pixels.length];
        int[] palette = quantize(pixels, indices);
        // Smallest table size 2^bits that holds the palette, with at least 2 entries: 5 colours
        // give bits 3 and an 8-entry table, 256 colours give 8.
        int bits = 1;
        while ((1 << bits) < palette.length) {
            bits++;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Graphic control extension: no transparency, FRAME_DELAY between frames
        out.write(new byte[]{0x21, (byte) 0xF9, 4, 0, FRAME_DELAY & 0xFF, FRAME_DELAY >> 8, 0, 0});
        // Image descriptor at the canvas origin, followed by its local colour table
        out.write(0x2C);
        writeShort(out, 0);
        writeShort(out, 0);
        writeShort(out, w);
        writeShort(out, h);
        // Packed field: 0x80 flags a local colour table and the low three bits hold bits - 1, so 8
        // bits writes 0x87.
        out.write(0x80 | (bits - 1));
        for (int i = 0; i < 1 << bits; i++) {
            // Entries past the palette are padded with black, because the table must have exactly
            // 2^bits entries.
            int color = i < palette.length ? palette[i] : 0;
            out.write(color >> 16 & 0xFF);
            out.write(color >> 8 & 0xFF);
            out.write(color & 0xFF);
        }
        // GIF LZW needs a minimum code size of at least 2, so a 1-bit frame with two colours still
        // starts at 2.
        writeLzw(out, indices, Math.max(2, bits));
        os.write(out.toByteArray());
    }

    public void finishWrite(OutputStream os) throws IOException {
        // 0x3B is the GIF trailer byte that ends the file.
        os.write(0x3B);
        os.flush();
    }

    private void writeHeader(OutputStream os) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("GIF89a".getBytes("US-ASCII"));
        // Logical screen descriptor without a global colour table
        writeShort(out, width);
        writeShort(out, height);
        // Packed field 0 (no global table), background index 0 and pixel aspect 0, so every frame
        // must bring its own local table.
        out.write(new byte[]{0, 0, 0});
        if (loop) {
            // Application extension: repeat count 0, forever
            out.write(new byte[]{0x21, (byte) 0xFF, 11});
            out.write("NETSCAPE2.0".getBytes("US-ASCII"));
            // Sub-block of length 3: id 1, then loop count 0 as a little-endian short, then the
            // block terminator.
            out.write(new byte[]{3, 1, 0, 0, 0});
        }
        os.write(out.toByteArray());
        // Set only after the bytes reach os, so an IOException leaves the header to be written
        // again.
        headerWritten = true;
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        // GIF stores 16-bit values little-endian: 500 is written as 0xF4, then 0x01.
        out.write(value & 0xFF);
        out.write(value >> 8 & 0xFF);
    }

    /**
     * Keeps the top 5 bits of each channel as a 15-bit index, with red in bits 10 to 14, green in
     * 5 to 9 and blue in 0 to 4; alpha is dropped. Red 200, green 50, blue 40 give 25, 6 and 5, so
     * the bin is 25*1024 + 6*32 + 5 = 25797.
     */
    private static int bin(int pixel) {
        return (pixel >> 9 & 0x7C00) | (pixel >> 6 & 0x3E0) | (pixel >> 3 & 0x1F);
    }

    /**
     * Fills indices with each pixel's place in the returned table of at most 256 colours. Colours
     * are grouped in 15-bit bins; the box of bins with the widest channel is split at its median
     * until there are 256 boxes or no box can be split. Each box's colour is its pixels' mean.
     */
    static int[] quantize(int[] pixels, byte[] indices) {
        // Per-bin pixel counts and channel sums at full 8-bit precision, so each palette entry can
        // be the exact mean of its pixels rather than the bin's coarse colour.
        int[] count = new int[32768];
        long[] sums = new long[32768 * 3];
        for (int p : pixels) {
            int bin = bin(p);
            count[bin]++;
            sums[bin * 3] += p >> 16 & 0xFF;
            sums[bin * 3 + 1] += p >> 8 & 0xFF;
            sums[bin * 3 + 2] += p & 0xFF;
        }
        // Lists the non-empty bins in ascending order; together they form the single starting box.
        int occupied = 0;
        int[] all = new int[32768];
        for (int bin = 0; bin < 32768; bin++) {
            if (count[bin] > 0) {
                all[occupied++] = bin;
            }
        }
        List<int[]> boxes = new ArrayList<>();
        boxes.add(Arrays.copyOf(all, occupied));
        while (boxes.size() < 256) {
            // Picks the box and channel with the widest spread of 5-bit values. Ties keep the
            // earlier box, and blue (shift 0) wins over green and red. One-bin boxes have range 0
            // and are never chosen.
            int best = -1, bestShift = 0, bestRange = 0;
            for (int b = 0; b < boxes.size(); b++) {
                for (int shift = 0; shift <= 10; shift += 5) {
                    // Starting min at 31 and max at 0 gives an empty box a negative range, which
                    // never wins.
                    int min = 31, max = 0;
                    for (int bin : boxes.get(b)) {
                        min = Math.min(min, bin >> shift & 31);
                        max = Math.max(max, bin >> shift & 31);
                    }
                    if (max - min > bestRange) {
                        bestRange = max - min;
                        best = b;
                        bestShift = shift;
                    }
                }
            }
            // No box has any spread left, so every box is a single bin and no more colours can be
            // made; the palette then has fewer than 256 entries.
            if (best < 0) {
                break;
            }
            int[] box = boxes.get(best);
            long[] keys = new long[box.length];
            long total = 0;
            for (int i = 0; i < box.length; i++) {
                // The key puts the chosen channel value above the 15-bit bin, so sorting orders
                // bins by that channel and the low 15 bits still recover the bin.
                keys[i] = (long) (box[i] >> bestShift & 31) << 15 | box[i];
                total += count[box[i]];
            }
            Arrays.sort(keys);
            // Weighted median by pixel count: bins go to the low half until they hold at least
            // half the pixels, but both halves keep at least one bin. Counts 1, 1, 10 (total 12)
            // give split 2; counts 10, 1, 1 give split 1.
            int split = 1;
            for (long seen = count[(int) (keys[0] & 0x7FFF)]; split < box.length - 1 && seen * 2 < total; split++) {
                seen += count[(int) (keys[split] & 0x7FFF)];
            }
            int[] low = new int[split];
            int[] high = new int[box.length - split];
            for (int i = 0; i < box.length; i++) {
                int bin = (int) (keys[i] & 0x7FFF);
                if (i < split) {
                    low[i] = bin;
                } else {
                    high[i - split] = bin;
                }
            }
            // The low half replaces the old box in place and the high half is appended, so the
            // list grows by one box per pass.
            boxes.set(best, low);
            boxes.add(high);
        }

        // Box i becomes palette entry i, and binToIndex lets every pixel find its box through its
        // bin.
        int[] palette = new int[boxes.size()];
        int[] binToIndex = new int[32768];
        for (int i = 0; i < boxes.size(); i++) {
            long n = 0, r = 0, g = 0, b = 0;
            for (int bin : boxes.get(i)) {
                binToIndex[bin] = i;
                n += count[bin];
                r += sums[bin * 3];
                g += sums[bin * 3 + 1];
                b += sums[bin * 3 + 2];
            }
            // Rounded mean: red sums of 301 over 2 pixels give (301 + 1) / 2 = 151. n is 0 only
            // when the single starting box is empty, which happens only when there are no pixels.
            palette[i] = n == 0 ? 0 : (int) ((r + n / 2) / n) << 16 | (int) ((g + n / 2) / n) << 8 | (int) ((b + n / 2) / n);
        }
        for (int i = 0; i < pixels.length; i++) {
            // There are at most 256 boxes, so the index fits a byte; values 128 to 255 become
            // negative bytes and are read back with & 0xFF in writeLzw.
            indices[i] = (byte) binToIndex[bin(pixels[i])];
        }
        return palette;
    }

    /**
     * GIF's variable-length LZW: codes grow from minCodeSize + 1 bits up to 12, and a clear code
     * starts a new table once 4096 codes are in use. Codes are packed from the low bit up, in
     * sub-blocks of at most 255 bytes.
     */
    private static void writeLzw(ByteArrayOutputStream out, byte[] indices, int minCodeSize) {
        out.write(minCodeSize);
        // Codes below clear are the literal palette indices, and clear and end take the next two
        // values, so new strings start at end + 1. With minCodeSize 2: clear is 4, end is 5, the
        // first new code is 6 and the first width is 3 bits.
        int clear = 1 << minCodeSize;
        int end = clear + 1;
        // Dictionary keyed by prefix code * 256 + next index, with room for every 12-bit prefix;
        // it stores code + 1 so that 0 means absent. used records the filled keys so a reset
        // clears only those instead of the whole array.
        int[] table = new int[4096 << 8];
        int[] used = new int[4096];
        int usedCount = 0;
        int codeSize = minCodeSize + 1;
        int next = end + 1;
        BitWriter bits = new BitWriter(out);
        // The data opens with a clear code so decoding starts from the initial table.
        bits.write(clear, codeSize);
        // prefix is the code of the longest string matched so far, starting as the first index.
        int prefix = indices.length > 0 ? indices[0] & 0xFF : 0;
        for (int i = 1; i < indices.length; i++) {
            int c = indices[i] & 0xFF;
            int key = prefix << 8 | c;
            // The string prefix+c is already known, so the match is extended and the next index is
            // read.
            if (table[key] != 0) {
                prefix = table[key] - 1;
                continue;
            }
            // Emits the longest match, then widens codes once next needs another bit: at
            // minCodeSize 2 the width goes from 3 to 4 when next reaches 8. The width stops
            // growing at 12.
            bits.write(prefix, codeSize);
            if (next >= 1 << codeSize && codeSize < 12) {
                codeSize++;
            }
            // While there is room, prefix+c is stored as the new code.
            if (next < 4096) {
                table[key] = next + 1;
                used[usedCount++] = key;
                next++;
            } else {
                // The table is full at 4096 codes: a clear code is sent at the current width, and
                // the dictionary, the width and the next code start over.
                bits.write(clear, codeSize);
                for (int k = 0; k < usedCount; k++) {
                    table[used[k]] = 0;
                }
                usedCount = 0;
                codeSize = minCodeSize + 1;
                next = end + 1;
            }
            // The unmatched index begins the next string.
            prefix = c;
        }
        // The pending match goes out last, and end follows it after the same width check used for
        // every other emit.
        bits.write(prefix, codeSize);
        if (next >= 1 << codeSize && codeSize < 12) {
            codeSize++;
        }
        bits.write(end, codeSize);
        bits.finish();
    }

    /**
     * Packs variable-width codes low bit first into bytes and groups them into GIF sub-blocks: a
     * length byte, then up to 255 data bytes.
     */
    private static class BitWriter {
        private final ByteArrayOutputStream out;
        private final byte[] block = new byte[255];
        private int blockLength;
        private int buffer;
        private int bufferBits;

        BitWriter(ByteArrayOutputStream out) {
            this.out = out;
        }

        void write(int code, int size) {
            // The new code sits above the bits still pending; fewer than 8 bits remain between
            // calls, so with codes of at most 12 bits the buffer never holds more than 19.
            buffer |= code << bufferBits;
            bufferBits += size;
            while (bufferBits >= 8) {
                addByte(buffer & 0xFF);
                buffer >>>= 8;
                bufferBits -= 8;
            }
        }

        private void addByte(int b) {
            block[blockLength++] = (byte) b;
            // A full 255-byte block is written at once, since a sub-block's length byte can't
            // count more.
            if (blockLength == 255) {
                flushBlock();
            }
        }

        private void flushBlock() {
            out.write(blockLength);
            out.write(block, 0, blockLength);
            blockLength = 0;
        }

        /**
         * Leftover bits go out as a final zero-padded byte, then the partial block, then a
         * zero-length block that ends the image data.
         */
        void finish() {
            if (bufferBits > 0) {
                addByte(buffer & 0xFF);
            }
            if (blockLength > 0) {
                flushBlock();
            }
            out.write(0);
        }
    }
}
