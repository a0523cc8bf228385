import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Font drawn either from a bitmap or with a native font. Font data file is loaded in
 * the following format:<BR><BR>
 * version[1]<BR>
 * (version 2 only) recolorable[1], if set followed by paletteCount[1], colorCount[1],
 * palettes[paletteCount * colorCount * 4]<BR>
 * firstChar[1]<BR>
 * charCount[1]<BR>
 * xOffset[charCount]<BR>
 * yOffset[charCount]<BR>
 * advance[charCount]<BR>
 * charHeight[charCount]<BR>
 * pngSize[2]<BR>
 * pngData[pngSize]<BR>
 */
public final class BitmapFont {
    /**
     * Mode: 0 for a native font, 1 for a bitmap font.
     */
    private int mode;

    /**
     * PNG signature and the start of the IHDR chunk, which are not stored in the
     * font file and are prepended to the image data when loading.
     */
    private static byte[] PNG_HEADER = new byte[] {
        // Standard signature
        (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A,
        // First Chunk: length (== 13, fixed), signature (== IHDR, fixed)
        0x00, 0x00, 0x00, 0x0D,(byte)0x49,(byte)0x48,(byte)0x44,(byte)0x52,
        // Everything else must be supplied from the outside...
    };

    /**
     * Array of characters' X-offsets.
     */
    private byte[] glyphXOffset;

    /**
     * Array of characters' Y-offsets.
     */
    private byte[] glyphYOffset;

    /**
     * Array of characters' advances.
     */
    private byte[] advance;

    /**
     * Array of characters' heights.
     */
    private byte[] glyphHeight;

    /**
     * Characters' sprite coordinates.
     */
    private short[] glyphSourceX;

    /**
     * Bitmap-based font sprite.
     */
    private PngSprite sprite;

    /**
     * First character in the map.
     */
    private int firstChar;

    /**
     * Number of characters in the map.
     */
    private int glyphCount;

    /**
     * Font height.
     */
    public int lineHeight;

    /**
     * Spacing between characters.
     */
    private int charSpacing;

    /**
     * Bitmap font clip width, in pixels.
     */
    private static int clipWidth;

    /**
     * Main color.
     */
    private int mainColor;

    /**
     * Shadow color.
     */
    private int shadowColor;

    /**
     * Standard Java ME font, if one is used.
     */
    private Font nativeFont;

    /**
     * Creates a new native font.
     * @param style Font style
     * @param size Font size
     * @param mainColor Main color
     * @param shadowColor Shadow color
     */
    public BitmapFont(int style, int size, int mainColor, int shadowColor) {
        mode = 0;

        // Creating a font
        nativeFont = Font.getFont(Font.FACE_SYSTEM, style, size);

        // Preparing colors
        this.mainColor = mainColor;
        this.shadowColor = shadowColor;

        // Precaching the height
        lineHeight = nativeFont.getHeight();
    }

    /**
     * Loads a bitmap font.
     * @param fontName Font name
     * @param paletteIndex Index of the palette to apply
     */
    public BitmapFont(String fontName, int paletteIndex) {
        mode = 1;

        try {
            // Opening the resource
            InputStream stream = getClass().getResourceAsStream(fontName);
            byte[] buffer = null;

            // Reading font version
            int fontVersion = stream.read();

            // Unknown version
            if (fontVersion > 2) {
                return;
            }

            // Reading bitmap recoloring data, if it's supported
            boolean supportsRecoloring = false;
            int numPalettes = 0;
            int numColors = 0;
            int[][] fontPalettes = null;

            if ((fontVersion == 2) && (supportsRecoloring = (stream.read() != 0))) {
                // Reading the number of palettes
                numPalettes = stream.read();
                numColors = stream.read();
                fontPalettes = new int[numPalettes][numColors];

                // Reading palettes
                for (int d = 0; d < numPalettes; d++) {
                    for (int c = 0; c < numColors; c++) {
                        fontPalettes[d][c] = (stream.read() | (stream.read() << 8) | (stream.read() << 16) | (stream.read() << 24));
                    }
                }
            }

            // Character placement
            charSpacing = 0;
            firstChar = stream.read();
            glyphCount = stream.read();
            glyphXOffset = new byte[glyphCount];
            glyphYOffset = new byte[glyphCount];
            advance = new byte[glyphCount];
            glyphHeight = new byte[glyphCount];
            glyphSourceX = new short[glyphCount];

            // Reading metrics
            stream.read(glyphXOffset);
            stream.read(glyphYOffset);
            stream.read(advance);
            stream.read(glyphHeight);

            // Packing gliphs into the array
            int tofs = 0;
            int minHeight = Integer.MAX_VALUE;
            int maxHeight = Integer.MIN_VALUE;
            for (int i = 0; i < glyphCount; i++) {
                glyphSourceX[i] = (short) tofs;
                tofs += advance[i];
                minHeight = Math.min(glyphYOffset[i], minHeight);
                maxHeight = Math.max(glyphYOffset[i] + glyphHeight[i], maxHeight);
            }

            // Re-calculating line height
            lineHeight = maxHeight - minHeight;

            // Narrowing the space character
            if ((firstChar <= ' ') && (advance[' '-firstChar] > 5)) {
                advance[' '-firstChar] -= 2;
            }

            // Obtaining size of the image and reading it
            int pngsize = (stream.read() | (stream.read() << 8));
            buffer = new byte[16 + pngsize];

            // Reading the fixed header
            System.arraycopy(PNG_HEADER, 0, buffer, 0, 16);

            // Reading the PNG image itself
            new DataInputStream(stream).readFully(buffer, 16, pngsize);

            // Recoloring to the selected palette
            if (supportsRecoloring) {
                if (paletteIndex > 0 && paletteIndex < numPalettes) {
                    PngSprite.recolorPalette(buffer, 0, fontPalettes[0], fontPalettes[paletteIndex]);
                }
            }

            // Creating the font
            sprite = new PngSprite(Image.createImage(buffer, 0, 16 + pngsize));
            sprite.clipToRegion = true;

            // Freeing resources
            stream.close();
            System.gc();
        } catch (Exception ex) {
        }
    }

    /**
     * Draws with the upper left corner at the specified coordinates.
     *
     * @param g Graphics
     * @param str String
     * @param x X-coordinate
     * @param y Y-coordinate
     */
    public final void drawText(Graphics g, String str, int x, int y) {
        int len = str.length();

        if (mode == 1) {
            for (int i = 0; i < len; i++) {
                int ofs = str.charAt(i) - firstChar;

                // Stopping when the pen is outside the clip area
                if (x > clipWidth) {
                    return;
                }

                // Clipping normally
                int clippedChar = advance[ofs];

                if (x + clippedChar + glyphXOffset[ofs] >= clipWidth) {
                    clippedChar = clipWidth - x - glyphXOffset[ofs];
                }

                sprite.drawSized(g, x + glyphXOffset[ofs], y + glyphYOffset[ofs], glyphSourceX[ofs], 0, clippedChar, glyphHeight[ofs], Graphics.LEFT | Graphics.TOP);

                x += advance[ofs] + charSpacing;
            }
        } else {
            if (len > 0) {
                y += 2;

                // Drawing the shadow
                g.setFont(nativeFont);
                g.setColor(shadowColor);
                g.drawString(str, x - 1, y, Graphics.LEFT | Graphics.TOP);
                g.drawString(str, x + 1, y, Graphics.LEFT | Graphics.TOP);
                g.drawString(str, x, y - 1, Graphics.LEFT | Graphics.TOP);
                g.drawString(str, x, y + 1, Graphics.LEFT | Graphics.TOP);

                // Drawing the main text
                g.setColor(mainColor);
                g.drawString(str, x, y, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Draws aligned strings.
     * @param g Graphics
     * @param str String
     * @param x X-coordinate
     * @param y Y-coordinate
     * @param mode Anchor
     */
    public final void drawAligned(Graphics g, String str, int x, int y, int mode) {
        // Adjusting coordinates for text pivots
        int hShift = 0;
        int vShift = 0;

        if ((mode & Graphics.RIGHT) != 0) {
            hShift = -getTextWidth(str);
        } else if ((mode & Graphics.HCENTER) != 0) {
            hShift = -(getTextWidth(str) >> 1);
        }
        if ((mode & Graphics.BASELINE) != 0 || (mode & Graphics.VCENTER) != 0) {
            vShift = -(lineHeight >> 1);
        } else if ((mode & Graphics.BOTTOM) != 0) {
            vShift = -lineHeight;
        }

        if (this.mode == 1) {
            int len = str.length();

            for (int i = 0; i < len; i++) {
                int ofs = str.charAt(i) - firstChar;

                // Just drawing the glyph
                sprite.drawSized(g, x + glyphXOffset[ofs] + hShift, y + glyphYOffset[ofs] + vShift,
                        glyphSourceX[ofs], 0, advance[ofs], glyphHeight[ofs], Graphics.LEFT | Graphics.TOP);

                // Calculating the next coordinates
                x += advance[ofs] + charSpacing;
            }
        } else {
            y += 2;

            // Drawing the shadow
            g.setFont(nativeFont);
            g.setColor(shadowColor);
            g.drawString(str, x + hShift - 1, y + vShift, Graphics.LEFT | Graphics.TOP);
            g.drawString(str, x + hShift + 1, y + vShift, Graphics.LEFT | Graphics.TOP);
            g.drawString(str, x + hShift, y + vShift - 1, Graphics.LEFT | Graphics.TOP);
            g.drawString(str, x + hShift, y + vShift + 1, Graphics.LEFT | Graphics.TOP);

            // Drawing the main text
            g.setColor(mainColor);
            g.drawString(str, x + hShift, y + vShift, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Returns text width (in pixels).
     * @param str String
     * @return Width of a string (in pixels)
     */
    public final int getTextWidth(String str) {
        int textWidth = 0;
        if (mode == 1) {
            for (int i = str.length() - 1; i >= 0; --i) {
                textWidth += advance[str.charAt(i) - firstChar] + charSpacing;
            }
        } else {
            textWidth = nativeFont.stringWidth(str);
        }
        return textWidth;
    }

    /**
     * Returns maximum string height (in pixels).
     * @param str String
     * @return Height of a string (in pixels)
     */
    public final int getTextHeight(String str) {
        int maxGlyphHeight;
        if (mode == 1) {
            int minYOffset = Integer.MAX_VALUE;
            int maxYOffset = Integer.MIN_VALUE;
            for (int i = str.length() - 1; i >= 0; --i) {
                minYOffset = Math.min(glyphYOffset[str.charAt(i) - firstChar], minYOffset);
                maxYOffset = Math.max(glyphHeight[str.charAt(i) - firstChar] + glyphYOffset[str.charAt(i) - firstChar], maxYOffset);
            }
            maxGlyphHeight = maxYOffset - minYOffset;
        } else {
            maxGlyphHeight = nativeFont.getHeight();
        }
        return maxGlyphHeight;
    }

    /**
     * Splits input string at chunks with width not exceeding <code>lineWidth</code>.
     *
     * @param str A string to be splitted into lines
     * @param lineWidth Maximum line width (in pixels)
     * @return Array of lines
     */
    public final String[] wrapText(String str, int lineWidth) {
        short[] offsets = new short[2 * str.length() + 2]; // Start and end offsets of each line
        int len = str.length();
        int offsetIdx = 0;
        int wordWidth = 0;
        int tofs = 0;
        int restOfs = 0;
        int chunkBeg = 0;
        int nextSpaceIdx = 0;
        int lookaheadOfs = 0;
        int next = 0;

        if (mode == 1) {
            // Splitting the string into lines
            while (lookaheadOfs < len) {
                int chr = str.charAt(lookaheadOfs++);

                // Separated the word
                if ((chr == ' ') || (chr == '\n')) {
                    next = lookaheadOfs - 1;
                    tofs += wordWidth;
                    wordWidth = 0;
                    nextSpaceIdx = lookaheadOfs;

                    if (chr == ' ') {
                        nextSpaceIdx--;
                        wordWidth = advance[chr - firstChar];
                    }
                } else {
                    wordWidth += advance[chr - firstChar];
                }

                // The line is full or was terminated explicitly; a word wider than the line
                // stays whole on a line of its own
                if (((tofs + wordWidth) > lineWidth && next > chunkBeg) || (chr == '\n')) {
                    // Adding the chunk
                    offsets[offsetIdx++] = (short) chunkBeg;
                    offsets[offsetIdx++] = (short) next;

                    // Trimming all additional space characters at the beginning
                    while ((nextSpaceIdx < str.length()) && (str.charAt(nextSpaceIdx) == ' ')) {
                        nextSpaceIdx++;
                        wordWidth -= advance[' ' - firstChar];
                    }

                    chunkBeg = nextSpaceIdx;
                    next = nextSpaceIdx;
                    tofs = 0;
                }
            }
        } else {
            while (lookaheadOfs < len) {
                char chr = str.charAt(lookaheadOfs++);

                // Separated the word
                if ((chr == ' ') || (chr == '\n')) {
                    next = lookaheadOfs - 1;
                    tofs += wordWidth;
                    wordWidth = 0;
                    nextSpaceIdx = lookaheadOfs;

                    if (chr == ' ') {
                        nextSpaceIdx--;
                        wordWidth = nativeFont.charWidth(chr);
                    }
                } else {
                    wordWidth += nativeFont.charWidth(chr);
                }

                // The line is full or was terminated explicitly; a word wider than the line
                // stays whole on a line of its own
                if (((tofs + wordWidth) > lineWidth && next > chunkBeg) || (chr == '\n')) {
                    // Adding the chunk
                    offsets[offsetIdx++] = (short) chunkBeg;
                    offsets[offsetIdx++] = (short) next;

                    // Trimming all additional space characters at the beginning
                    while ((nextSpaceIdx < str.length()) && (str.charAt(nextSpaceIdx) == ' ')) {
                        nextSpaceIdx++;
                        wordWidth -= nativeFont.charWidth(' ');
                    }

                    chunkBeg = nextSpaceIdx;
                    next = nextSpaceIdx;
                    tofs = 0;
                }
            }
        }

        // Preparing a piece with the last (and probably only) word
        if (wordWidth != 0) {
            offsets[offsetIdx++] = (short) chunkBeg;
            offsets[offsetIdx++] = (short) lookaheadOfs;
        }

        // Allocating lines
        int lines = offsetIdx >> 1;
        String[] line = new String[lines];

        // Splitting the string into separate lines according to parameters
        for (int l = 0; l < lines; l++) {
            line[l] = str.substring(offsets[l << 1], offsets[(l << 1) + 1]);
        }

        System.gc();
        return line;
    }

    /**
     * Sets font clip width in pixels.
     *
     * @param width Number of pixels
     * @param height Unused
     */
    public final static void setClipWidth(int width, int height) {
        clipWidth = width;
    }
}
