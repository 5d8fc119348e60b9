/*
 * Loads a sprite sheet from a byte stream and draws its frames, animation steps and bitmap text
 * onto the shared Graphics held in screen. Loading reads, in order, a header of image offsets, a
 * frame table, a sequence table and then the images, each step advancing the shared cursor
 * GameScreen.dataPos, so that cursor must point at the header first. Frame geometry lives in
 * frameInfo and sequences in sequenceTable and sequenceData. setSequence, advance and paintFrame
 * turn a sequence position into a frame and draw it. The current frame, cursor, sequence and
 * transform are static, shared by every sheet, and hold whatever the last sheet set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SpriteSheet {

    /**
     * Byte length of each image, from the difference of consecutive offsets; the last entry stays
     * 0.
     */
    static int[]     frameSizes;

    /**
     * Must be set before any drawing; paintFrame draws only to this.
     */
    static Graphics  screen;

    static int       timer;
    static int       tickCounter;
    static int       textWidth;
    static int       textHeight;
    static int       tileTotal;

    static int       headerSize;
    static int       frameCount;
    static int[]     frameOffsets;
    static int       sequence;
    /**
     * Frame number picked by the last setSequence or advance on any sheet.
     */
    static int       frameStep;
    static int       cursor;

    static int       transform;

    /**
     * Four ints per frame: unsigned width and height, then signed x and y anchor offsets.
     */
    int[]            frameInfo;
    /**
     * Two ints per sequence: its frame count and the index of its first entry in sequenceData.
     */
    int[]            sequenceTable;
    /**
     * Four ints per entry: frame number, delay in ticks, a transform byte and one more byte.
     */
    int[]            sequenceData;
    int              frameIndex;
    /**
     * When set, sequences are ignored and frame 0 is used for size and for default drawing.
     */
    boolean          singleFrame;

    Image[]          frames;

    SpriteSheet() {
        reset();
    }

    SpriteSheet(byte[] data, int offset, int count, boolean freeMem, boolean compress, boolean skipFrames) {
        reset();
        loadGrid(data, offset, count, freeMem, compress, skipFrames);
    }

    void reset() {
        frameStep = 0;
        sequence = 0;
        cursor = 0;
        tickCounter = 0;
        timer = 0;
    }

    static void readHeader(byte[] src) {
        try {
            // Values are little-endian: two bytes for the count and four for each offset. A read
            // past the array end is swallowed, leaving the fields as far as they were filled.
            frameCount = (src[GameScreen.dataPos++] & 0xFF);
            frameCount += ((src[GameScreen.dataPos++] & 0xFF) << 8);

            headerSize = 2 + 4 * frameCount;
            frameOffsets = new int[frameCount];
            frameSizes = new int[frameCount];

            for (int i = 0; i < frameCount; i++) {
                frameOffsets[i] = src[GameScreen.dataPos++] & 0xFF;
                frameOffsets[i] += ((src[GameScreen.dataPos++] & 0xFF) << 8);
                frameOffsets[i] += ((src[GameScreen.dataPos++] & 0xFF) << 16);
                frameOffsets[i] += ((src[GameScreen.dataPos++] & 0xFF) << 24);

                // With offsets 0, 300 and 800, frameSizes becomes 300, 500, 0.
                if (i > 0)
                    frameSizes[i - 1] = frameOffsets[i] - frameOffsets[i - 1];
            }
        } catch (Exception e) {
        }
    }

    void readFrames(byte[] src) {

        try {
            // Frame count as a little-endian 16-bit value.
            int t = (src[GameScreen.dataPos++] & 0xFF) + ((src[GameScreen.dataPos++] & 0xFF) << 8);

            frameInfo = new int[(t) << 2];

            int k = 0;

            while (k < ((t) << 2)) {
                frameInfo[k] = src[GameScreen.dataPos++] & 0xFF;

                if (frameInfo[k] < 0)
                    frameInfo[k] += 256;

                k++;

                frameInfo[k] = src[GameScreen.dataPos++] & 0xFF;

                if (frameInfo[k] < 0)
                    frameInfo[k] += 256;

                k++;

                // Anchor offsets keep the byte's sign, so 0xFE becomes -2.
                frameInfo[k++] = src[GameScreen.dataPos++];
                frameInfo[k++] = src[GameScreen.dataPos++];
            }

            // Next come the sequence count and the total entry count over all sequences, one byte
            // each.
            t = src[GameScreen.dataPos++] & 0xFF;
            sequenceTable = new int[t << 1];
            sequenceData = new int[(src[GameScreen.dataPos++] & 0xFF) << 2];
            int l = 0;

            for (int i = 0; i < t; i++) {
                sequenceTable[i * 2 + 0] = src[GameScreen.dataPos++] & 0xFF;
                // Each sequence records where its entries start, so a later lookup is
                // sequenceTable[seq + 1] + frame.
                sequenceTable[i * 2 + 1] = l;

                for (int j = 0; j < sequenceTable[i * 2 + 0]; j++, l++) {
                    sequenceData[l * 4 + 0] = src[GameScreen.dataPos++] & 0xFF;

                    // Each entry takes five bytes in the stream, and the second one is skipped.
                    GameScreen.dataPos++;

                    sequenceData[l * 4 + 1] = src[GameScreen.dataPos++] & 0xFF;
                    sequenceData[l * 4 + 2] = src[GameScreen.dataPos++] & 0xFF;
                    sequenceData[l * 4 + 3] = src[GameScreen.dataPos++] & 0xFF;
                    // The stored delay is divided by 6, rounding up: 12 becomes 2, 1 becomes 1 and
                    // 0 stays 0.
                    sequenceData[l * 4 + 1] = ((sequenceData[l * 4 + 1] & 0xFF) + 5) / 6;
                }

            }

        } catch (Exception e) {
        }

    }

    static Image createFrame(byte[] source, int quality) {
        try {
            Image result;
            // quality is the byte length of the encoded image at dataPos; on failure null is
            // returned and dataPos is not advanced.
            result = Image.createImage(source, GameScreen.dataPos, quality);
            GameScreen.dataPos += quality;
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    void load(byte[] data, boolean compressed) {
        try {
            readHeader(data);
            readFrames(data);

            frameCount--;

            frames = new Image[frameCount - 1];

            // Images are decoded back to back from dataPos, each with the length recorded in
            // frameSizes.
            for (int i = 1; i < frameCount; i++)
                frames[i - 1] = createFrame(data, frameSizes[i]);
        } catch (Exception e) {
        }

    }

    /**
     * Reads only data; offset, count and the flags have no effect here.
     */
    void loadOnce(byte[] data, int offset, int count, boolean freeMem, boolean compress, boolean skipFrames) {
        load(data, compress);

        singleFrame = true;
    }

    /**
     * Leaves singleFrame as it was, so sequences stay in use unless it was set before.
     */
    void loadBase(byte[] data, boolean freeMem, boolean compress, boolean skipFrames) {
        load(data, compress);
    }

    void loadGrid(byte[] data, int offset, int count, boolean freeMem, boolean compress, boolean skipFrames) {
        load(data, compress);

        singleFrame = true;
    }

    int getWidth() {
        return (singleFrame ? frameInfo[0] : frameInfo[frameStep * 4]) & 0xFF;
    }

    int getHeight() {
        return (singleFrame ? frameInfo[1] : frameInfo[frameStep * 4 + 1]) & 0xFF;
    }

    void setSequence(int seq, int index) {
        if (!singleFrame) {
            // seq is already the doubled index that Animator stores. For a sequence starting at
            // entry 10, frame 2 gives cursor (10 + 2) * 4 = 48.
            cursor = (sequenceTable[seq + 1] + index) * 4;
            frameStep = sequenceData[cursor];
        } else {
            cursor = 0;
            frameStep = 0;
        }
    }

    void advance(int index, int x, int y, int trans) {
        if (singleFrame) {
            // A negative index keeps the frame already in frameStep.
            if (index >= 0)
                frameStep = index;

            transform = trans;

            paintFrame(frameStep, x, y, trans);
        } else {
            if (index >= 0)
                setSequence(sequence, index);

            // A positive trans overrides; 0 or less takes the transform stored with the current
            // sequence entry.
            if (trans > 0)
                transform = trans;
            else
                transform = mapTransform(sequenceData[cursor + 2]);

            paintFrame(frameStep, x, y, transform);
        }
    }

    /**
     * Maps the stored values 0x40, 0x80 and 0xC0 to transform codes 3, 2 and 1 and anything else
     * to 0, and also stores the result in the static transform.
     */
    static int mapTransform(int value) {
        switch (value & 0xFF) {
            case 0x40:
                transform = 3;
                break;
            case 0x80:
                transform = 2;
                break;
            case 0xC0:
                transform = 1;
                break;
            default:
                transform = 0;
        }

        return transform;
    }

    void paintFrame(int index, int x, int y, int trans) {
        if (frames == null)
            return;

        // Turns the frame number into its offset in frameInfo.
        index <<= 2;

        int width = frameInfo[index] & 0xFF;
        int height = frameInfo[index + 1] & 0xFF;

        if (width <= 0 || height <= 0)
            return;

        // Subtracting the anchor makes x and y the frame's top-left corner.
        x -= frameInfo[index + 2];
        y -= frameInfo[index + 3];

        // Frames wholly outside the current clip are skipped.
        if (x + width < screen.getClipX() || y + height < screen.getClipY() || x >= screen.getClipX() + screen.getClipWidth() || y >= screen.getClipY() + screen.getClipHeight())
            return;

        // Width and height are cut to the 132 by 176 screen: a 20-pixel frame at x 120 keeps 12
        // columns.
        int w = x + width >= 132 ? (width - (x + width - 132)) : width;
        int h = y + height >= 176 ? (height - (y + height - 176)) : height;

        int k = 0;

        // k sums the widths of all earlier frames, giving this frame's x position in the image
        // strip.
        for (int i = 0; i < index; i += 4)
            k += frameInfo[i];

        // Transform 2 mirrors horizontally by drawing one-pixel columns, so screen column x + j
        // shows image column k + width - 1 - j. Transform 1 does the same with rows for a vertical
        // flip.
        if (trans == 2) {
            for (int j = 0; j < w; j++) {
                screen.setClip(x + j, y, 1, h);
                screen.drawImage(frames[frameIndex], x + j * 2 - width + 1 - k, y, Graphics.LEFT | Graphics.TOP);
            }

        } else if (trans == 1) {
            for (int l = 0; l < h; l++) {
                screen.setClip(x, y + l, w, 1);
                screen.drawImage(frames[frameIndex], x - k, y + l * 2 - height + 1, Graphics.LEFT | Graphics.TOP);
            }

        } else {
            screen.clipRect(x, y, w, h);
            screen.drawImage(frames[frameIndex], x - k, y, Graphics.LEFT | Graphics.TOP);
        }

        // The clip is reset to the full screen afterwards, so any clip the caller set is lost.
        screen.setClip(0, 0, 132, 176);
    }

    /**
     * Sets textWidth and textHeight in pixels, using frame 0's width as the space width, its x
     * offset as letter spacing and its height as line height.
     */
    void measure(String text) {
        textWidth = 0;

        textHeight = frameInfo[1];

        int w = 0;

        for (int i = 0; i < text.length(); i++) {
            int ch = text.charAt(i);

            if (ch == 32) {
                w += frameInfo[0] + frameInfo[2];
            } else if (ch == 10) {
                if (w > textWidth)
                    textWidth = w;

                w = 0;

                textHeight += frameInfo[1];
            } else if (ch >= 32) {
                // Lowercase ASCII letters use the uppercase glyphs.
                if (ch >= 97 && ch <= 122)
                    ch = ch - 97 + 65;

                int j = glyphIndex(ch) * 4;

                w += (frameInfo[j] & 0xFF) - frameInfo[j + 2] + frameInfo[2];
            }
        }

        if (w > textWidth)
            textWidth = w;

        // The spacing after the last character is taken off again.
        if (textWidth > 0)
            textWidth -= frameInfo[2];
    }

    int glyphIndex(int ch) {
        ch &= 255;
        int i = 0;

        // Characters found in either table get glyphs from 59 onward by position; any other code
        // maps to itself minus 32.
        if ((i = "\344\366\374\337\340\341\350\351\354\355\362\363\371\372\361\277\241".indexOf(ch)) != -1)
            return 59 + i;

        if ((i = "\304\326\334\337\300\301\310\311\314\315\322\323\331\332\321".indexOf(ch)) != -1)
            return 59 + i;

        return ch - 32;
    }

    void drawText(Graphics g, String text, int x, int y, int align) {
        // The y anchor of frame 0 is applied once for the whole text.
        y -= frameInfo[3];

        if ((align & (Graphics.BOTTOM | Graphics.RIGHT | Graphics.VCENTER | Graphics.HCENTER)) != 0) {
            measure(text);

            // Centering rounds up: a width of 7 moves x left by 4.
            if ((align & Graphics.RIGHT) != 0)
                x -= textWidth;
            else if ((align & Graphics.HCENTER) != 0)
                x -= (textWidth + 1) / 2;

            if ((align & Graphics.BOTTOM) != 0)
                y -= textHeight;
            else if ((align & Graphics.VCENTER) != 0)
                y -= textHeight / 2;
        }

        int curX = x;
        int curY = y;

        for (int i = 0; i < text.length(); i++) {
            int ch = text.charAt(i);

            if (ch == 32) {
                curX += frameInfo[0] + frameInfo[2];
            } else if (ch == 10) {
                curX = x;
                curY += frameInfo[1];
            } else {
                if (ch >= 97 && ch <= 122)
                    ch = ch - 97 + 65;

                int index = glyphIndex(ch);

                // Each glyph then advances by its width minus its x offset plus frame 0's spacing,
                // the same step measure uses.
                paintFrame(index, curX, curY, 0);

                int glyphPos = index * 4;

                curX += ((frameInfo[glyphPos] & 0xFF) - frameInfo[glyphPos + 2] + frameInfo[2]);
            }
        }
    }

}
