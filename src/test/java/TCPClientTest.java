import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(20)
class TCPClientTest {
    private final InputStream mSystemIn = System.in;
    private final PrintStream mSystemOut = System.out;
    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();

    @BeforeEach
    void swapOut() {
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

    @Test
    void saysSoWhenNoServerListens() {
        assertTrue(runClient("a\n").contains("Connection to server failed: "));
    }
}
