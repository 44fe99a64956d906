/*
 * Device stand-in: the card encoder bridge that the kiosk reaches over a websocket at the address
 * of the card replacement settings ("web socket IP"), here on this machine. It greets each
 * connection with its id ("conn_id"), takes "magtek_write" messages, writes their data onto the
 * card held at its encoder (kept in encoded()) and reports "encoding_started" and
 * "encoding_finished", in the messages' own form (success, action, data, message).
 */
package standin;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class EncoderBridge extends WebSocketServer {
    private final List<String> encoded = new ArrayList<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private int connections;

    private EncoderBridge() {
        super(new InetSocketAddress("127.0.0.1", 0));
    }

    /** A bridge listening on a free port of this machine. */
    public static EncoderBridge listen() throws InterruptedException {
        EncoderBridge bridge = new EncoderBridge();
        bridge.setReuseAddr(true);
        bridge.start();
        bridge.started.await(10, TimeUnit.SECONDS);
        return bridge;
    }

    /** The address to give the kiosk's settings: host and port. */
    public String address() {
        return "127.0.0.1:" + getPort();
    }

    /** The data written onto cards, in order. */
    public synchronized List<String> encoded() {
        return new ArrayList<>(encoded);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public synchronized void onOpen(WebSocket connection, ClientHandshake handshake) {
        connection.send(message("conn_id", "encoder-" + ++connections));
    }

    @Override
    public synchronized void onMessage(WebSocket connection, String text) {
        try {
            JSONObject message = new JSONObject(text);
            if (message.optString("action").equals("magtek_write")) {
                connection.send(message("encoding_started", ""));
                encoded.add(message.optString("data"));
                connection.send(message("encoding_finished", ""));
            }
        } catch (JSONException e) {
            connection.send("{\"success\":false,\"action\":\"error\",\"data\":\"\",\"message\":\"Unreadable message\"}");
        }
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket connection, Exception e) {
        started.countDown();
    }

    private static String message(String action, String data) {
        try {
            return new JSONObject().put("success", true).put("action", action).put("data", data).put("message", "").toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
