/*
 * Runs GameClient against a local server from GameServer.start or a hand-built HttpServer,
 * recording every callback as a text line and waiting until enough lines arrive. It checks
 * registering, login, score saving with binary data, leaderboard and neighbour queries, a wrong
 * password, a 404, a refused connection and a cancelled request, and that the queue keeps going
 * after an error.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** GameClient against the stand-in game server (stubs/GameServer.java) and its error paths. */
public class GameClientTest {
  private HttpServer server;

  /** Records each callback as one line. */
  static final class Client extends GameClient {
    /**
     * Filled by the callbacks and polled by await.
     */
    final Vector events = new Vector();
    byte[] binary;

    Client(String url, int retries) {
      super(url, retries, 12);
    }

    public void onSuccess(short type, Response r) {
      // Each line is "ok" and the type, then " position:player=score" for every record, as in the
      // expected strings.
      StringBuffer line = new StringBuffer("ok " + type);
      for (int i = 0; i < r.getCount(); i++) {
        line.append(' ').append(r.getPosition(i)).append(':').append(r.getPlayer(i)).append('=').append(r.getScore(i));
      }
      if (r.getBinaryData() != null) {
        binary = r.getBinaryData();
      }
      events.addElement(line.toString());
    }

    public void onFailure(short type, Response r) {
      events.addElement("failed " + type + " " + r.getStatus());
    }

    public void onHttpError(int status) {
      events.addElement("http " + status);
    }

    public void onIoError(IOException ex) {
      events.addElement("io");
    }

    public void onRequestError(short type) {
      events.addElement("error " + type);
    }

    void await(int count) throws Exception {
      TestHost.waitFor(() -> events.size() >= count);
    }
  }

  @After
  public void stop() {
    if (server != null) {
      server.stop(0);
    }
  }

  private String url() throws IOException {
    // Port 0 lets the system pick a free port, read back from the server address.
    server = GameServer.start(0);
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  @Test
  public void playersSaveScoresAndReadTheLeaderboard() throws Exception {
    String url = url();
    byte[] data = new byte[256];
    for (int i = 0; i < data.length; i++) {
      data[i] = (byte) i;
    }
    Client ann = new Client(url, 2);
    ann.register("ann", 1, "Secret&1");
    ann.register("bob", 2, "Pass");
    ann.login("ann", 1, "Secret&1");
    ann.saveScore(7, 420, data);
    ann.await(4);
    Client bob = new Client(url, 2);
    bob.login("bob", 2, "Pass");
    bob.saveScore(7, 980, new byte[] { 1 });
    bob.await(2);
    ann.getLeaderBoardRecords(7, 1, 10);
    ann.getPlayerNeighbors(7, 1);
    // Both queries list bob's 980 at position 1 ahead of ann's 420.
    ann.await(6);
    assertEquals("[ok 1, ok 1, ok 1000, ok 3, ok 1001 1:bob=980 2:ann=420, ok 1002 1:bob=980 2:ann=420]",
        ann.events.toString());
    // All 256 byte values saved with ann's score come back unchanged.
    assertArrayEquals(data, ann.binary);
    Client wrong = new Client(url, 2);
    wrong.login("bob", 2, "pass!");
    wrong.await(1);
    // A refused login arrives through onFailure with the server's status text.
    assertEquals("failed 3 WrongPassword", wrong.events.elementAt(0));
  }

  @Test
  public void httpAndIoErrorsAreReportedAndTheQueueMovesOn() throws Exception {
    Client client = new Client(url() + "elsewhere/", 2);
    client.register("ann", 1, "x");
    client.await(1);
    // An unknown path is reported as the HTTP status rather than as a failed request.
    assertEquals("http 404", client.events.elementAt(0));
    // Binding port 0 and closing the socket yields a port with nothing listening, so every
    // connection fails.
    ServerSocket socket = new ServerSocket(0);
    int closed = socket.getLocalPort();
    socket.close();
    Client offline = new Client("http://127.0.0.1:" + closed, 3);
    offline.register("ann", 1, "x");
    offline.register("bob", 2, "y");
    offline.await(2);
    // Even with three retries each request is reported once as io, and the second still runs after
    // the first fails.
    assertEquals("[io, io]", offline.events.toString());
  }

  @Test
  public void aCancelledRequestIsReportedAndTheNextOneRuns() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      try {
        // The delay keeps the first request open when cancel is called at 150 ms.
        Thread.sleep(400);
      } catch (InterruptedException e) {
      }
      byte[] body = "Status=Ok".getBytes();
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    Client client = new Client("http://127.0.0.1:" + server.getAddress().getPort(), 2);
    client.register("ann", 1, "x");
    client.register("bob", 2, "y");
    Thread.sleep(150);
    client.cancel();
    client.await(2);
    // The cancelled request reaches onRequestError and the queued one still succeeds.
    assertEquals("[error 1, ok 1]", client.events.toString());
  }
}
