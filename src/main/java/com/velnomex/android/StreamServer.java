/*
 * Runs a TCP server that sends the same byte frames to every connected client. start launches a
 * background thread that binds the configured port, sets running, then accepts clients into the
 * shared clients list and reports each new count to statusListener. sendFrame writes a frame to
 * each client on the caller's thread, then closes and removes the clients that failed. stop clears
 * running, closes every socket so the blocked accept() throws, and waits briefly for the thread to
 * end. The status listener receives (true, clientCount) while serving and (false, 0) when the
 * server goes down.
 */
package com.velnomex.android;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.concurrent.ThreadsKt;

import timber.log.Timber;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class StreamServer {
    public final StreamConfig config;
    /**
     * A copy-on-write list hands out snapshot iterators, so sendFrame and stop can walk it while
     * the accept thread adds clients, without a ConcurrentModificationException.
     */
    public final CopyOnWriteArrayList<Socket> clients;
    public ServerSocket serverSocket;
    /**
     * Set only by the accept thread after a successful bind, and cleared by stop() or by that
     * thread's cleanup. sendFrame and the accept loop both check it.
     */
    public boolean running;
    public Thread acceptThread;
    public Function1<? super byte[], Unit> frameListener;
    /**
     * Called as (active, clientCount).
     */
    public Function2<? super Boolean, ? super Integer, Unit> statusListener;

    public StreamServer(final StreamConfig config) {
        Intrinsics.checkNotNullParameter(config, "config");

        this.config = config;
        this.clients = new CopyOnWriteArrayList<>();
    }

    public final int getConnectedClientCount() {
        return this.clients.size();
    }

    public final boolean isRunning() {
        return this.running;
    }

    public final void sendFrame(final byte[] frameData) {
        Intrinsics.checkNotNullParameter(frameData, "frameData");
        // Frames arriving before the port is bound or after stop() are dropped.
        if (!this.running) {
            return;
        }

        final ArrayList<Socket> deadClients = new ArrayList<>();
        final Iterator<Socket> iterator = this.clients.iterator();

        // Each outer while(true) runs its body only once. The inner client loop empties its
        // iterator, and the dead-client pass then ends in the return below.
        while (true) {
            while (iterator.hasNext()) {
                final Socket client = iterator.next();

                try {
                    // Closed or never-connected sockets are not written to. They are queued for
                    // cleanup like failed ones.
                    if (!client.isConnected() || client.isClosed()) {
                        deadClients.add(client);
                    } else {
                        final OutputStream stream = client.getOutputStream();
                        // Writes go to one client after another on the caller's thread, so a
                        // client whose send buffer is full holds up the clients after it.
                        stream.write(frameData);
                        stream.flush();
                    }
                } catch (final Exception e) {
                    Timber.Forest.w(e, "Error sending frame to client");
                    Intrinsics.checkNotNull(client);
                    // A write failure does not stop the loop. The remaining clients still get the
                    // frame, and this one is closed in the second pass.
                    deadClients.add(client);
                }
            }

            final Iterator<Socket> deadIterator = deadClients.iterator();

            while (true) {
                while (deadIterator.hasNext()) {
                    final Socket client = deadIterator.next();

                    try {
                        client.close();
                        final CopyOnWriteArrayList<Socket> clients = this.clients;
                        // If stop() has already cleared the list, remove finds nothing, and the
                        // size reported below is whatever is left.
                        clients.remove(client);
                        Timber.Forest.d("Client disconnected. Remaining: " + clients.size());
                        final Function2<? super Boolean, ? super Integer, Unit> listener = this.statusListener;
                        if (listener != null) {
                            // Reported as still active with the new count. For example, with three
                            // clients and one failed write, the listener gets (true, 2).
                            listener.invoke(true, clients.size());
                        }
                    } catch (final Exception e) {
                        Timber.Forest.e(e, "Error closing dead client socket");
                    }
                }

                return;
            }
        }
    }

    public final void start(final Function1<? super byte[], Unit> onFrame, final Function2<? super Boolean, ? super Integer, Unit> onStatus) {
        Intrinsics.checkNotNullParameter(onFrame, "onFrame");
        Intrinsics.checkNotNullParameter(onStatus, "onStatus");

        // The accept thread is alive from before its bind until after its cleanup, so this covers a running
        // server and a start that is still binding (running is set only once the port is bound).
        if (this.acceptThread != null && this.acceptThread.isAlive()) {
            return;
        }

        // Both listeners are stored before the thread exists, so the new thread sees them from its
        // first line.
        this.frameListener = onFrame;
        this.statusListener = onStatus;
        final StreamServer server = this;

        Function0 serverLoop;

        // Accepts clients on a background thread until the running flag is cleared.
        final class ServerLoop extends Lambda implements Function0 {
            public ServerLoop() {
                super(0);
            }

            @Override
            public final Object invoke() {
                try {
                    // If the bind fails (for example, the port is in use), the outer catch logs
                    // it. running never becomes true, and the finally block reports (false, 0).
                    server.serverSocket = new ServerSocket(server.config.getPort());
                    server.running = true;
                    Timber.Forest.d("Stream server started on port " + server.config.getPort());
                    final Function2<? super Boolean, ? super Integer, Unit> listener = server.statusListener;
                    if (listener != null) {
                        // No client has connected yet, so the first status is (true, 0).
                        listener.invoke(true, 0);
                    }

                    while (server.running) {
                        try {
                            Socket client = null;
                            final ServerSocket socket = server.serverSocket;

                            if (socket != null) {
                                // accept() blocks until a client connects. When stop() closes the
                                // server socket, it throws instead, and the exception is caught
                                // below.
                                client = socket.accept();
                            }

                            if (client != null) {
                                try {
                                    // Turning off Nagle's algorithm sends small frame writes at
                                    // once instead of holding them to batch. If this fails, the
                                    // client is still added.
                                    client.setTcpNoDelay(true);
                                } catch (final Exception e) {
                                    // ignore
                                }

                                server.clients.add(client);
                                Timber.Forest.d("Client connected from " + client.getInetAddress().getHostAddress() + " (NODELAY on)");
                                final Function2<? super Boolean, ? super Integer, Unit> listener2 = server.statusListener;
                                if (listener2 != null) {
                                    listener2.invoke(true, server.clients.size());
                                }
                            }
                        } catch (final Exception e) {
                            // After stop(), the exception from the closed socket is expected, so
                            // it is logged only while the server is meant to be running.
                            if (server.running) {
                                Timber.Forest.e(e, "Error accepting client connection");
                            }
                        }
                    }
                } catch (final Exception e) {
                    Timber.Forest.e(e, "Stream server error");
                } finally {
                    // This block runs whether the bind failed or the loop ended. After a stop(),
                    // the listener therefore gets (false, 0) twice, once from stop() and once from
                    // here.
                    server.running = false;
                    server.clients.clear();
                    final Function2<? super Boolean, ? super Integer, Unit> listener = server.statusListener;

                    if (listener != null) {
                        listener.invoke(false, 0);
                    }
                }

                return Unit.INSTANCE;
            }
        }

        serverLoop = new ServerLoop();
        // The arguments are start=false, isDaemon=false, no class loader, no name and default
        // priority. The thread is created unstarted, so acceptThread is set before it runs, and a
        // second start() sees it as alive.
        final Thread thread = ThreadsKt.thread(false, false, null, null, -1, serverLoop);
        this.acceptThread = thread;
        thread.start();
    }

    public final void stop() {
        // running is cleared first, so the accept loop exits and does not log the exception caused
        // by the closes below.
        this.running = false;
        final CopyOnWriteArrayList<Socket> clients = this.clients;
        final Iterator<Socket> iterator = clients.iterator();

        while (iterator.hasNext()) {
            final Socket client = iterator.next();

            try {
                client.close();
            } catch (final Exception e) {
                Timber.Forest.e(e, "Error closing client socket");
            }
        }

        clients.clear();

        try {
            final ServerSocket socket = this.serverSocket;
            if (socket != null) {
                // Closing the server socket is what makes the accept thread's blocked accept()
                // throw and return.
                socket.close();
            }

            this.serverSocket = null;
            // The port is free only once the accept thread has left accept(), so that a restart can bind it.
            final Thread acceptThread = this.acceptThread;
            if (acceptThread != null) {
                // If the thread is still alive after one second, stop() goes on anyway, and any
                // start() call returns early until that thread has ended.
                acceptThread.join(1000L);
            }
        } catch (final Exception e) {
            Timber.Forest.e(e, "Error closing server socket");
        }

        Timber.Forest.d("Stream server stopped");
        final Function2<? super Boolean, ? super Integer, Unit> listener = this.statusListener;

        if (listener != null) {
            // Reports the server as down with zero clients.
            listener.invoke(false, 0);
        }
    }
}
