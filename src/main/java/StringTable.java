/*
 * Loads a table of id-keyed strings from a binary resource, and provides static helpers that wrap
 * text to a pixel width using a BitmapFont and fill %d and %s placeholders.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class StringTable {
    public int stringCount;
    public int maxId;
    public String[] strings;
    public int[] indexById;
    /**
     * Staging rows for wrapText, shared by all calls; each slot used is nulled after copying.
     */
    public static String[] wrapBuffer = new String[200];

    /**
     * On failure the error is printed and the fields keep their defaults, so the arrays stay null.
     */
    public StringTable(String path) {
        try {
            InputStream is = getClass().getResourceAsStream(path);
            load(is);
            is.close();
            System.gc();
        } catch (Exception ex) {
            System.out.println("not strings load: " + ex);
        }
    }

    /**
     * Format: the count and the largest id as big-endian shorts, then count pairs of a short id
     * and a modified-UTF-8 string. Ids not present map to index 0.
     */
    public final void load(InputStream is) throws Exception {
        DataInputStream dis = new DataInputStream(is);
        this.stringCount = dis.readShort();
        this.maxId = dis.readShort();
        this.indexById = new int[this.maxId + 1];
        this.strings = new String[this.stringCount];
        int i = 0;
        while (i < this.stringCount) {
            short stringID = dis.readShort();
            this.strings[i] = dis.readUTF();
            this.indexById[stringID] = i;
            i++;
        }
    }

    /**
     * An id above maxId throws; an id that was never stored returns the first string.
     */
    public final String get(int stringID) {
        return this.strings[this.indexById[stringID]];
    }

    /**
     * Greedy wrap: each word keeps its trailing space and joins the current row unless the two
     * together exceed width while the row is non-empty, and a newline ends the row. E.g. "ab
     * cd\nef" at a wide width gives the rows "ab cd" and "ef".
     */
    public static final String[] wrapText(String str, BitmapFont font, int width) {
        int rowIndex = 0;
        String word = "";
        String sent = "";
        int j = 0;
        while (j < str.length()) {
            char ch = str.charAt(j);
            if (ch != '\n') {
                word = word + ch;
            }
            if (ch == ' ' || ch == '\n') {
                if (font.getTextWidth(word) + font.getTextWidth(sent) > width && sent.length() > 0) {
                    wrapBuffer[rowIndex] = sent;
                    rowIndex++;
                    sent = word;
                    word = "";
                } else {
                    sent = sent + word;
                    word = "";
                }
            }
            if (ch == '\n') {
                wrapBuffer[rowIndex] = sent;
                rowIndex++;
                sent = "";
            }
            j++;
        }
        String lineStr;
        // The final word gets the same width test as the words before it.
        if (font.getTextWidth(word) + font.getTextWidth(sent) > width && sent.length() > 0) {
            wrapBuffer[rowIndex] = sent;
            rowIndex++;
            lineStr = word;
        } else {
            lineStr = sent + word;
        }
        wrapBuffer[rowIndex] = lineStr;
        int rows = rowIndex + 1;
        String[] wrappedString = new String[rows];
        int i = 0;
        while (i < rows) {
            wrappedString[i] = wrapBuffer[i];
            wrapBuffer[i] = null;
            i++;
        }
        System.gc();
        return wrappedString;
    }

    /**
     * Replaces each %d or %s with the next param's toString; a missing or null param gives
     * ERROR_PARAM_n instead. A % at the very end is kept as it is.
     */
    public static final String format(String str, Object[] params) {
        String result = "";
        int length = str.length();
        int currentIndex = 0;
        int paramIndex = 0;
        int i = 0;
        // currentIndex marks where uncopied text starts. E.g. "%d of %s" with {3, "x"} copies "",
        // appends "3", copies " of", appends "x", giving "3 of x".
        while (i < length) {
            if (str.charAt(i) == '%' && i + 1 < length) {
                i++;
                result = result + str.substring(currentIndex, i - 1);
                char ch = str.charAt(i);
                if (ch == 'd' || ch == 's') {
                    currentIndex = i + 1;
                    try {
                        result = result + params[paramIndex].toString();
                        paramIndex++;
                    } catch (Exception ex) {
                        result = result + "ERROR_PARAM_" + paramIndex;
                        paramIndex++;
                    }
                } else {
                    // For any other character after %, the % is dropped and the character is kept,
                    // because copying resumes at it.
                    currentIndex = i;
                    i++;
                }
            }
            i++;
        }
        return result + str.substring(currentIndex);
    }
}
