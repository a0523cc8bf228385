import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * Game server's response.
 */
public final class Response {
    /**
     * Session token.
     */
    public String sessionKey;

    /**
     * Random (salt) token.
     */
    public String randomKey;

    /**
     * Password for session token.
     */
    public String password;

    /**
     * Response components.
     */
    private Hashtable values = new Hashtable();

    /**
     * Converts the response to string (for debugging purposes).
     * @return String representation of components.
     */
    public final String toString() {
        return values.toString();
    }

    /**
     * Parses response.
     *
     * @param buffer Serialized string.
     * @param encoding Encoding
     * @param requestType Request type
     */
    public final void parse(byte[] buffer, String encoding, short requestType) throws UnsupportedEncodingException {
        // Preliminary cleanup
        values.clear();

        if (buffer == null) {
            return;
        }

        String responseStr = new String(buffer, encoding);

        int delimPos = responseStr.indexOf('\n');
        int delimPrevPos = 0;

        // Parsing the string
        while (true) {
            if (delimPos == -1) {
                delimPos = responseStr.length();
            }

            // Extracting the key-value pair
            String str = responseStr.substring(delimPrevPos, delimPos);
            int sep = str.indexOf('=');

            // Broken pair
            if (sep == -1) {
                break;
            }

            // Adding the pair
            values.put(str.substring(0, sep).trim(), str.substring(sep + 1).trim());

            // Fetching the next pair
            delimPrevPos = delimPos;
            if (delimPos < responseStr.length()) {
                delimPos = responseStr.indexOf('\n', delimPos + 1);
            }
        }

        // Caching the session key
        if (requestType == 2) {
            sessionKey = getValue("sessionKey");
        }

        // Caching the random key
        randomKey = getValue("randomKey");

        // Processing the binary data
        if (values.containsKey("binaryData")) {
            byte[] binaryData = Base64Codec.decode(getValue("binaryData").toCharArray());
            values.put("binaryData", binaryData);
        }
    }

    /**
     * Fetches a value.
     * @param key Key
     * @return Value
     */
    public final String getValue(String key) {
        return (String) values.get(key);
    }

    /**
     * Shortcut for accessing <code>Status</code> item.
     * @return Status
     */
    public final String getStatus() {
        return getValue("Status");
    }

    /**
     * Shortcut for verifying the response status.
     * @return <code>true</code> if <code>Status</code> is equal to <code>Ok</code>, <code>false</code> otherwise.
     */
    public final boolean isOk() {
        String status = getStatus();
        if (status != null && status.equalsIgnoreCase("Ok")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns binary data.
     * @return Binary data
     */
    public final byte[] getBinaryData() {
        return (byte[]) values.get("binaryData");
    }

    /**
     * Shortcut for reading leaderboard records.
     * @param idx Record's index
     * @return Record's position
     */
    public final String getPosition(int idx) {
        return getValue("Pos." + idx);
    }

    /**
     * Shortcut for reading leaderboard records.
     * @param idx Record's index
     * @return Record's score
     */
    public final String getScore(int idx) {
        return getValue("Score." + idx);
    }

    /**
     * Shortcut for reading leaderboard records.
     * @param idx Record's index
     * @return Record's player
     */
    public final String getPlayer(int idx) {
        return getValue("Player." + idx);
    }

    /**
     * Returns the number of leaderboard records.
     * @return Number of leaderboard records
     */
    public final int getCount() {
        String count = getValue("count");

        try {
            return Integer.parseInt(count);
        } catch (Exception ex) {
            return 0;
        }
    }
}
