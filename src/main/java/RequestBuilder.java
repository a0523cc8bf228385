import java.io.UnsupportedEncodingException;

/**
 * Creates GET queries for the server, serializing the passed arguments.
 */
public final class RequestBuilder {
    /**
     * Request path.
     */
    private String url;

    /**
     * Type of request.
     */
    public short requestType;

    /**
     * Buffer for the query.
     */
    private StringBuffer query;

    /**
     * Constant for empty parameter value.
     */
    private static final String EMPTY = new String();

    /**
     * Response where RANDOM and SESSION keys are cached.
     */
    private Response response;

    /**
     * Creates a query object for the specified request path.
     *
     * @param url Request path.
     * @param requestType Request type.
     * @param gameId Game ID.
     */
    public RequestBuilder(String url, short requestType, int gameId) {
        this.url = url;
        this.requestType = requestType;

        // Creating the query buffer
        query = new StringBuffer(64);
        query.append('?');
        query.append("gameid");
        query.append('=');
        query.append(String.valueOf(gameId));
        query.append('&');
    }

    /**
     * Creates a query object for the specified request path. Such objects would
     * attach RANDOM and SESSION keys cached in the given response.
     *
     * @param url Request path.
     * @param requestType Request type.
     * @param response Response whose RANDOM and SESSION keys are attached by the query builder.
     * @param gameId Game ID.
     */
    public RequestBuilder(String url, short requestType, Response response, int gameId) {
        this(url, requestType, gameId);

        // Caching the response
        this.response = response;
    }

    /**
     * Attaches SESSION and RANDOM tokens.
     */
    public final void applySession() {
        if (response != null) {
            // Attaching SESSION if it's available
            if (response.sessionKey != null) {
                appendParam("sessionKey", response.sessionKey);
            }

            // Attaching RANDOM if it's available
            if (response != null && (response.randomKey != null) && (response.password != null)) {
                appendParam("randomKey", hashString(response.password + response.randomKey));
            }
        }
    }

    /**
     * Adds a new parameter to the query.
     *
     * @param key Parameter key.
     * @param value Parameter value.
     * @return Builder's reference, the same as used by user to call the method.
     */
    public final RequestBuilder addParam(String key, long value) {
        return addParam(key, String.valueOf(value));
    }

    /**
     * Adds a new parameter to the query.
     *
     * @param key Parameter key.
     * @param value Parameter value.
     * @return Builder's reference, the same as used by user to call the method.
     */
    public final RequestBuilder addParam(String key, String value) {
        if (value == null) {
            value = EMPTY;
        }
        query.append(key);
        query.append('=');
        query.append(encode(value));
        return this;
    }

    /**
     * Adds a new parameter (to the last position, if parameters exist), preceded by ampersand.
     *
     * @param key Parameter key.
     * @param value Parameter value.
     * @return Builder's reference, the same as used by user to call the method.
     */
    public final RequestBuilder appendParam(String key, long value) {
        return appendParam(key, String.valueOf(value));
    }

    /**
     * Adds a new parameter (to the last position, if parameters exist), preceded by ampersand.
     *
     * @param key Parameter key.
     * @param value Parameter value.
     * @return Builder's reference, the same as used by user to call the method.
     */
    public final RequestBuilder appendParam(String key, String value) {
        query.append('&');
        addParam(key, value);
        return this;
    }

    /**
     * Adds binary data as an encoded string attached as <code>binaryData</code> parameter.
     *
     * @param binaryData Binary data.
     */
    public final void addBinary(byte[] binaryData) {
        // Appending as an encoded string
        appendParam("binaryData", new String(Base64Codec.encode(binaryData)));
    }

    /**
     * Builds a URL out of the request path and the query.
     *
     * @return Aggregated URL.
     */
    public final String buildUrl() {
        return url + query.toString();
    }

    /**
     * Percent-encodes a parameter value (UTF-8), so that characters such as
     * '+', '/', '&' and '=' reach the server unchanged.
     */
    private static final String encode(String value) {
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            bytes = value.getBytes();
        }
        StringBuffer out = new StringBuffer(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.') {
                out.append((char) c);
            } else {
                out.append('%');
                out.append("0123456789ABCDEF".charAt(c >> 4));
                out.append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return out.toString();
    }

    /**
     * Hashes a string into a decimal number string.
     */
    private static final String hashString(String value) {
        int hash = 0;
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            hash = (hash << 5) + hash + chars[i];
        }
        return Long.toString(Math.abs(hash));
    }
}
