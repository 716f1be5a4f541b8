/*
 * Links a paired Bluetooth device over RFCOMM and runs two loops on the one socket. This thread
 * reads incoming "P…\n" records into parameterValues. The writer runnable sends the frequent
 * values every delay milliseconds, and adds the seldom values when asked. startReadWrite connects
 * first and only then starts both loops, so each loop can assume an open socket. The volatile
 * readWrite flag is the shared stop signal: either loop ending, or stopReadWrite, clears it and
 * closes the socket, which ends the other loop too.
 */
package communication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BluetoothReadWrite extends Thread {

	private BluetoothSocket socket;
	private UUID uuid;

	private PrintWriter out;
	private BufferedReader in;

	/**
	 * Filled in place by the reader with the fields of each accepted record; the caller sees the
	 * updates through its own reference to this array.
	 */
	private String[] parameterValues;
	/**
	 * Read afresh by the writer on each cycle, so changes the caller makes to entries show up in
	 * the next frame.
	 */
	private String[] seldomValues;
	private String[] frequentValues;

	private BluetoothDevice bluetoothDevice;

	/**
	 * Shared by both loops and by callers: true from a successful connect until either loop ends
	 * or stopReadWrite runs; isConnected reports it.
	 */
	private volatile boolean readWrite = false;
	/**
	 * Set by activateSeldomSend and cleared by the writer once the seldom values go into a frame.
	 */
	private volatile boolean sendSeldom = false;
	/**
	 * Milliseconds the writer sleeps between frames.
	 */
	private int delay;

	public BluetoothReadWrite(String[] parameterValues, String[] seldomValues,
			String[] frequentValues, BluetoothDevice bluetoothDevice, int delay) {
		this.parameterValues = parameterValues;
		this.seldomValues = seldomValues;
		this.frequentValues = frequentValues;
		this.bluetoothDevice = bluetoothDevice;
		this.delay = delay;
	}

	public void sendMessage(String message) {// Only send the message if the writer is open and has no error
		PrintWriter out = this.out; // stopReadWrite may clear the field from another thread
		if(out != null){
			if(!out.checkError()) {
				out.print(message);
				out.flush();
			}
		}
	}

	/**
	 * Returns false with no thread started if the connect fails. A Thread can be started only
	 * once, so a second successful call on the same object throws from this.start().
	 */
	public boolean startReadWrite() {
		boolean success = true;
		if (!connectToServer())
			success = false;
		else {
			readWrite = true;
			// The flag must be true before either loop starts, since both exit as soon as they see
			// it false.
			new Thread(writer).start();
			this.start();
		}
		return success;
	}

	/**
	 * Closing the socket makes the reader's blocked read throw an IOException, so its finally
	 * block runs and that thread ends.
	 */
	public void stopReadWrite() {
		try {
			readWrite = false;
			if (socket != null)
				socket.close();
			if (out != null) {
				out.flush();
				out.close();
			}
			in = null;
			out = null;

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void activateSeldomSend() {
		sendSeldom = true;
	}

	private boolean connectToServer() {
		boolean success = false;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// An active discovery scan slows an RFCOMM connect, so it is cancelled first.
		adapter.cancelDiscovery();

		// A device with no cached service UUIDs can't be connected.
		ParcelUuid[] uuids = bluetoothDevice.getUuids();
		if (uuids == null || uuids.length == 0)
			return false;
		// The first cached service UUID is taken as the service to connect to.
		uuid = uuids[0].getUuid();
		try {
			socket = bluetoothDevice.createRfcommSocketToServiceRecord(uuid);
			if (socket != null) {
				// connect blocks until the link is up or throws IOException; in that case the
				// socket is closed and false is returned.
				socket.connect();
				success = true;
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			try {
				socket.close();
			} catch (IOException e2) {
			}
			e.printStackTrace();
		}

		return success;
	}

	public boolean isConnected() {
		return readWrite;
	}

	/**
	 * Reader loop: appends each chunk to sb and, once sb holds a P followed later by a newline,
	 * parses the text between them.
	 */
	@Override
	public void run() {

		// Read data
		int noOfBytesRead = 0;
		int defaultByteSize = 1024;// buffer size;
		byte[] buffer = new byte[defaultByteSize];
		StringBuilder sb = new StringBuilder();
		InputStream inputStream = null;

		try {
			inputStream = socket.getInputStream();
		} catch (IOException e) {
			readWrite = false;
			try {
				socket.close();
			} catch (IOException e2) {
			}
			e.printStackTrace();
		}

		try {
			if (inputStream != null) {
				while (readWrite) {
					noOfBytesRead = inputStream.read(buffer);
					// Only a positive count adds text. A chunk may end mid-record, and that part
					// stays in sb until its newline arrives.
					if (noOfBytesRead > 0) {
						String readString = new String(buffer, 0,
								noOfBytesRead);
						sb.append(readString);
					}
					int startIndex = sb.indexOf("P");
					int endIndex = -1;
					if (startIndex > -1) {
						endIndex = sb.indexOf("\n", startIndex);
					}

					// Drains every complete record in sb. Example: sb "xP1,2,3\nP4," yields the
					// block "1,2,3", then everything through that newline is deleted, leaving
					// "P4," for a later read.
					while (endIndex != -1 && startIndex != -1) {

						String dataBlock = sb.substring(startIndex + 1,
								endIndex);
						List<String> dataBits = Arrays.asList(dataBlock
								.split(","));

						// A record whose field count differs, such as "1,2" for three parameters,
						// is dropped and the array keeps its old values.
						if (parameterValues.length == dataBits.size()) {
							for (int i = 0; i < parameterValues.length; i++)
								parameterValues[i] = dataBits.get(i);
						}

						// Deleting from 0 also drops any text before the P.
						sb.delete(0, endIndex + 1);
						startIndex = sb.indexOf("P");
						if (startIndex > -1
								&& sb.indexOf("\n", startIndex) > -1) {
							endIndex = sb.indexOf("\n", startIndex);
						} else
							endIndex = -1;
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Clearing the flag here stops the writer as well.
			readWrite = false;
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Writer loop, run on its own thread from startReadWrite. Each frame is F plus the frequent
	 * values joined with commas and a newline, then optionally S plus the seldom values. Example:
	 * frequent {"1","2"} and seldom {"a"} with a request pending give "F1,2\nSa\n".
	 */
	private Runnable writer = new Runnable() {

		@Override
		public void run() {
			try {
				// The writer is opened only once the socket is connected; sendMessage does nothing
				// while out is null.
				out = new PrintWriter(new BufferedWriter(
						new OutputStreamWriter(socket.getOutputStream())), true);

			} catch (IOException e) {
				readWrite = false;
				e.printStackTrace();
			}

			try {
				if (out != null) {
					while (readWrite) {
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
								// The flag is cleared only when there are seldom values to add, and
								// before they are read, so a request made meanwhile is sent next.
								sendSeldom = false;
								for (int i = 0; i < (seldomValues.length - 1); i++)
									writeString += seldomValues[i] + ",";

								writeString += seldomValues[seldomValues.length - 1]
										+ "\n";
							}
						}

						// Nothing is sent when both parts are empty. That means "F" with no
						// request, or "FS" when a request meets an empty seldom array; the "FS"
						// case also leaves the request pending.
						if (writeString.equals("F")
								|| writeString.equals("FS")) {
							// do nothing
						} else {
							sendMessage(writeString);
						}
						// Sleep can throw an InterruptedException if another
						// thread interrupts it
						Thread.sleep(delay);

					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				// Ending this loop, including by interruption, clears the flag and closes the
				// socket so the reader stops too.
				readWrite = false;
				try {
					socket.close();
				} catch (IOException e1) {
				}
			}
		}
	};

}
