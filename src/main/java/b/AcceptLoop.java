/*
 * The media proxy's accept loop: each local connection becomes a ProxyConnection on the proxy's
 * pool. It ends when the server socket is closed.
 */
package b;

import com.talvavel.tv.legacy.media.MediaProxy;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts local sockets until the server socket closes, registers each as a ProxyConnection in the
 * proxy's connection set, and hands it to the proxy's executor to run.
 */
public final class AcceptLoop implements Runnable {
    public final MediaProxy proxy;
    public final ServerSocket serverSocket;
    public final int kind;

    public AcceptLoop(MediaProxy proxy, ServerSocket serverSocket, int kind) {
        this.proxy = proxy;
        this.serverSocket = serverSocket;
        this.kind = kind;
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            Socket socket;
            try {
                // Closing the server socket makes a blocked accept throw, so this exception is
                // what ends the loop.
                socket = serverSocket.accept();
            } catch (IOException closed) {
                return;
            }
            ProxyConnection connection;
            // Creation, the closed check and registration share one lock hold, so a shutdown
            // holding the same lock either finds this connection in the set or is seen here, and
            // the socket is closed instead of served.
            synchronized (proxy.lock) {
                connection = new ProxyConnection(proxy, socket, proxy.session);
                if (proxy.closed) {
                    connection.release();
                    return;
                }
                proxy.connections.add(connection);
            }
            proxy.executor.execute(connection);
        }
    }
}
