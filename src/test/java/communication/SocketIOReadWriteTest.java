/*
 * Runs SocketIOReadWrite against a local Socket.IO server on a free port. The server records each
 * authentication event's username and password, replies with two authenticated events, and records
 * every chat message. The test expects frames to arrive as chat messages, with the seldom frame
 * joined to a frequent one exactly once, and incoming P frames to fill the parameter array only
 * when their count matches. A default uncaught-exception handler collects any crash on the
 * client's threads; the finally block restores the old handler and stops the server.
 */
package communication;

import static communication.TCPReadWriteTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Under Robolectric: in plain JUnit the client's OkHttp takes itself for Android and polls. */
@RunWith(RobolectricTestRunner.class)
public class SocketIOReadWriteTest {

    @Test
    public void logsInThenExchangesChatMessages() throws Exception {
        // Binding port 0 and closing again yields a port that is free at that moment, for the
        // server to take.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        SocketIOServer server = new SocketIOServer(config);
        final List<String> logins = new CopyOnWriteArrayList<String>();
        final List<String> messages = new CopyOnWriteArrayList<String>();
        server.addEventListener("authentication", Map.class, (client, login, ack) -> {
            logins.add(login.get("username") + ":" + login.get("password"));
            // Sending the event twice checks that a repeated authenticated reply causes no crash,
            // as the empty crash list below asserts.
            client.sendEvent("authenticated");
            client.sendEvent("authenticated");
        });
        server.addEventListener("chat message", String.class, (client, message, ack) -> messages.add(message));
        server.start();
        final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        try {
            String[] parameters = new String[3];
            SocketIOReadWrite link = new SocketIOReadWrite(parameters, new String[] {"7", "8"},
                    new String[] {"1", "2"}, 20, "http://127.0.0.1:" + port, "pilot", "secret");
            assertTrue(link.startReadWrite());
            assertTrue(waitFor(() -> messages.size() > 0));
            assertEquals("[pilot:secret]", logins.toString());
            // Each message is one frame ending in a newline, and the first is a frequent frame.
            assertEquals("F1,2\n", messages.get(0));
            link.activateSeldomSend();
            // After activation, one message carries a frequent frame and the seldom frame
            // together.
            assertTrue(waitFor(() -> messages.contains("F1,2\nS7,8\n")));
            int sent = messages.size();
            // Waiting for more than three further messages shows the seldom frame is not resent:
            // only one message ever contains S.
            assertTrue(waitFor(() -> messages.size() > sent + 3));
            assertEquals(1, messages.stream().filter(m -> m.contains("S")).count());

            // P9,9 has two values for three slots and must be ignored; P4,5,6 is then copied in.
            server.getBroadcastOperations().sendEvent("chat message", "P9,9");
            server.getBroadcastOperations().sendEvent("chat message", "P4,5,6");
            assertTrue(waitFor(() -> "6".equals(parameters[2])));
            assertArrayEquals(new String[] {"4", "5", "6"}, parameters);
            assertTrue(link.isConnected());
            link.stopReadWrite();
            assertFalse(link.isConnected());
            assertEquals("[]", crashes.toString());

            // A URL with a space in the host is expected to make startReadWrite return false.
            assertFalse(new SocketIOReadWrite(parameters, new String[0], new String[0], 20, "http://bad host",
                    "pilot", "secret").startReadWrite());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
            server.stop();
        }
    }
}
