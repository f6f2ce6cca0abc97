import java.net.Socket;

/**
 * Opens a TCP connection to a host and port; done is set once it is open.
 */
public class ConnectionThread extends Thread {

    public boolean done = false;
    private String host;
    private int port;

    public ConnectionThread(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void run() {
        try {
            Socket socket = new Socket(host, port);
            done = true;
            socket.close();
        } catch (Exception e) {
            // not reachable: done stays false
        }
    }
}
