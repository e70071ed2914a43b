import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Scanner;

/**
 * Connects once to SERVER_IP on SERVER_PORT, reads commands from the terminal until one is sent
 * with a length header, then prints each message from the server until it ends the stream.
 */
public class TCPClient {
    private static int SERVER_PORT = 4321;
    public static final String ANSI_RED = "\u001B[31m";
    private static final int MAX_MESSAGE_SIZE = 1024;
    private static final String SERVER_IP = "localhost";

    private DataOutputStream mOutput = null; // Package output
    private DataInputStream mInput = null;
    private Boolean mRun;
	private Socket mSocket = null;
	private Scanner mReader = new Scanner(System.in); // One reader, so tokens read ahead are kept
	
	private byte[] mBufferMsg = new byte[MAX_MESSAGE_SIZE];

	
    private boolean hasSentExperimentStart = false; // If have sent command to start experiment (a or v)
    private byte[] mReceivedMessageSize = new byte[4]; // Package size

    // Is connected to server?
    private boolean mIsConnected = false;

    public void run() {
    	
        mRun = true;

        try {
            // Connect to server
            InetSocketAddress inetSocketAddress = new InetSocketAddress(SERVER_IP, SERVER_PORT);    // (ip, port)
            mSocket = new Socket();
            // Waits at most 5000 ms. A timeout goes to the SocketTimeoutException branch, which
            // must stay before the IOException catch because it is a subclass.
            mSocket.connect(inetSocketAddress, 5000);    // 5000ms timeout

            // Bind the output/input stream
            mOutput = new DataOutputStream(mSocket.getOutputStream());
            mInput = new DataInputStream(mSocket.getInputStream());
            mIsConnected = true;

            // Read commands from the user until one is sent, then print the server's messages
            while (mRun) {
                if (!hasSentExperimentStart) {
                    // Allow user input in terminal, send command immediately
                    readUserInput();
                } else {
                    readIncomingMessages();
                }
            }

            // Finished/interrupted, disconnect
            closeConnection();

            // Handle exceptions
        } catch (SocketTimeoutException e) {
            System.out.println("Can't connect to server, it seems the server is down");
        } catch (IOException e) {
            System.out.println("Connection to server failed: " + e.toString());
        }
    }

    private void closeConnection() {
        try {
            // Close In/Output stream and Socket
            mOutput.close();
            mSocket.close();
            mIsConnected = false;
        } catch (IOException e) {
            System.out.println("An error occured while closing output and socket: " + e.toString());
        }
    }

    // From user input, send command immediately if it is 'a' or 'v', ignore anything else
    private void readUserInput() {
        System.out.println("Press 'a' to start ARGoS experiment and 'v' to start the 'virtual reality' experiment: ");
        
        // Blocks until a whitespace-delimited token arrives. Only the exact tokens "a" or "v" are
        // sent, so "ab" is ignored. If the input ends first, stop so the connection is closed.
        if (!mReader.hasNext()) {
            mRun = false;
            return;
        }
        String s = mReader.next();
        if(s.equals("a") || s.equals("v")) {
        	System.out.println("Sent");
        	sendMessage(s.getBytes());
        	hasSentExperimentStart = true;
        }
    }

    private void readIncomingMessages() {
        try {
            // Read number of bytes to arrive
            int bytesRead = mInput.read(mReceivedMessageSize, 0, 4);
            if (bytesRead > 0) {
                // The header may arrive in pieces too, so wait for the rest of its 4 bytes
                bytesRead += mInput.readNBytes(mReceivedMessageSize, bytesRead, 4 - bytesRead);
            }
            
            // Convert bytes into an integer value
            int size = ((mReceivedMessageSize[0] & 0xFF) << 24)
                    | ((mReceivedMessageSize[1] & 0xFF) << 16)
                    | ((mReceivedMessageSize[2] & 0xFF) << 8)
                    | (mReceivedMessageSize[3] & 0xFF);

            // if received bytes = 4 (correct) and size (message) is > 0 and <= MAX_MESSAGE_SIZE then it is okay
            if (bytesRead == 4 && size > 0 && size <= MAX_MESSAGE_SIZE) {
                // Start reading the actual message
                int total_bytes_read = 0;
                
                // Keep reading until size bytes has been read
                while (total_bytes_read < size) {
                    // read may return fewer bytes than requested, so the offset advances until
                    // size bytes have arrived or the stream ends.
                    bytesRead = mInput.read(mBufferMsg, total_bytes_read, size - total_bytes_read);
                    if (bytesRead == -1) {
                        break;
                    }
                    total_bytes_read += bytesRead;
                }

                // Check that read everything correctly
                if (total_bytes_read == size) {
                    // Decodes with the platform default charset.
                    String sMessageReceived = filterMessage(new String(mBufferMsg, 0, size));
                    System.out.println("Message received from server: " + sMessageReceived);
                } else {
                    System.out.println("Error reading data from server -- disconnecting");
                    mRun = false;
                    mIsConnected = false;
                }


                // End of stream reached, disconnect
            } else if (bytesRead == -1) {
                System.out.println("Byte read = -1, closing connection with socket");
                mRun = false;
                mIsConnected = false;
            }
            
        } catch (IOException e) {
        	System.out.println("In IOocception, closing connection with socket");
            mRun = false;
            mIsConnected = false;
        }
    }

    public void sendMessage(byte[] bufferToSend) {
        // Oversized buffers are dropped without sending anything.
        if (bufferToSend.length > MAX_MESSAGE_SIZE) {
            System.out.println("SendMessage: message probably too long: " + bufferToSend.length + "(max is: " + MAX_MESSAGE_SIZE + ")");
            return;
        }
        // Send message to server
        try {
            long size = bufferToSend.length;
            System.out.println(size);
            // The length goes out as an 8-byte big-endian long before the payload. For example,
            // "a" sends 8 header bytes and then 1 data byte.
            mOutput.writeLong(size);
            mOutput.write(bufferToSend);
            mOutput.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String filterMessage(String message) {
        // Removes NUL characters so zero padding does not reach the printed text.
        message = message.replaceAll("\\x00", "");
        return message;
    }
}
