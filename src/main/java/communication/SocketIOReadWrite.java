/*
 * Exchanges the same text records with a Socket.IO server instead of a raw stream. The constructor
 * builds the client socket and wires its events. On connect it emits an "authentication" object
 * with the username and password, and when the server answers "authenticated" it starts this
 * thread as the writer loop. startReadWrite registers the "chat message" listener, connects and
 * raises readWrite. Incoming messages then update parameterValues, while run sends frames as "chat
 * message" events every writeDelay milliseconds. stopReadWrite, or run ending, removes the
 * listeners and disconnects.
 */
package communication;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketIOReadWrite extends Thread {

    private String[] parameterValues;
    private String[] seldomValues;
    private String[] frequentValues;

    private int writeDelay;

    /**
     * Gates both directions: incoming messages are ignored, and run stops, while it is false.
     */
    private volatile boolean readWrite = false;
    private volatile boolean sendSeldom = false;

    private Socket socket;
    private final String TAG = "SocketIOReadWrite";

    public SocketIOReadWrite(String[] parameterValues, String[] seldomValues,
                             String[] frequentValues, int delay, String urlString, final String username, final String password) {
        this.parameterValues = parameterValues;
        this.seldomValues = seldomValues;
        this.frequentValues = frequentValues;
        this.writeDelay = delay;

        this.urlString = urlString;
        this.username = username;
        this.password = password;

        try {
            // IO.socket only builds the client; no connection is made until connectToServer calls
            // connect.
            socket = IO.socket(urlString);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        // A malformed URL leaves no socket, and startReadWrite then returns false.
        if (socket == null)
            return;

        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Runs on each connect event, so a reconnect sends the credentials again.
                JSONObject authObj = new JSONObject();
                try {
                    authObj.put("username", username);
                    authObj.put("password", password);
                    socket.emit("authentication", authObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        socket.on("authenticated", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // The writer starts only after the server accepts the credentials, so no frame
                // goes out before authentication.
                startWriteThread();
            }
        });
    }

    public void startWriteThread(){
        // Thread.start may be called only once per instance, so one object serves one
        // authenticated session, and a later "authenticated" leaves the running thread be.
        if (getState() == State.NEW)
            SocketIOReadWrite.this.start();
    }

    public void sendMessage(String message) {
        // Every frame goes out as one "chat message" event. Unlike the stream classes there is no
        // open-writer check, so this needs the socket built in the constructor.
        socket.emit("chat message", message);
    }

    /**
     * Success here means only that a socket exists and connect was called; the link and
     * authentication complete later through the listeners.
     */
    public boolean startReadWrite() {
        boolean success = true;
        if (!connectToServer())
            success = false;
        else {
            readWrite = true;
        }
        return success;
    }

    public void stopReadWrite() {
        readWrite = false;
        if (this.socket != null) {
            // Removing the listeners keeps a later reconnect from authenticating again or writing
            // messages into parameterValues.
            this.socket.off("chat message", onNewMessage);
            this.socket.off("authenticated");
            this.socket.off(Socket.EVENT_CONNECT);
            this.socket.disconnect();
        }
    }

    public void activateSeldomSend() {
        sendSeldom = true;
    }

    private boolean connectToServer() {
        if (this.socket == null)
            return false;

        // Registered here rather than in the constructor, so messages are parsed only for a
        // session begun by startReadWrite.
        this.socket.on("chat message", onNewMessage);
        this.socket.connect();

        return true;
    }

    /**
     * Parses one incoming message by splitting the text after the first P on commas. Example:
     * "P11,22,33" fills a three-entry parameterValues with "11", "22", "33". With no P, indexOf
     * gives -1 and the whole text is split.
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            // Data received from the server, the data is comma
            // separated and starts with a P 11,22,33,44 for example
            String inData = (String) args[0];
            // Messages arriving before startReadWrite or after a stop are discarded.
            if (readWrite) {
                if (inData == null)
                    return;
                int startIndex = inData.indexOf("P");
                List<String> dataBits = Arrays.asList(inData
                        .substring(startIndex + 1).split(","));

                // A mismatched field count leaves parameterValues unchanged.
                if (parameterValues.length == dataBits.size()) {
                    for (int i = 0; i < parameterValues.length; i++)
                        parameterValues[i] = dataBits.get(i);

                }

            }

        }


    };

    public boolean isConnected() {
        return readWrite;
    }


    String urlString;
    String username;
    String password;

    /**
     * Writer loop, started by the "authenticated" listener. It builds the same F/S frames as the
     * stream classes, e.g. frequent {"1","2"} gives "F1,2\n", and ends when readWrite is cleared
     * or the client reports it is not connected.
     */
    @Override
    public void run() {

        try {
            while (readWrite) {
                // A dropped connection ends the loop instead of emitting into a closed socket; the
                // finally block then removes the listeners and disconnects.
                if (!this.socket.connected()) {
                    return;
                }

                String writeString = "F";
                if (frequentValues.length > 0) {
                    for (int i = 0; i < (frequentValues.length - 1); i++)
                        writeString += frequentValues[i] + ",";

                    writeString += frequentValues[frequentValues.length - 1]
                            + "\n";
                }
                if (sendSeldom) {
                    writeString += "S";
                    if (seldomValues.length > 0) {
                        // Cleared before the values are read, so a request made meanwhile is sent
                        // with the next frame.
                        sendSeldom = false;
                        for (int i = 0; i < (seldomValues.length - 1); i++)
                            writeString += seldomValues[i] + ",";

                        writeString += seldomValues[seldomValues.length - 1]
                                + "\n";
                    }
                }

                // Nothing is sent when both parts are empty; an "FS" result also leaves the seldom
                // request set.
                if (writeString.equals("F") || writeString.equals("FS")) {
                    // do nothing
                } else {
                    sendMessage(writeString);
                }
                // Sleep can throw an InterruptedException if another
                // thread interrupts it
                sleep(writeDelay);

            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Clearing the flag makes onNewMessage ignore anything still in flight.
            readWrite = false;
            this.socket.off("chat message", onNewMessage);
            this.socket.off("authenticated");
            this.socket.off(Socket.EVENT_CONNECT);
            this.socket.disconnect();
        }
    }

}
