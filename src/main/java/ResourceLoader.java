/*
 * Caches images, fonts, string tables and intro animation data read from packed resource files,
 * all held in static arrays that every instance shares. Image ids map onto packs by range: 0 and 1
 * are separate files, 2–17 the game pack, 18–47 the menu pack and 48–68 the intro pack. Images are
 * fetched one at a time through loadImage, or a whole pack at a time through the set/load methods,
 * which step the canvas loading tick after each image and stop early when it asks. Unloading nulls
 * a range of slots and requests a collection. Constructing an instance loads the string tables and
 * the fonts.
 */
import java.io.InputStream;

public final class ResourceLoader {
    public static final int[] resCounts = {21, 30, 16};
    private static PngSprite[] images;
    private static BitmapFont[] fonts;
    private static StringTable[] stringTables;
    /**
     * One int[count][3] array per frame; null until loadIntroAnim fills it.
     */
    private static int[][][] introAnim;

    /**
     * Returns the cached image and reads it only when its slot is empty. For ids from 2 up, the id
     * minus the pack's first id picks a table entry; e.g. id 20 is menu entry 2, so 4 bytes are
     * skipped to reach its offset. Exceptions while seeking are ignored and the sprite is still
     * constructed from the stream.
     */
    public final PngSprite loadImage(int imgID) {
        int index = 0;
        if (images[imgID] == null) {
            InputStream is = null;
            try {
                if (imgID < 2) {
                    is = getClass().getResourceAsStream("/res/" + imgID + ".pak");
                } else {
                    if (imgID >= 48) {
                        is = getClass().getResourceAsStream("/res/imgIntr.pak");
                        index = imgID - 48;
                    } else if (imgID >= 18) {
                        is = getClass().getResourceAsStream("/res/imgMenu.pak");
                        index = imgID - 18;
                    } else if (imgID >= 2) {
                        is = getClass().getResourceAsStream("/res/imgGame.pak");
                        index = imgID - 2;
                    }
                    // the pack starts with a table of 16-bit little-endian offsets
                    is.skip(index * 2);
                    // The offset is read low byte first. The stream then moves that many bytes
                    // forward from its current position to the entry's 16-bit size, and reading
                    // that size leaves the stream at the image data.
                    int offset = (is.read() & 255) + ((is.read() & 255) << 8);
                    is.skip(offset);
                    int size = (is.read() & 255) + ((is.read() & 255) << 8);
                }
            } catch (Exception e) {
            }
            // Slots 32–34 exclude one another: loading any of them discards all three first, so at
            // most one stays cached.
            switch (imgID) {
                case 32:
                case 33:
                case 34:
                    images[32] = null;
                    images[33] = null;
                    images[34] = null;
                    break;
            }
            images[imgID] = new PngSprite(is);
            // The empty catch covers a stream that failed to open, so the cached sprite is still
            // returned.
            try {
                is.close();
            } catch (Exception e2) {
            }
        }
        return images[imgID];
    }

    public final BitmapFont[] getFonts() {
        return fonts;
    }

    public final StringTable[] getStringTables() {
        return stringTables;
    }

    static {
        images = new PngSprite[69];
        fonts = new BitmapFont[7];
        stringTables = new StringTable[3];
        introAnim = null;
    }

    public ResourceLoader() {
        loadStringTables();
        initFonts();
    }

    /**
     * Returns true when reading throws or the canvas tick asks to stop; images read before that
     * stay cached.
     */
    private final boolean loadImagePack(int pakID) {
        GameCanvas canvas = GameCanvas.instance;
        boolean error = false;
        InputStream is = null;
        int index = 0;
        int lastIndex = 0;
        switch (pakID) {
            case 0:
                is = getClass().getResourceAsStream("/res/imgIntr.pak");
                index = 48;
                lastIndex = 68;
                break;
            case 1:
                is = getClass().getResourceAsStream("/res/imgMenu.pak");
                index = 18;
                lastIndex = 47;
                break;
            case 2:
                is = getClass().getResourceAsStream("/res/imgGame.pak");
                index = 2;
                lastIndex = 17;
                break;
        }
        try {
            // The first table value, halved plus one, is the entry count; e.g. 40 gives 21, and
            // the remaining 40 table bytes are skipped so each image is then read as a 16-bit size
            // followed by its data.
            int offset = (is.read() & 255) + ((is.read() & 255) << 8);
            int imgCount = (offset / 2) + 1;
            is.skip((imgCount - 1) * 2);
            int ind = index;
            while (ind <= lastIndex) {
                int imgSize = (is.read() & 255) + ((is.read() & 255) << 8);
                // Entries already cached are skipped by their size so the stream stays on the next
                // entry's size.
                if (images[ind] == null) {
                    // of images 10..12 only the one matching the current draw count is loaded
                    if (ind == 10 || ind == 11 || ind == 12) {
                        // E.g. drawCount 1 keeps image 11 and skips 10 and 12.
                        if (ind == 10 + GameCanvas.instance.drawCount) {
                            images[ind] = new PngSprite(is);
                        } else {
                            is.skip(imgSize);
                        }
                    } else {
                        images[ind] = new PngSprite(is);
                    }
                } else {
                    is.skip(imgSize);
                }
                if (!canvas.tickLoading()) {
                    ind++;
                } else {
                    error = true;
                    break;
                }
            }
            is.close();
            return error;
        } catch (Exception ex) {
            error = true;
        }
        return error;
    }

    /**
     * Clears slots firstIndex through lastIndex inclusive: intro 48–55, menu 18–47, game 2–17.
     */
    private final void unloadImagePack(int pakID) {
        int lastIndex = 0;
        int firstIndex = 0;
        switch (pakID) {
            case 0:
                lastIndex = 55;
                firstIndex = 48;
                break;
            case 1:
                lastIndex = 47;
                firstIndex = 18;
                break;
            case 2:
                lastIndex = 17;
                firstIndex = 2;
                break;
        }
        int i2 = firstIndex;
        while (i2 <= lastIndex) {
            images[i2] = null;
            i2++;
        }
        System.gc();
    }

    private final void initFonts() {
        // fonts[0] marks that the set is built; both the constructor and loadIntroResources call
        // this, and the check stops a rebuild. Fonts 0–5 share the first two arguments and differ
        // in the last two; font 6 is read from a font file.
        if (fonts[0] == null) {
            fonts[3] = new BitmapFont(0, 8, 16777215, 7542284);
            fonts[5] = new BitmapFont(0, 8, 0, 16777215);
            fonts[4] = new BitmapFont(0, 8, 12421764, 7542284);
            fonts[0] = new BitmapFont(0, 8, 16776960, 0);
            fonts[2] = new BitmapFont(0, 8, 16777215, 0);
            fonts[1] = new BitmapFont(0, 8, 12421764, 7542284);
            fonts[6] = new BitmapFont("/res/f_hud.fnt", 0);
            // The text clip area is set to the screen size.
            BitmapFont.setClipWidth(GameCanvas.width, GameCanvas.height);
        }
    }

    /**
     * The order here fixes the array slots: 0 main, 1 help, 2 tutorial.
     */
    private final void loadStringTables() {
        String[] stringPakNames = new String[]{"str_main.pak", "str_help.pak", "str_tutorial.pak"};
        int i = 0;
        while (i < 3) {
            stringTables[i] = new StringTable("/res/" + stringPakNames[i]);
            i++;
        }
    }

    /**
     * The frame table is little-endian, while the data inside each frame is big-endian.
     */
    public final void loadIntroAnim() {
        clearIntroAnim();
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream("/res/intro_anim_info.pak");
            // E.g. a first value of 10 gives 6 frames; the remaining 10 table bytes are skipped.
            int frames = ((is.read() | (is.read() << 8)) + 2) / 2;
            introAnim = new int[frames][][];
            is.skip((frames - 1) * 2);
            int f = 0;
            // An exception ends reading and leaves the later frames null.
            while (f < frames) {
                is.skip(2);
                // each entry is three 16-bit big-endian values
                int v = ((is.read() << 8) | is.read()) / 3;
                int vCount = v / 2;
                introAnim[f] = new int[vCount][3];
                int v2 = 0;
                while (v2 < vCount) {
                    introAnim[f][v2][0] = (is.read() << 8) | is.read();
                    introAnim[f][v2][1] = (is.read() << 8) | is.read();
                    introAnim[f][v2][2] = (is.read() << 8) | is.read();
                    v2++;
                }
                f++;
            }
        } catch (Exception e) {
        }
        try {
            is.close();
        } catch (Exception e) {
        }
    }

    public final void clearIntroAnim() {
        introAnim = null;
        System.gc();
    }

    /**
     * Returns the three values of entry i in the frame; loadIntroAnim must have run first.
     */
    public final int[] getIntroFrame(int frame, int i) {
        return introAnim[frame][i];
    }

    public final void setGameImages(boolean load) {
        if (load) {
            loadImagePack(2);
        } else {
            unloadImagePack(2);
        }
    }

    public final void setMenuImages(boolean load) {
        if (load) {
            // The canvas busy flag is cleared before the menu pack loads.
            GameCanvas.instance.busy = false;
            loadImagePack(1);
            return;
        }
        unloadImagePack(1);
    }

    /**
     * True means the intro or menu pack stopped early, and the menu pack is not tried if the intro
     * pack stops. Unloading releases only the animation and the intro slots.
     */
    public final boolean loadIntroResources(boolean load) {
        if (load) {
            initFonts();
            loadIntroAnim();
            if (loadImagePack(0)) {
                return true;
            }
            if (loadImagePack(1)) {
                return true;
            }
        } else {
            clearIntroAnim();
            unloadImagePack(0);
        }
        return false;
    }
}
