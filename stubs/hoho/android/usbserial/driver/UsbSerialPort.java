/*
 * Stand-in for the USB serial library's port type, which no registry here serves: only the
 * members that the links call. Callers hand in a port that is already open.
 */
package hoho.android.usbserial.driver;

import java.io.IOException;

public interface UsbSerialPort {

    /**
     * Reads at most dest.length bytes, waiting up to timeoutMillis; returns the count read.
     */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    /**
     * Writes all of src, waiting up to timeoutMillis; returns the count written.
     */
    int write(byte[] src, int timeoutMillis) throws IOException;

    void close() throws IOException;
}
