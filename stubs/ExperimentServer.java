// Stand-in for the experiment server, which is another program that this project does not hold.
// It only lets the client run: it takes one client on localhost port 4321, reads one command
// (8-byte big-endian length, then the bytes), prints it, answers with two messages that name it
// (each a 4-byte big-endian length, then the bytes), then closes and exits.
// Start it with: java stubs/ExperimentServer.java

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ExperimentServer {
    public static void main(String[] args) throws IOException {
        try (ServerSocket server = new ServerSocket(4321, 1, InetAddress.getLoopbackAddress())) {
            System.out.println("Experiment server stand-in listening on localhost port 4321");
            try (Socket client = server.accept()) {
                DataInputStream input = new DataInputStream(client.getInputStream());
                DataOutputStream output = new DataOutputStream(client.getOutputStream());

                byte[] command = new byte[(int) input.readLong()];
                input.readFully(command);
                String name = new String(command, StandardCharsets.UTF_8);
                System.out.println("Command received: " + name);

                for (String message : new String[] { "Experiment " + name + " started", "Experiment " + name + " finished" }) {
                    byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
                    output.writeInt(bytes.length);
                    output.write(bytes);
                }
                output.flush();
            }
        }
    }
}
