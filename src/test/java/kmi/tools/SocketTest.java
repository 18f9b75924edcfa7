/*
 * Exercises SimpleSocket over loopback TCP in client and server roles, its TLS subclass
 * SecureSocket, TCPServer's accept loop, Messenger's framed messages with connect and disconnect
 * events, and SimpleUDP datagrams. A SimpleSocket built from a ServerSocket is the server side and
 * connects by accepting, which blocks, so a shared cached thread pool runs that and every blocking
 * read while the test thread drives the other end. Every wait has a timeout, so a hang fails a
 * test instead of stalling the run, and each test quits its sockets at the end.
 */
package kmi.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SocketTest {

    /**
     * Grows as needed; shutdownNow after all tests interrupts any task still blocked.
     */
    static final ExecutorService POOL = Executors.newCachedThreadPool();

    @TempDir
    Path dir;

    @AfterAll
    static void shutdown() {
        POOL.shutdownNow();
    }

    /**
     * Runs a blocking call on the shared pool; callers wait on the Future with a timeout.
     */
    static <T> Future<T> async(Callable<T> task) {
        return POOL.submit(task);
    }

    static ServerSocket listen() throws IOException {
        // Port 0 lets the system choose a free port; the socket listens on loopback only, with a
        // backlog of 50.
        return new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    /** @return a connected pair: the server side first */
    static SimpleSocket[] connectedPair(SimpleSocket server, SimpleSocket client) throws Exception {
        // The server's connect blocks until a client arrives, so it runs on the pool while the
        // client connects on the test thread; the accept must finish within 10 seconds.
        Future<Object> accepted = async(() -> {
            server.connect();
            return null;
        });
        client.connect();
        accepted.get(10, TimeUnit.SECONDS);
        return new SimpleSocket[] {server, client};
    }

    /**
     * read may return fewer bytes than asked, so it loops until n bytes have arrived and treats
     * end of stream as an error.
     */
    static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] buf = new byte[n];
        int got = 0;
        while (got < n) {
            int r = in.read(buf, got, n - got);
            if (r < 0) {
                throw new IOException("end of stream after " + got);
            }
            got += r;
        }
        return buf;
    }

    static void assertSends(SimpleSocket from, SimpleSocket to, String text) throws Exception {
        // The reader is started before the write, and a missing reply fails after 10 seconds.
        Future<byte[]> got = async(() -> readFully(to.getInputStream(), text.length()));
        from.getOutputStream().write(text.getBytes());
        from.getOutputStream().flush();
        assertEquals(text, new String(got.get(10, TimeUnit.SECONDS)));
    }

    static void assertExchange(SimpleSocket a, SimpleSocket b) throws Exception {
        assertSends(a, b, "ping");
        // Different lengths, 4 and 5, so each direction checks its own byte count.
        assertSends(b, a, "pong!");
    }

    @Test
    void socketsExchangeAndDetectAClosedPeer() throws Exception {
        ServerSocket ss = listen();
        SimpleSocket[] pair = connectedPair(new SimpleSocket(ss), new SimpleSocket("127.0.0.1", ss.getLocalPort()));
        assertTrue(pair[0].isConnected());
        assertTrue(pair[1].isConnected());
        // The server side reports the client's address, and the client reports the server's port.
        assertEquals("127.0.0.1", pair[0].getRemoteAddressString());
        assertEquals(ss.getLocalPort(), pair[1].getRemotePort());
        assertExchange(pair[0], pair[1]);

        pair[1].disconnect();
        assertFalse(pair[1].isConnected());
        // After the client disconnects, the server's read sees end of stream, after which
        // isConnected is false and available throws.
        assertEquals(-1, pair[0].getInputStream().read());
        assertFalse(pair[0].isConnected());
        assertThrows(IOException.class, () -> pair[0].getInputStream().available());
        // Quitting the server side also closes the ServerSocket it was built on.
        pair[0].quit();
        assertTrue(ss.isClosed());
    }

    @Test
    void serverDisconnectDetectionReadsThroughItsWorker() throws Exception {
        ServerSocket ss = listen();
        SimpleSocket server = new SimpleSocket(ss);
        // Per the test name, reads on the server side then go through a worker thread.
        server.useServerDisconnect();
        SimpleSocket[] pair = connectedPair(server, new SimpleSocket("127.0.0.1", ss.getLocalPort()));
        assertExchange(pair[0], pair[1]);
        InputStream in = pair[0].getInputStream();
        // The read starts before any data is sent, so a blocked read must wake when bytes arrive.
        Future<Integer> first = async(() -> in.read(new byte[1]));
        pair[1].getOutputStream().write(new byte[3003]);
        // Of the 3003 zero bytes, 1 goes here, 3000 to readFully and 2 remain for the reads at the
        // end.
        assertEquals(1, first.get(10, TimeUnit.SECONDS));
        pair[1].disconnect();
        Misc.sleep(500); // more than the worker's buffer holds has arrived
        readFully(in, 3000);
        long end = System.currentTimeMillis() + 10000;
        // isConnected turns false once the worker sees the closed stream; polled for up to 10 s.
        while (pair[0].isConnected() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse(pair[0].isConnected());
        // The two buffered bytes can still be read after the disconnect: a single zero byte, then
        // the last one, then end of stream.
        assertEquals(0, in.read());
        assertEquals(1, in.read(new byte[9]));
        assertEquals(-1, in.read());
        pair[0].quit();
    }

    /**
     * The server thread may not be listening yet; each failure waits 50 ms, and the error is
     * thrown after about 100 tries, roughly 5 s.
     */
    static Socket connectWithRetry(int port) throws Exception {
        for (int i = 0;; i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (IOException e) {
                if (i > 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    /**
     * Finds a free port by binding and closing a socket, so TCPServer can bind it itself.
     */
    static int freePort() throws IOException {
        try (ServerSocket ss = new ServerSocket(0)) {
            return ss.getLocalPort();
        }
    }

    @Test
    void tcpServerServesConnectionsUntilQuit() throws Exception {
        int port = freePort();
        // The handler reads one line, writes it back in upper case and disconnects in finally, so
        // each client gets one reply.
        TCPServer server = new TCPServer(socket -> {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                String line = reader.readLine();
                socket.getOutputStream().write((line.toUpperCase() + "\n").getBytes());
                socket.getOutputStream().flush();
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                socket.disconnect();
            }
        }, port);
        Thread thread = new Thread(server);
        thread.start();
        // Two clients in turn show the server keeps accepting after the first connection ends.
        for (String word : new String[] {"first", "second"}) {
            try (Socket client = connectWithRetry(port)) {
                client.getOutputStream().write((word + "\n").getBytes());
                BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream()));
                assertEquals(word.toUpperCase(), reader.readLine());
            }
        }
        Thread.sleep(200); // the server waits for the next connection
        server.quit();
        thread.join(5000);
        assertFalse(thread.isAlive());
        // getError is null because the handler never threw, and after quit the port refuses
        // connections.
        assertNull(server.getError());
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
    }

    /**
     * One Messenger end: received payloads and event names go into queues, so the test thread can
     * wait with timeouts on what the messenger's threads deliver.
     */
    static class Side {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        final Messenger messenger;

        Side(String name, SimpleSocket socket, EventMgr events) {
            // The receiver casts each payload to String; Messenger gets the event names it will
            // publish, and Side subscribes to those same names on the shared EventMgr.
            messenger = new Messenger(socket, (sender, data) -> received.add((String) data), events,
                    name + ".connect", name + ".disconnect");
            events.subscribe(name + ".connect", e -> this.events.add(e.getName()));
            events.subscribe(name + ".disconnect", e -> this.events.add(e.getName()));
        }

        void expectEvent(String name) throws InterruptedException {
            // poll returns null on timeout, which fails the comparison.
            assertEquals(name, events.poll(15, TimeUnit.SECONDS));
        }

        void send(String... messages) throws IOException {
            for (String m : messages) {
                messenger.send(m);
            }
        }

        void expect(String... messages) throws InterruptedException {
            List<String> got = new ArrayList<>();
            for (int i = 0; i < messages.length; i++) {
                // One poll per expected message, in arrival order; a message that never arrives
                // shows up as null.
                got.add(received.poll(10, TimeUnit.SECONDS));
            }
            assertEquals(Arrays.asList(messages), got);
        }
    }

    @Test
    void messengersExchangeFramedMessagesAndReportTheirPeers() throws Exception {
        ServerSocket ss = listen();
        EventMgr events = new EventMgr();
        Side server = new Side("srv", new SimpleSocket(ss), events);
        Side client = new Side("cli", new SimpleSocket("127.0.0.1", ss.getLocalPort()), events);
        // Sending before connect throws IOException.
        assertThrows(IOException.class, () -> server.send("too early"));
        server.messenger.connect();
        client.messenger.connect();
        server.expectEvent("srv.connect");
        client.expectEvent("cli.connect");
        assertTrue(server.messenger.isConnected());

        // The embedded newline checks that framing does not split a message at line breaks, and
        // order is kept.
        server.send("hello", "a longer message\nover two lines", "3");
        client.expect("hello", "a longer message\nover two lines", "3");
        client.send("reply 1", "reply 2");
        server.expect("reply 1", "reply 2");

        // Quitting one end must produce a disconnect event on both sides.
        assertTimeoutPreemptively(Duration.ofSeconds(10), client.messenger::quit);
        client.expectEvent("cli.disconnect");
        server.expectEvent("srv.disconnect");
        assertTimeoutPreemptively(Duration.ofSeconds(10), server.messenger::quit);
        long end = System.currentTimeMillis() + 10000;
        // The worker fields are cleared asynchronously, so they are polled for up to 10 s before
        // being asserted null.
        while ((server.messenger._readWorker != null || server.messenger._notificationWorker != null
                || client.messenger._notificationWorker != null) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNull(server.messenger._readWorker);
        assertNull(server.messenger._notificationWorker);
        assertNull(client.messenger._readWorker);
        assertNull(client.messenger._notificationWorker);
        // Quitting the server messenger closes its ServerSocket too.
        assertTrue(ss.isClosed());
    }

    @Test
    void secureSocketsExchangeOverTls() throws Exception {
        String keystore = dir.resolve("keystore.p12").toString();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keystore, "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit",
                "-alias", "test", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-validity", "2")
                .redirectErrorStream(true).start();
        assertEquals(0, keytool.waitFor());
        // The same store serves as key store and trust store, so the client trusts the server's
        // self-signed certificate; these are the standard JSSE system properties read by the
        // default SSL factories.
        System.setProperty("javax.net.ssl.keyStore", keystore);
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStore", keystore);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

        // The server socket comes from the default SSL factory and listens on a free loopback
        // port.
        SSLServerSocket ss = (SSLServerSocket) SSLServerSocketFactory.getDefault()
                .createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        SimpleSocket[] pair = connectedPair(new SecureSocket(ss),
                new SecureSocket("127.0.0.1", ss.getLocalPort()));
        // This time the client speaks first.
        assertExchange(pair[1], pair[0]);
        pair[1].disconnect();
        // As with plain TCP, the server's read returns -1 once the client disconnects.
        assertEquals(-1, pair[0].getInputStream().read());
        pair[0].quit();
    }

    static int freeUdpPort() throws IOException {
        // Finds a free UDP port by binding and closing a socket.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    /**
     * Writes one byte at a time and flushes once; the UDP test then expects all five bytes to be
     * available together at the receiver.
     */
    static void send(SimpleUDP from, String text) throws IOException {
        OutputStream out = from.getOutputStream();
        for (byte b : text.getBytes()) {
            out.write(b);
        }
        out.flush();
    }

    @Test
    void udpExchangesDatagrams() throws Exception {
        int portA = freeUdpPort();
        int portB = freeUdpPort();
        // Each endpoint binds its own port and sends to the other's.
        SimpleUDP a = new SimpleUDP("127.0.0.1", portA, "127.0.0.1", portB);
        SimpleUDP b = new SimpleUDP("127.0.0.1", portB, "127.0.0.1", portA);
        assertFalse(a.isConnected());
        a.connect();
        b.connect();
        assertTrue(a.isConnected());

        send(a, "hello");
        assertEquals(5, b.getInputStream().available());
        assertEquals("hello", new String(readFully(b.getInputStream(), 5)));
        // A byte-array write reaches the peer without an explicit flush.
        b.getOutputStream().write("world".getBytes());
        assertEquals("world", new String(readFully(a.getInputStream(), 5)));
        assertEquals(0, a.getInputStream().available());

        // Built with only the remote host and port plus 300, whose read, with nothing sent to this
        // endpoint, is expected to time out.
        SimpleUDP client = new SimpleUDP("127.0.0.1", portB, 300);
        client.connect();
        send(client, "from a client");
        byte[] buf = new byte[64];
        int n = b.getInputStream().read(buf, 0, buf.length);
        assertArrayEquals("from a client".getBytes(), Arrays.copyOf(buf, n));
        // Nothing is sent back to the client, so the read times out.
        assertThrows(SocketTimeoutException.class, () -> client.getInputStream().read());

        // The .invalid top-level domain is reserved and never resolves, so connect throws
        // UnknownHostException.
        SimpleUDP unknown = new SimpleUDP("no.such.host.invalid", portB, 300);
        assertThrows(UnknownHostException.class, unknown::connect);
        assertFalse(unknown.isConnected());
        unknown.quit();

        // After disconnect, reads return end of stream.
        a.disconnect();
        assertFalse(a.isConnected());
        assertEquals(-1, a.getInputStream().read());
        b.quit();
        client.quit();
        assertFalse(b.isConnected());
    }
}
