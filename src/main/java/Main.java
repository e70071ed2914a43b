/**
 * Starts one TCP client session; run blocks until that session ends.
 */
public class Main {
	public static void main(String[] args){
    	TCPClient tcpClient = new TCPClient();
        tcpClient.run();
        
    }
}
