/*
 * Tests a terminal TCP client by swapping System.in for scripted input and capturing System.out,
 * while a one-shot server thread on localhost port 4321 checks the bytes the client sends and
 * scripts its replies. Commands travel as an 8-byte length then the bytes; replies come back as a
 * 4-byte length then the bytes.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(20)
class TCPClientTest {
    /**
     * Captured when each test instance is built, so restore() can put back the real streams after
     * the swap.
     */
    private final InputStream mSystemIn = System.in;
    private final PrintStream mSystemOut = System.out;
    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();

    interface Server {
        void serve(Socket socket, DataInputStream in, DataOutputStream out) throws Exception;
    }

    @BeforeEach
    void swapOut() {
        // Autoflush pushes each println into mOut before the assertions read it.
        System.setOut(new PrintStream(mOut, true));
    }

    @AfterEach
    void restore() {
        System.setIn(mSystemIn);
        System.setOut(mSystemOut);
    }

    // Runs the client as Main does, with the given terminal input, and returns what it printed
    private String runClient(String input) {
        System.setIn(new ByteArrayInputStream(input.getBytes()));
        new TCPClient().run();
        return mOut.toString();
    }

    // The same, against the test's own server on localhost port 4321; returns the printed lines
    private List<String> runClient(String input, Server server) throws Exception {
        // The port is bound before the client runs so its connect succeeds, and it is closed
        // afterwards so the next test can bind it again.
        try (ServerSocket listener = new ServerSocket(4321)) {
            FutureTask<Void> served = new FutureTask<>(() -> {
                try (Socket socket = listener.accept()) {
                    server.serve(socket, new DataInputStream(socket.getInputStream()), new DataOutputStream(socket.getOutputStream()));
                }
                return null;
            });
            new Thread(served).start();
            String printed = runClient(input);
            // Waits for the server side and rethrows its assertion failures, wrapped in an
            // ExecutionException, so they fail the test.
            served.get();
            return printed.lines().toList();
        }
    }

    private static void readCommand(DataInputStream in, String command) throws Exception {
        assertEquals(command.length(), in.readLong());
        assertEquals(command, new String(in.readNBytes(command.length())));
    }

    private static void sendMessage(DataOutputStream out, String message) throws Exception {
        out.writeInt(message.length());
        // writeBytes keeps only the low byte of each char, so the prefix equals the byte count
        // only for ASCII text.
        out.writeBytes(message);
    }

    @Test
    void saysSoWhenNoServerListens() {
        assertTrue(runClient("a\n").contains("Connection to server failed: "));
    }

    @Test
    void printsEachServerMessageUntilTheStreamEnds() throws Exception {
        List<String> lines = runClient("a\n", (socket, in, out) -> {
            readCommand(in, "a");
            out.writeShort(0); // the first header arrives in two pieces
            Thread.sleep(200);
            // Together with the zero short this forms the int 20, the length of "Experiment a
            // started".
            out.writeShort(20);
            out.writeBytes("Experiment a started");
            // The length 24 counts three NUL bytes that must not appear in the printed line.
            sendMessage(out, "Experiment a finished\0\0\0");
        });
        assertTrue(lines.contains("Message received from server: Experiment a started"), lines.toString());
        assertTrue(lines.contains("Message received from server: Experiment a finished"), lines.toString());
        assertTrue(lines.contains("Byte read = -1, closing connection with socket"), lines.toString());
    }

    @Test
    void disconnectsWhenAMessageIsCutShort() throws Exception {
        List<String> lines = runClient("v\n", (socket, in, out) -> {
            readCommand(in, "v");
            // Promises 10 bytes but sends 3, then the socket closes, cutting the message short.
            out.writeInt(10);
            out.writeBytes("abc");
        });
        assertTrue(lines.contains("Error reading data from server -- disconnecting"), lines.toString());
    }

    @Test
    void sendsOnlyTheStartCommandTypedAfterAnotherToken() throws Exception {
        runClient("ab v\n", (socket, in, out) -> {
            // Only "v" may arrive; "ab" must not be sent.
            readCommand(in, "v");
            socket.shutdownOutput();
            // After the server ends its output, the client must close its side so this read sees
            // end of stream.
            assertEquals(-1, in.read());
        });
    }

    @Test
    void dropsAnOversizedMessage() {
        // 1025 is one byte over the 1024 limit in the expected message.
        new TCPClient().sendMessage(new byte[1025]);
        assertEquals("SendMessage: message probably too long: 1025(max is: 1024)" + System.lineSeparator(), mOut.toString());
    }
}
