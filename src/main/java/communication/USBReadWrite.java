/*
 * Drives a USB serial port with two loops over the same port. This thread reads bytes with a
 * timeout and parses "P…\n" records into parameterValues. The writer runnable writes a frame of
 * frequent values every writeDelay milliseconds, adding seldom values when requested. The caller
 * hands in the port, and it is closed when either loop ends. Stopping is cooperative:
 * stopReadWrite only clears the volatile readWrite flag, and each loop notices it at its next
 * check.
 */
package communication;

import hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class USBReadWrite extends Thread {
    private String[] parameterValues;
    private String[] seldomValues;
    private String[] frequentValues;

    private int writeDelay;
    /**
     * Milliseconds each port read or write may wait; it also bounds how long the reader takes to
     * notice a stop.
     */
    private int timeout;

    UsbSerialPort port;

    private volatile boolean readWrite = false;
    private volatile boolean sendSeldom = false;

    public USBReadWrite(UsbSerialPort port, String[] parameterValues, String[] seldomValues,
                        String[] frequentValues, int writeDelay, int timeout) {
        this.port = port;
        this.parameterValues = parameterValues;
        this.seldomValues = seldomValues;
        this.frequentValues = frequentValues;
        this.writeDelay = writeDelay;
        this.timeout = timeout;
    }

    public void activateSeldomSend() {
        sendSeldom = true;
    }

    /**
     * Neither closes the port nor interrupts. The reader stops after its current read returns, and
     * the writer after its current sleep.
     */
    public void stopReadWrite() {
        this.readWrite = false;
    }

    /**
     * Starts both loops at once, with no connect step and no result. Like the other classes it
     * works once per object, since a Thread starts only once.
     */
    public void startReadWrite() {
        this.readWrite = true;
        new Thread(writer).start();
        this.start();
    }

    public boolean isConnected() {
        return readWrite;
    }

    @Override
    public void run() {

        // Read data
        int noOfBytesRead = 0;
        int defaultByteSize = 1024;// buffer size;
        byte[] buffer = new byte[defaultByteSize];
        StringBuilder sb = new StringBuilder();

        try {
            while (readWrite && this.port != null) {
                // The read might have a delay with the timeout if no data is coming
                noOfBytesRead = port.read(buffer, timeout);
                // A read that times out gives no bytes, and the loop goes round to recheck the
                // flag.
                if (noOfBytesRead > 0) {
                    String readString = new String(buffer, 0, noOfBytesRead);
                    sb.append(readString);
                }

                int startIndex = sb.indexOf("P");
                int endIndex = -1;
                if (startIndex > -1) {
                    endIndex = sb.indexOf("\n", startIndex);
                }

                // Parses every complete record held in sb. Example: sb "P5,6\nP7" yields "5,6" and
                // leaves "P7" until its newline arrives; deleting from 0 also drops bytes before
                // the P.
                while (endIndex != -1 && startIndex != -1) {

                    String dataBlock = sb.substring(startIndex + 1, endIndex);
                    List<String> dataBits = Arrays.asList(dataBlock.split(","));

                    // A record with the wrong field count is dropped, and the old values stay.
                    if (parameterValues.length == dataBits.size()) {
                        for (int i = 0; i < parameterValues.length; i++)
                            parameterValues[i] = dataBits.get(i);
                    }

                    sb.delete(0, endIndex + 1);
                    startIndex = sb.indexOf("P");
                    if (startIndex > -1 && sb.indexOf("\n", startIndex) > -1) {
                        endIndex = sb.indexOf("\n", startIndex);
                    } else
                        endIndex = -1;
                }

            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Clearing the flag here ends the writer loop as well.
            readWrite = false;
            try {
                port.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every frame is written here, with no empty-frame check. The frequent array needs at least
     * one entry, since its last element is read unconditionally, and the seldom array does too
     * whenever a request is pending. Example: frequent {"3","4"} writes the bytes of "F3,4\n".
     */
    protected Runnable writer = new Runnable() {

        @Override
        public void run() {
            try {
                while (readWrite && port != null) {
                    String writeString = "F";
                    for (int i = 0; i < (frequentValues.length - 1); i++)
                        writeString += frequentValues[i] + ",";

                    writeString += frequentValues[frequentValues.length - 1] + "\n";

                    if (sendSeldom) {
                        // Cleared before the values are read, so a request made meanwhile is sent
                        // with the next frame.
                        sendSeldom = false;
                        writeString += "S";
                        for (int i = 0; i < (seldomValues.length - 1); i++)
                            writeString += seldomValues[i] + ",";

                        writeString += seldomValues[seldomValues.length - 1] + "\n";
                    }

                    // getBytes encodes with the platform's default charset.
                    if (port != null)
                        port.write(writeString.getBytes(), timeout);

                    Thread.sleep(writeDelay);

                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                readWrite = false;
                try {
                    port.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };

}
