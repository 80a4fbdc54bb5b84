package unnamed;

import java.net.Socket;

/**
 * The LAN transfer server's two background jobs. Mode 0 accepts connections one at a time and
 * serves each to its end; mode 1 is the once-a-second check that ends the scheduler after the
 * server has stopped.
 */
public final class ServerTask implements Runnable {
    public final LanTransferServer server;
    public final int mode;

    public ServerTask(LanTransferServer server, int mode) {
        this.server = server;
        this.mode = mode;
    }

    @Override
    public final void run() {
        LanTransferServer server = this.server;
        if (mode != 0) {
            if (!server.running) {
                server.scheduler.shutdown();
            }
            return;
        }
        try {
            while (server.running) {
                Socket socket;
                try {
                    socket = server.serverSocket.accept();
                } catch (Exception e) {
                    // closeConnections closes the server socket, which ends the wait here.
                    break;
                }
                synchronized (server) {
                    server.clientSocket = socket;
                }
                try {
                    server.handleConnection(socket);
                } catch (Exception ignored) {
                } finally {
                    synchronized (server) {
                        server.clientSocket = null;
                    }
                    try {
                        socket.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        } finally {
            server.running = false;
        }
    }
}
