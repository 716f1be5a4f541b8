/*
 * Checks BluetoothReadWrite over Robolectric's shadow RFCOMM socket. The test reads the frames the
 * link writes from the socket's output sink and feeds parameter frames in through its input
 * feeder, reusing the frame and parameter checks of TCPReadWriteTest. A second device that
 * advertises no UUID must make startReadWrite return false.
 */
package communication;

import static communication.TCPReadWriteTest.expectFrames;
import static communication.TCPReadWriteTest.expectParameters;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothReadWriteTest {

    @Test
    public void exchangesFramesOverRfcomm() throws Exception {
        ParcelUuid serial = ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB");
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // Only this device is given the UUID; the unknown device below gets none and is expected
        // to fail to start.
        shadowOf(device).setUuids(new ParcelUuid[] {serial});
        // The test expects this call to yield the socket the link connects, since it then checks
        // socket.isConnected() and uses its shadow streams.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(serial.getUuid());
        // Three slots, so only incoming frames with three values are copied.
        String[] parameters = new String[3];
        final BluetoothReadWrite link = new BluetoothReadWrite(parameters, new String[] {"7", "8"},
                new String[] {"1", "2"}, device, 20);
        assertTrue(link.startReadWrite());
        assertTrue(socket.isConnected());
        expectFrames(new BufferedReader(new InputStreamReader(shadowOf(socket).getOutputStreamSink())),
                link::activateSeldomSend);
        PrintWriter peer = new PrintWriter(shadowOf(socket).getInputStreamFeeder());
        expectParameters(parameters, peer);
        assertTrue(link.isConnected());
        link.stopReadWrite();
        assertFalse(link.isConnected());
        peer.close();

        BluetoothDevice unknown = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        assertFalse(new BluetoothReadWrite(parameters, new String[0], new String[0], unknown, 20).startReadWrite());
    }
}
