/*
 * Tests TCPReadWrite against a local ServerSocket, and holds the helpers that the Bluetooth and
 * Socket.IO tests share. waitFor polls a condition, expectFrames checks the lines the link writes,
 * and expectParameters feeds P frames back. Each link gets seldom values 7,8 and frequent values
 * 1,2, so its frames read S7,8 and F1,2. The second test expects the link to report disconnection
 * when the peer closes, and startReadWrite to fail on a closed port or on an address with no port.
 */
package communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.junit.Test;

public class TCPReadWriteTest {

    /** Polls the condition for up to five seconds. */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 250 tries 20 ms apart; the condition is checked once more after the loop, so
        // success on the last try still counts.
        for (int i = 0; i < 250 && !condition.call(); i++)
            Thread.sleep(20);
        return condition.call();
    }

    /**
     * Reads the lines a link writes after activateSeldomSend(): frequent frames, and the seldom
     * frame exactly once.
     */
    static void expectFrames(BufferedReader in, Runnable activateSeldomSend) throws Exception {
        assertEquals("F1,2", in.readLine());
        activateSeldomSend.run();
        String line;
        // Frequent frames can keep arriving until the seldom send takes effect, so they are
        // skipped.
        while ((line = in.readLine()).equals("F1,2"))
            ;
        assertEquals("S7,8", line);
        // The next five lines must all be frequent, showing that the seldom frame was sent only
        // once.
        for (int i = 0; i < 5; i++)
            assertEquals("F1,2", in.readLine());
    }

    /** Sends a frame with another count, then a good one: only the good one is copied. */
    static void expectParameters(final String[] parameters, PrintWriter peer) throws Exception {
        // Both frames go out in one flush; the array is checked only once its last slot holds 6.
        peer.print("P9,9\nP4,5,6\n");
        peer.flush();
        assertTrue(waitFor(() -> "6".equals(parameters[2])));
        assertArrayEquals(new String[] {"4", "5", "6"}, parameters);
    }

    @Test
    public void exchangesFramesWithAPeer() throws Exception {
        // Port 0 takes a free port; a backlog of 1 on loopback is enough for the single link.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String[] parameters = new String[3];
        final TCPReadWrite link = new TCPReadWrite(parameters, new String[] {"7", "8"},
                new String[] {"1", "2"}, 20, "127.0.0.1:" + server.getLocalPort());
        assertTrue(link.startReadWrite());
        Socket peer = server.accept();
        expectFrames(new BufferedReader(new InputStreamReader(peer.getInputStream())), link::activateSeldomSend);
        expectParameters(parameters, new PrintWriter(peer.getOutputStream()));
        assertTrue(link.isConnected());
        link.stopReadWrite();
        assertFalse(link.isConnected());
        peer.close();
        server.close();

        // The server is closed by now, so connecting to its port must fail.
        assertFalse(new TCPReadWrite(parameters, new String[0], new String[0], 20,
                "127.0.0.1:" + server.getLocalPort()).startReadWrite());
    }

    @Test
    public void goesDownWhenThePeerClosesAndFailsWithoutAPort() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final TCPReadWrite link = new TCPReadWrite(new String[3], new String[0], new String[0], 20,
                "127.0.0.1:" + server.getLocalPort());
        assertTrue(link.startReadWrite());
        // Accepting and closing at once lets the test check that the link notices the peer
        // leaving.
        server.accept().close();
        assertTrue(waitFor(() -> !link.isConnected()));
        server.close();

        // An address with no port must make startReadWrite return false.
        assertFalse(new TCPReadWrite(new String[3], new String[0], new String[0], 20, "127.0.0.1").startReadWrite());
    }
}
