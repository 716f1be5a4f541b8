package communication;

import hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;

/**
 * This class provides the writing aspect of the connection
 *
 */
public class USBWriter extends Thread {
	private volatile boolean write = false;
	UsbSerialPort port;

	private String[] seldomValues, frequentValues;
	private int delay, timeout;
	private volatile boolean sendSeldom = false;
	
	/**
	 * Constructs the writer with the needed parameters
	 *
	 * @param port
	 *            the port to where the data needs to get sent
	 * @param seldomValues
	 *            values sent only after activateSeldomSend()
	 * @param frequentValues
	 *            values sent with every write
	 * @param delay
	 *            in between writes
	 * @param timeout
	 *            write timeout of the port
	 */
	public USBWriter(UsbSerialPort port, String[] seldomValues,
			String[] frequentValues, int delay, int timeout) {
		super();
		this.port = port;
		this.seldomValues = seldomValues;
		this.frequentValues = frequentValues;
		this.delay = delay;
		this.timeout = timeout;

	}
	
	/**
	 * Stops the thread from sending data
	 */
	public void stopWriting() {
		write = false;
	}
	
	/**
	 * Starts sending data out on the activated port
	 */
	public void startWriting() {
		write = true;
		// A Thread can only be started once, so calling this a second time on the same writer
		// throws IllegalThreadStateException.
		this.start();
	}
	
	/**
	 * Marks the seldom values to be sent along with the next write
	 */
	public void activateSeldomSend() {
		sendSeldom = true;
	}
	
	public boolean isConnected()
	{
		return write;
	}
	
	@Override
	public void run() {
		try {
			while (write && port != null) {

				// First, we build the string that will be sent
				String sendString = "F";
				// load frequent values
				for (int i = 0; i < frequentValues.length - 1; i++) {
					sendString += frequentValues[i] + ",";
				}
				// The frequent and seldom arrays must be non-empty, or the last-index access
				// throws. Example: {"1","2"} gives "F1,2\n", with no trailing comma.
				sendString += frequentValues[frequentValues.length - 1] + "\n";// don't
																				// forget
																				// the
																				// new
																				// line
				// char
				if (sendSeldom) {
					// Cleared before the values are read, so the seldom values go out once per
					// activateSeldomSend() call, and a call made meanwhile is sent with the next write.
					sendSeldom = false;
					sendString += "S";
					// load seldom values
					for (int i = 0; i < seldomValues.length - 1; i++) {
						sendString += seldomValues[i] + ",";
					}
					sendString += seldomValues[seldomValues.length - 1] + "\n";
				}

				// write the string
				if (port != null)
					port.write(sendString.getBytes(), timeout);
				// The delay is the pause in milliseconds after each write, not a fixed period.
				Thread.sleep(delay);
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Once the loop ends for any reason, isConnected() reports false and the port is
			// closed.
			write = false;
			try {
				if (port != null)
					port.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
