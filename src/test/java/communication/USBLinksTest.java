/*
 * Exercises the USB reader/writer and the write-only USB writer over a fake port. Port hands the
 * link byte pieces that the test queued when it reads, and pipes the link's writes into a stream
 * that the test reads as lines. Both tests reuse the shared frame helpers. Both check that
 * stopping marks the link disconnected and that the port is closed, possibly a little later.
 */
package communication;

import static communication.TCPReadWriteTest.expectFrames;
import static communication.TCPReadWriteTest.expectParameters;
import static communication.TCPReadWriteTest.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hoho.android.usbserial.driver.UsbSerialPort;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class USBLinksTest {

    /** An open port: what the test queues is read in those pieces, what is written goes to a pipe. */
    static class Port implements UsbSerialPort {
        /**
         * Each queued array is returned whole by one read, so a frame split over several arrays
         * arrives over several reads.
         */
        final BlockingQueue<byte[]> incoming = new LinkedBlockingQueue<byte[]>();
        /**
         * The pipe buffers up to 65536 bytes of written frames until the test reads them.
         */
        final PipedInputStream written = new PipedInputStream(1 << 16);
        final PipedOutputStream out;
        /**
         * volatile so that the test thread, polling it in waitFor, sees a close made on another
         * thread.
         */
        volatile boolean closed;

        Port() throws Exception {
            out = new PipedOutputStream(written);
        }

        public int read(byte[] dest, int timeoutMillis) throws IOException {
            try {
                byte[] piece = incoming.poll(timeoutMillis, TimeUnit.MILLISECONDS);
                // A timeout with nothing queued reads 0 bytes rather than throwing.
                if (piece == null)
                    return 0;
                // Copies the whole piece; pieces made by peer() are at most three bytes long.
                System.arraycopy(piece, 0, dest, 0, piece.length);
                return piece.length;
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }

        public int write(byte[] src, int timeoutMillis) throws IOException {
            out.write(src);
            out.flush();
            return src.length;
        }

        public void close() {
            closed = true;
        }

        BufferedReader lines() {
            return new BufferedReader(new InputStreamReader(written));
        }

        /** Queues the text in pieces, as a serial port delivers a frame over several reads. */
        PrintWriter peer() {
            return new PrintWriter(new Writer() {
                public void write(char[] text, int off, int len) {
                    // For "P9,9\nP4,5,6\n" the pieces are "P9,", "9\nP", "4,5" and ",6\n", so one
                    // frame spans two reads and one read carries the end of one frame and the
                    // start of the next.
                    for (int i = off; i < off + len; i += 3)
                        incoming.add(new String(text, i, Math.min(3, off + len - i)).getBytes());
                }

                public void flush() {
                }

                public void close() {
                }
            });
        }
    }

    @Test
    public void readWriteExchangesFramesSplitAcrossReads() throws Exception {
        final Port port = new Port();
        String[] parameters = new String[3];
        final USBReadWrite link = new USBReadWrite(port, parameters, new String[] {"7", "8"},
                new String[] {"1", "2"}, 20, 50);
        link.startReadWrite();
        expectFrames(port.lines(), link::activateSeldomSend);
        expectParameters(parameters, port.peer());
        assertTrue(link.isConnected());
        link.stopReadWrite();
        assertFalse(link.isConnected());
        // Closing the port is awaited, so it may follow stopReadWrite rather than happen inside
        // it.
        assertTrue(waitFor(() -> port.closed));
    }

    @Test
    public void writerSendsFramesAndClosesThePortWhenStopped() throws Exception {
        final Port port = new Port();
        final USBWriter writer = new USBWriter(port, new String[] {"7", "8"}, new String[] {"1", "2"}, 20, 50);
        writer.startWriting();
        expectFrames(port.lines(), writer::activateSeldomSend);
        assertTrue(writer.isConnected());
        writer.stopWriting();
        assertFalse(writer.isConnected());
        assertTrue(waitFor(() -> port.closed));
    }
}
