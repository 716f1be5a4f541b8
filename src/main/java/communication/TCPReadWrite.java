/*
 * Connects to a host given as "host:port" over a plain TCP socket and runs two loops on it. This
 * thread reads newline-ended lines and copies their comma-separated fields into parameterValues.
 * The writer runnable sends a frame of frequent values every writeDelay milliseconds, adding
 * seldom values when requested. startReadWrite must connect before either loop starts. The
 * volatile readWrite flag is the shared stop signal: whichever loop ends first, or stopReadWrite,
 * clears it and closes the socket.
 */
package communication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

public class TCPReadWrite extends Thread {

	private Socket socket;

	private PrintWriter out;
	private BufferedReader in;

	private String[] parameterValues;
	private String[] seldomValues;
	private String[] frequentValues;

	private volatile boolean readWrite = false;
	private volatile boolean sendSeldom = false;
	private int writeDelay;

	private String serverIP;
	private String serverPort;
	String username;
	String password;
	/**
	 * Kept as given; only its split parts are used to connect.
	 */
	String urlString;

	public TCPReadWrite(String[] parameterValues, String[] seldomValues,
			String[] frequentValues, int writeDelay, String urlString) {
		this.parameterValues = parameterValues;
		this.seldomValues = seldomValues;
		this.frequentValues = frequentValues;
		this.writeDelay = writeDelay;
		this.urlString = urlString;

		// Get the IP address and the port number
		String[] serverDetails = urlString.split(":");
		if (serverDetails.length == 2) {
			serverIP = serverDetails[0];
			serverPort = serverDetails[1];
		}
	}

	public void sendMessage(String message) {// Only send the message if the
												// writer is open and has no error
		// A local copy, since stopReadWrite may clear the field from another thread.
		PrintWriter out = this.out;
		if (out != null) {
			if (!out.checkError()) {
				out.print(message);
				out.flush();
			}
		}
	}

	/**
	 * Returns false without starting threads if the connect fails. A Thread starts only once, so a
	 * second successful call throws.
	 */
	public boolean startReadWrite() {
		boolean success = true;
		if (!connectToServer())
			success = false;
		else {
			readWrite = true;
			new Thread(writer).start();
			this.start();
		}
		return success;
	}

	/**
	 * Closing the socket makes a blocked readLine in the reader throw, so that thread ends through
	 * its finally block.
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

		try {
			// getByName resolves a hostname or parses a literal address; if resolving fails, false
			// is returned.
			InetAddress serverAddr = InetAddress.getByName(serverIP);
			// A missing, non-numeric or out-of-range port fails the connect.
			socket = new Socket(serverAddr, Integer.parseInt(serverPort));
			success = true;
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			readWrite = false;
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e2) {
				}
			}
			e1.printStackTrace();
		}

		return success;
	}

	public boolean isConnected() {
		return readWrite;
	}

	/**
	 * Reader loop. readLine returns each line without its terminator, so the parsed fields hold no
	 * newline.
	 */
	@Override
	public void run() {

		try {
			out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
					socket.getOutputStream())), true);
			in = new BufferedReader(new InputStreamReader(
					socket.getInputStream()));
		} catch (IOException e1) {
			readWrite = false;
			try {
				socket.close();
			} catch (IOException e) {

			}
			e1.printStackTrace();
		}

		try {
			if (in != null) {
				while (readWrite) {
					// TCP read
					String readString = in.readLine();

					// The peer closed the connection: the link goes down.
					if (readString == null) {
						break;
					}

					// With no P, indexOf is -1 and substring(0) parses the whole line; text before
					// a P is discarded. Example: "xP7,8,9" gives "7", "8", "9".
					int startIndex = readString.indexOf("P");

					List<String> dataBits = Arrays.asList(readString
							.substring(startIndex + 1).split(","));

					// A line whose field count differs leaves parameterValues unchanged.
					if (parameterValues.length == dataBits.size()) {
						for (int i = 0; i < parameterValues.length; i++)
							parameterValues[i] = dataBits.get(i);
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Clearing the flag and closing the socket stops the writer too.
			readWrite = false;
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Frame builder, run on its own thread. Example: frequent {"1","2"} with a pending request and
	 * seldom {"x","y"} gives "F1,2\nSx,y\n".
	 */
	protected Runnable writer = new Runnable() {

		@Override
		public void run() {
			try {
				out = new PrintWriter(new BufferedWriter(
						new OutputStreamWriter(socket.getOutputStream())), true);
			} catch (IOException e) {
				readWrite = false;
				try {
					socket.close();
				} catch (IOException e1) {
				}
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
								// Cleared before the values are read, so a request made meanwhile
								// is sent with the next frame.
								sendSeldom = false;
								for (int i = 0; i < (seldomValues.length - 1); i++)
									writeString += seldomValues[i] + ",";

								writeString += seldomValues[seldomValues.length - 1]
										+ "\n";
							}
						}

						// Skipped when both parts are empty; an "FS" result also leaves the
						// request pending.
						if (writeString.equals("F")
								|| writeString.equals("FS")) {
							// do nothing
						} else {
							sendMessage(writeString);
						}
						// Sleep can throw an InterruptedException if another
						// thread interrupts it
						Thread.sleep(writeDelay);

					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				readWrite = false;
				try {
					socket.close();
				} catch (IOException e1) {
				}
			}

		}
	};

}
