/*
 * Stand-in game server for the leaderboard client (GameClient): not the real service, a small
 * HTTP server on 127.0.0.1 that keeps accounts, sessions and scores in memory and answers the
 * requests RequestBuilder makes in the key=value lines Response.parse reads.
 *
 * Run: java stubs/GameServer.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers leaderboard requests over HTTP on the loopback address, keeping every account, session
 * and score in in-memory maps that are lost when the process ends. Each request goes through
 * serve, which URL-decodes the query into a map and, holding the instance lock, asks answer for a
 * text reply of key=value lines, or sends 404 when answer returns null. Register and Login need no
 * session; Login hands out a random session key and random key. Auth and CallExtension first check
 * that randomKey equals hash of the stored password plus that random key, then extension saves a
 * player's best score or lists ranked rows.
 */
public final class GameServer {
    private final Map<String, String> passwords = new HashMap<>();
    /** session key -> {nickname, random key} */
    private final Map<String, String[]> sessions = new HashMap<>();
    /** leaderboard id -> nickname -> {score, base64 binary data} */
    private final Map<String, Map<String, String[]>> boards = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static HttpServer start(int port) throws IOException {
        final GameServer game = new GameServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> game.serve(exchange));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Game server stand-in on 127.0.0.1:" + args[0]);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String reply;
        synchronized (this) {
            reply = answer(path.substring(1), q);
        }
        byte[] body = reply == null ? new byte[0] : reply.getBytes("ISO-8859-1");
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The reply to one request, or null for an unknown path. */
    private String answer(String path, Map<String, String> q) {
        String nick = q.get("Nickname");
        switch (path) {
            case "Register":
                if (nick == null || nick.isEmpty() || passwords.containsKey(nick)) {
                    return "Status=NicknameTaken";
                }
                passwords.put(nick, q.get("password") == null ? "" : q.get("password"));
                return "Status=Ok";
            case "Login":
                if (!passwords.containsKey(nick)) {
                    return "Status=UnknownPlayer";
                }
                String session = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                String key = Long.toString(random.nextInt(1000000));
                sessions.put(session, new String[] { nick, key });
                return "Status=Ok\nsessionKey=" + session + "\nrandomKey=" + key;
            case "Auth":
            case "CallExtension":
                break;
            default:
                return null;
        }
        String[] session = sessions.get(q.get("sessionKey"));
        if (session == null) {
            return "Status=WrongSession";
        }
        String keyLine = "\nrandomKey=" + session[1];
        if (!hash(passwords.get(session[0]) + session[1]).equals(q.get("randomKey"))) {
            return "Status=WrongPassword" + keyLine;
        }
        return (path.equals("Auth") ? "Status=Ok" : extension(q, session[0])) + keyLine;
    }

    private String extension(Map<String, String> q, String nick) {
        Map<String, String[]> board = boards.get(q.get("leaderBoardId"));
        if (board == null) {
            board = new HashMap<>();
            boards.put(q.get("leaderBoardId"), board);
        }
        String action = String.valueOf(q.get("extAction"));
        if (action.equals("TTSSaveScore")) {
            String[] old = board.get(nick);
            int score = Integer.parseInt(q.get("score"));
            if (old == null || Integer.parseInt(old[0]) < score) {
                board.put(nick, new String[] { String.valueOf(score), q.get("binaryData") });
            }
            return "Status=Ok";
        }
        List<String> ranked = new ArrayList<>(board.keySet());
        final Map<String, String[]> scores = board;
        ranked.sort((a, b) -> Integer.parseInt(scores.get(b)[0]) - Integer.parseInt(scores.get(a)[0]));
        int count = Integer.parseInt(q.get("count"));
        int from;
        StringBuilder out = new StringBuilder("Status=Ok");
        if (action.equals("TTSGetLeaderBoardRecords")) {
            from = Math.max(Integer.parseInt(q.get("startPos")), 1) - 1;
        } else if (action.equals("TTSGetPlayerNeighbors")) {
            int own = ranked.indexOf(nick);
            if (own == -1) {
                return "Status=NoScore";
            }
            from = Math.max(own - count, 0);
            count = 2 * count + 1;
            if (board.get(nick)[1] != null) {
                out.append("\nbinaryData=").append(board.get(nick)[1]);
            }
        } else {
            return "Status=UnknownAction";
        }
        int n = 0;
        for (int i = from; i < ranked.size() && n < count; i++, n++) {
            out.append("\nPos.").append(n).append('=').append(i + 1);
            out.append("\nPlayer.").append(n).append('=').append(ranked.get(i));
            out.append("\nScore.").append(n).append('=').append(board.get(ranked.get(i))[0]);
        }
        return out.append("\ncount=").append(n).toString();
    }

    /** The client's hash of the password and the random key (RequestBuilder.hashString). */
    static String hash(String value) {
        int hash = 0;
        for (int i = 0; i < value.length(); i++) {
            hash = (hash << 5) + hash + value.charAt(i);
        }
        return Long.toString(Math.abs(hash));
    }
}
