/**
 * Standard Base64 (RFC 4648 alphabet, '=' padding) for the binary data of leaderboard requests
 * and responses.
 */
public final class Base64Codec {
    /**
     * Each character's index is the 6-bit value it encodes, and valueOf maps characters back to
     * these indexes.
     */
    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    public static final char[] encode(byte[] data) {
        // The output is four characters for each started group of three bytes; for example, 4
        // bytes give (4 + 2) / 3 * 4 = 8 characters.
        char[] out = new char[(data.length + 2) / 3 * 4];
        int o = 0;
        for (int i = 0; i < data.length; i += 3) {
            // Packs up to three bytes into a 24-bit value, leaving missing trailing bytes as zero.
            int n = (data[i] & 255) << 16;
            if (i + 1 < data.length) {
                n |= (data[i + 1] & 255) << 8;
            }
            if (i + 2 < data.length) {
                n |= data[i + 2] & 255;
            }
            out[o++] = ALPHABET[(n >> 18) & 63];
            out[o++] = ALPHABET[(n >> 12) & 63];
            // With only one byte in the last group, both trailing characters become '='; with two
            // bytes, only the last one does.
            out[o++] = i + 1 < data.length ? ALPHABET[(n >> 6) & 63] : '=';
            out[o++] = i + 2 < data.length ? ALPHABET[n & 63] : '=';
        }
        return out;
    }

    public static final byte[] decode(char[] data) {
        int len = data.length;
        // Padding is dropped before sizing, so "TWE=" is treated as the three characters "TWE".
        while (len > 0 && data[len - 1] == '=') {
            len--;
        }
        // Three characters give 3 * 3 / 4 = 2 bytes, and leftover bits that do not fill a byte are
        // discarded.
        byte[] out = new byte[len * 3 / 4];
        int n = 0;
        int bits = 0;
        int o = 0;
        for (int i = 0; i < len; i++) {
            // Shifts in six bits per character and emits a byte once eight are pending. For "TWE":
            // T=19; then (19 << 6) | 22 = 1238 gives byte 1238 >> 4 = 77 ('M'); then (1238 << 6) |
            // 4 = 79236 gives 79236 >> 2, whose low byte is 97 ('a').
            n = (n << 6) | valueOf(data[i]);
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out[o++] = (byte) (n >> bits);
            }
        }
        return out;
    }

    private static final int valueOf(char c) {
        if (c >= 'A' && c <= 'Z') {
            return c - 'A';
        }
        if (c >= 'a' && c <= 'z') {
            return c - 'a' + 26;
        }
        if (c >= '0' && c <= '9') {
            return c - '0' + 52;
        }
        // Any character that is not a letter, digit or '+' yields 63.
        return c == '+' ? 62 : 63;
    }
}
