import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Thread for processing server requests.
 */
public final class RequestThread extends Thread {
    /**
     * Parent game client.
     */
    private GameClient listener;

    /**
     * Path to game server.
     */
    private String url;

    /**
     * Request to execute.
     */
    private RequestBuilder request;

    /**
     * Maximum number of attempts.
     */
    private short retries;

    /**
     * Cancelled flag.
     */
    private volatile boolean cancelled = false;

    /**
     * Creates a thread to execute a request.
     * @param parent Game client.
     * @param url Path to game server.
     * @param retries Number of attempts.
     * @param request Request to execute.
     */
    public RequestThread(GameClient parent, String url, short retries, RequestBuilder request) {
        this.listener = parent;
        this.request = request;
        this.url = url;
        this.retries = retries;
    }

    /**
     * Cancels this request.
     */
    public final void cancel() {
        this.cancelled = true;
    }

    /**
     * Checks if the request was cancelled. If it is, notifies the listener
     * about the cancellation.
     * @param type Request type.
     * @return <code>true</code> if the request was cancelled, <code>false</code> otherwise.
     */
    private final boolean checkCancelled(short type) {
        if (cancelled) {
            listener.handleError(type);
        }
        return cancelled;
    }

    /**
     * Performs the request, retrying on I/O errors, and passes the result to the listener.
     */
    public final void run() {
        short retry = 0;

        InputStream stream = null;
        HttpConnection connection = null;
        short type = request.requestType;
        ByteArrayOutputStream data = new ByteArrayOutputStream(128);

        while (!checkCancelled(type)) {
            try {
                connection = (HttpConnection) Connector.open(url + request.buildUrl(), Connector.READ_WRITE, true);
                connection.setRequestMethod("GET");

                int responseCode = connection.getResponseCode();

                if (checkCancelled(type)) {
                    return;
                }

                String encoding = connection.getHeaderField("Content-encoding");

                // Falling back to the default encoding
                if (encoding == null) {
                    encoding = "ISO-8859-1";
                }

                // Parsing if everything is ok
                if (responseCode == HttpConnection.HTTP_OK) {
                    stream = connection.openInputStream();
                    int nextByte = 0;
                    while (((nextByte = stream.read()) != -1)) {
                        data.write(nextByte);
                        if (checkCancelled(type)) {
                            return;
                        }
                    }

                    byte[] buffer = data.toByteArray();
                    data.close();

                    listener.handleResponse(type, buffer, encoding);
                    return;
                } else {
                    listener.handleHttpError(responseCode);
                    return;
                }
            } catch (IOException ex) {
                // Rewinding the buffer
                data.reset();
                retry++;

                // If this was the last retry, reporting the error
                if (retry >= retries) {
                    listener.handleIoError(ex);
                    return;
                }
            } catch (Exception ex) {
                // Any other error aborts the request
                listener.handleError(type);
                return;
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                        stream = null;
                    } catch (Exception ex) {
                    }
                }

                if (connection != null) {
                    try {
                        connection.close();
                        connection = null;
                    } catch (Exception ex) {
                    }
                }

                System.gc();
            }
        }
    }
}
