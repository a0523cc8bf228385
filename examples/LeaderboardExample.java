/*
 * Runs a console demo of GameClient's callbacks. Two clients register and log in, and each saves a
 * score with attached bytes to board 7. The first client then asks for the leaderboard records and
 * its neighbours. A third client logs in with a password that differs from the one registered. The
 * sleeps space the steps out, and System.exit ends the run whatever threads are still alive.
 */
import java.io.IOException;

/**
 * The README example: a GameClient subclass that prints what its callbacks receive.
 * Run against the stand-in server: java stubs/GameServer.java 8080, then mvn -q compile exec:exec@leaderboard
 */
public class LeaderboardExample extends GameClient {
    public LeaderboardExample(String url) {
        super(url, 3, 12);
    }

    public void onSuccess(short type, Response response) {
        System.out.println("ok " + type);
        for (int i = 0; i < response.getCount(); i++) {
            // Prints one row per entry, from index 0 to getCount() - 1, with its position, player
            // and score.
            System.out.println("  #" + response.getPosition(i) + " " + response.getPlayer(i) + " " + response.getScore(i));
        }
        if (response.getBinaryData() != null) {
            System.out.println("  binary data: " + new String(response.getBinaryData()));
        }
    }

    public void onFailure(short type, Response response) {
        System.out.println("failed " + type + ": " + response.getStatus());
    }

    public void onHttpError(int status) {
        System.out.println("HTTP error " + status);
    }

    public void onIoError(IOException ex) {
        System.out.println("I/O error " + ex);
    }

    public void onRequestError(short type) {
        System.out.println("request error " + type);
    }

    public static void main(String[] args) throws Exception {
        // The first argument, if present, replaces port 8080; the URL always ends with a slash.
        String url = "http://127.0.0.1:" + (args.length > 0 ? args[0] : "8080") + "/";
        LeaderboardExample ann = new LeaderboardExample(url);
        ann.register("ann", 1, "Secret1");
        ann.register("bob", 2, "Pass2");
        ann.login("ann", 1, "Secret1");
        ann.saveScore(7, 420, "ann's deal".getBytes());
        Thread.sleep(1500);
        LeaderboardExample bob = new LeaderboardExample(url);
        bob.login("bob", 2, "Pass2");
        bob.saveScore(7, 980, new byte[] { 'b', 'o', 'b', '!' });
        Thread.sleep(1500);
        ann.getLeaderBoardRecords(7, 1, 10);
        ann.getPlayerNeighbors(7, 1);
        new LeaderboardExample(url).login("bob", 2, "wrong");
        Thread.sleep(2000);
        System.exit(0);
    }
}
