/*
 * Opens a WebSocket to an address taken from the card replacement settings when the activity is
 * created, and closes it when the activity is destroyed. Text and binary frames are logged into
 * the messages view and parsed as JSON with action and content fields; passport_image decodes
 * content from Base64 into the image view. Socket callbacks pass their view work to the UI thread
 * with runOnUiThread. The client field is shared between the callbacks and sendMessage: onClose
 * clears it, and sendMessage builds a new connection when it finds it empty.
 */
package com.dalnovex.visitme.android.checkinterminal.services;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.apphelper.AndroidBug5497Workaround;
import com.dalnovex.visitme.android.checkinterminal.apphelper.Base64Helper;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Screen that connects to the card encoder bridge on creation, shows incoming messages and
 * displays passport images sent over the socket.
 */
public class WebSocketHandler extends Activity {

    /**
     * Null before connecting, after a malformed address, or once onClose has run for the current
     * client.
     */
    private  WebSocketClient mWebSocketClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_socket_handler);

        AndroidBug5497Workaround.getInstance().assistActivity(this);

        connectWebSocket();
    }

    @Override
    protected void onDestroy() {
        if (mWebSocketClient != null) {
            // Closing here keeps the connection from outliving the activity.
            mWebSocketClient.close();
        }
        super.onDestroy();
    }

    private void connectWebSocket() {
        URI uri;
        try {
            // the card encoder bridge of the card replacement settings
            uri = new URI("ws://" + ApplicationSingelton.getInstance().getCardDispenserCardReplacementSettings(this).getWebSocketIp());
        } catch (URISyntaxException e) {
            // A malformed address leaves no client, so each sendMessage call tries to connect
            // again.
            e.printStackTrace();
            return;
        }

        mWebSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                Log.i("Websocket", "Opened");
                // Greets the server with the device maker and model.
                mWebSocketClient.send("Hello from " + Build.MANUFACTURER + " " + Build.MODEL);
            }

            @Override
            public void onMessage(final String message) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView messageTextView = (TextView) findViewById(R.id.messages);
                        // Every text frame is appended as received, whatever the JSON parsing then
                        // does.
                        messageTextView.setText(messageTextView.getText() + "\n" + message);

                        JSONTokener tokener = new JSONTokener(message);
                        try {
                            JSONObject jsonObject = new JSONObject(tokener);
                            // getString throws JSONException when action or content is missing; it
                            // is printed, and the frame remains only as text.
                            String action = jsonObject.getString("action");
                            String content = jsonObject.getString("content");
                            if(action.equals("passport_image")) {
                                ImageView imageView = (ImageView) findViewById(R.id.imageView);
                                imageView.setImageBitmap(Base64Helper.base64ToBitmap(content, getApplicationContext()));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
            }

            @Override
            public void onMessage(final ByteBuffer messageBuffer) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView messageTextView = (TextView) findViewById(R.id.messages);

                        byte[] bytes;
                        if (messageBuffer.hasArray()) {
                            // array() returns the whole backing array, ignoring the buffer's
                            // position, limit and array offset.
                            bytes = messageBuffer.array();
                        } else {
                            // Without a backing array, the buffer is rewound and copied from index
                            // 0 up to its limit.
                            messageBuffer.rewind();
                            bytes = new byte[messageBuffer.remaining()];
                            messageBuffer.get(bytes);
                        }

                        String jsonStringData = new String(bytes, Charset.forName("UTF-8"));

                        // Binary frames add only a marker line, not their decoded text.
                        messageTextView.setText(messageTextView.getText() + "\n" + "onMessage ByteBuffer triggered");

                        JSONTokener tokener = new JSONTokener(jsonStringData);
                        try {
                            JSONObject jsonObject = new JSONObject(tokener);
                            String action = jsonObject.getString("action");
                            String content = jsonObject.getString("content");
                            if(action.equals("passport_image")) {
                                ImageView imageView = (ImageView) findViewById(R.id.imageView);
                                imageView.setImageBitmap(Base64Helper.base64ToBitmap(content, getApplicationContext()));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onClose(int i, String s, boolean b) {
                Log.i("Websocket", "Closed " + s);
                // The anonymous client is captured so that the close of an older client does not
                // clear a newer one that sendMessage has already made.
                final WebSocketClient closedClient = this;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mWebSocketClient == closedClient) {
                            mWebSocketClient = null;
                        }
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                // Errors are only logged; the field is cleared only in onClose.
                e.printStackTrace();
                Log.i("Websocket", "Error " + e.getMessage());
            }
        };
        // connect() returns before the handshake finishes, and onOpen runs once it succeeds.
        mWebSocketClient.connect();
    }

    public void sendMessage(View view) {
        // A closed connection leaves the client null, so a new one is created; the text stays until it is open.
        if(mWebSocketClient == null) {
            connectWebSocket();
        }
        if(mWebSocketClient == null || !mWebSocketClient.isOpen()) {
            return;
        }

        EditText editText = (EditText)findViewById(R.id.message);
        // Text is sent only over an open connection and is cleared only after send is called.
        mWebSocketClient.send(editText.getText().toString());
        editText.setText("");
    }
}
