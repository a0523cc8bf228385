import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Game client.
 */
public abstract class GameClient {
    /**
     * Base server path.
     */
    private String baseUrl;

    /**
     * Maximum number of request attempts.
     */
    private short maxRetries;

    /**
     * Session response.
     */
    private Response response;

    /**
     * Thread executing the current request.
     */
    private RequestThread thread;

    /**
     * Tasks queue.
     */
    private Vector queue;

    /**
     * Game ID.
     */
    private int gameId;

    /**
     * Called when a request is successfully processed.
     * @param type Request type
     * @param response Response
     */
    public abstract void onSuccess(short type, Response response);

    /**
     * Called when a request has failed.
     * @param type Request type
     * @param response Response
     */
    public abstract void onFailure(short type, Response response);

    /**
     * Called when HTTP error has occurred.
     * @param status Error status
     */
    public abstract void onHttpError(int status);

    /**
     * Called when IO error has occurred.
     * @param ex Exception
     */
    public abstract void onIoError(IOException ex);

    /**
     * Called when a request is cancelled or fails unexpectedly.
     * @param type Request type
     */
    public abstract void onRequestError(short type);

    /**
     * Constructs a new client.
     * @param path Server path
     * @param retries Maximum number of request attempts
     * @param gameId Game ID
     */
    public GameClient(String path, int retries, int gameId) {
        if (path.endsWith("/")) {
            baseUrl = path;
        } else {
            baseUrl = path + "/";
        }

        response = new Response();
        maxRetries = (short) retries;
        queue = new Vector(16);

        this.gameId = gameId;
    }

    /**
     * Starts to process the current request if it is the only one queued.
     */
    private final synchronized void startIfIdle() {
        if (queue.size() == 1) {
            startRequest((RequestBuilder) queue.firstElement());
        }
    }

    /**
     * Starts processing the query in the queue.
     * @param request Request.
     */
    private final synchronized void startRequest(RequestBuilder request) {
        request.applySession();

        // Starting the request
        thread = new RequestThread(this, baseUrl, maxRetries, request);
        thread.start();
    }

    /**
     * Cancels the current request.
     */
    public final synchronized void cancel() {
        if (thread != null) {
            thread.cancel();
        }
    }

    /**
     * Creates a queued request that attaches the session keys.
     * @param baseUrl Request path
     * @param requestType Request type
     * @return Request
     */
    private final synchronized RequestBuilder createSessionRequest(String baseUrl, short requestType) {
        RequestBuilder request = new RequestBuilder(baseUrl, requestType, response, gameId);
        queue.addElement(request);
        return request;
    }

    /**
     * Creates a new request.
     * @param baseUrl Request path
     * @param requestType Request type
     * @return Request
     */
    private final synchronized RequestBuilder createRequest(String baseUrl, short requestType) {
        RequestBuilder request = new RequestBuilder(baseUrl, requestType, gameId);
        queue.addElement(request);
        return request;
    }

    /**
     * Registers a new account.
     * @param nick Player nick
     * @param pid Player ID
     * @param password Password
     */
    public final synchronized void register(String nick, long pid, String password) {
        createRequest("Register", (short) 1).addParam("Nickname", nick).appendParam("Id", pid).appendParam("password", password);
        startIfIdle();
    }

    /**
     * Logs the user in through regular authentication.
     * @param nick Player nick
     * @param password Unencoded password
     */
    public final void loginNickname(String nick, String password) {
        login(nick, 0, password);
    }

    /**
     * Requests login.
     * @param nick Player nick
     * @param pid Player ID
     * @param password Unencoded password
     */
    public final synchronized void login(String nick, long pid, String password) {
        createRequest("Login", (short) 2).addParam("Nickname", nick).appendParam("Id", pid);
        response.password = password;
        startIfIdle();
    }

    /**
     * Requests authentication within the provided SESSION token.
     */
    public final synchronized void authenticate() {
        createSessionRequest("Auth", (short) 3);
        startIfIdle();
    }

    /**
     * Saves a player's score.
     * @param leaderboardId Leaderboard ID
     * @param score Score
     * @param binaryData Binary data
     */
    public final synchronized void saveScore(long leaderboardId, int score, byte[] binaryData) {
        createSessionRequest("CallExtension", (short) 1000).addParam("leaderBoardId", leaderboardId).appendParam("score", score).appendParam("extAction", "TTSSaveScore").addBinary(binaryData);

        startIfIdle();
    }

    /**
     * Retrieves neighbors of a player registered on the leaderboard.
     * @param leaderboardId Leaderboard ID
     * @param neighbors Number of neighbors to retrieve
     */
    public final synchronized void getPlayerNeighbors(long leaderboardId, int neighbors) {
        createSessionRequest("CallExtension", (short) 1002).addParam("leaderBoardId", leaderboardId).appendParam("count", neighbors).appendParam("extAction", "TTSGetPlayerNeighbors");
        startIfIdle();
    }

    /**
     * Retrieves the leaderboard fragment, starting with rank <code>from</code>.
     * @param leaderboardId Leaderboard ID
     * @param from Rank of the first user to be retrieved
     * @param neighbours Number of records to be retrieved
     */
    public final synchronized void getLeaderBoardRecords(long leaderboardId, int from, int neighbours) {
        createSessionRequest("CallExtension", (short) 1001).addParam("leaderBoardId", leaderboardId).appendParam("count", neighbours).appendParam("startPos", from).appendParam("extAction", "TTSGetLeaderBoardRecords");
        startIfIdle();
    }

    /**
     * Removes the current element from the queue and starts processing the next
     * element if there is any.
     */
    private final void finishRequest() {
        synchronized (this) {
            // Removing current element from the queue
            if (queue.size() > 0) {
                queue.removeElementAt(0);
            }

            // Starting the next request
            if (queue.size() > 0) {
                startRequest((RequestBuilder) queue.firstElement());
            }
        }
    }

    /**
     * Deserializes a response from byte string.
     * @param type Request type
     * @param buffer Source byte string
     * @param encoding Encoding
     */
    public final void handleResponse(short type, byte[] buffer, String encoding) {
        // Parsing the response
        try {
            response.parse(buffer, encoding, type);
        } catch (UnsupportedEncodingException ex) {
            // An unsupported encoding is reported as an I/O error
            handleIoError(ex);
            return;
        }

        // A successful login is followed by authentication
        if (type == 2 && response.isOk()) {
            authenticate();
            finishRequest();
            return;
        }

        try {
            // Notifying the listener
            if (response.isOk()) {
                onSuccess(type, response);
            } else {
                onFailure(type, response);
            }
        } catch (Exception ex) {
        }

        finishRequest();
    }

    /**
     * Invoked at errornous HTTP response.
     * @param status HTTP status
     */
    public final void handleHttpError(int status) {
        onHttpError(status);
        finishRequest();
    }

    /**
     * Invoked at an I/O error.
     * @param ex Exception
     */
    public final void handleIoError(IOException ex) {
        onIoError(ex);
        finishRequest();
    }

    /**
     * Invoked at an unexpected error.
     * @param type Request type
     */
    public final void handleError(short type) {
        onRequestError(type);
        finishRequest();
    }
}
