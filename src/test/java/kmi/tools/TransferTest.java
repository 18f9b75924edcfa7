/*
 * Runs XModem transfers between the two ends of a loopback SimpleSocket pair, with one end
 * receiving on a background thread while the test thread sends, and checks the error text for each
 * failure. A helper lists this process's open descriptors under /proc/self/fd so that the failure
 * test can prove both ends close their files. The FTP tests start an Apache FtpServer with one
 * write-enabled user whose home is a temporary directory. They drive FTPCom's one-call put, get
 * and delete methods, which take an attempt count, then its session methods after a manual login,
 * and stop the server in finally.
 */
package kmi.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** XModem between two connected SimpleSockets, and FTPCom against an in-process FTP server on 127.0.0.1:21. */
class TransferTest {

    /**
     * JUnit gives each test a fresh temporary directory, so file names reused across tests never
     * clash.
     */
    @TempDir
    Path dir;

    @Test
    void xmodemSendsAFileToAnotherXModem() throws Exception {
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 37);
        }
        Path sent = Files.write(dir.resolve("sent.bin"), data);
        String received = dir.resolve("received.bin").toString();

        // Port 0 lets the system choose a free port, and the listener binds to loopback only.
        ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        SimpleSocket[] pair = SocketTest.connectedPair(new SimpleSocket(ss),
                new SimpleSocket("127.0.0.1", ss.getLocalPort()));
        List<String> progress = Collections.synchronizedList(new ArrayList<>());
        XModem receiver = new XModem(pair[0]);
        // receive blocks on incoming data, so it runs on its own thread while this thread sends.
        Future<Boolean> receiving = Executors.newSingleThreadExecutor().submit(() -> receiver.receive(received));
        XModem sender = new XModem(pair[1], progress::add);
        assertTrue(sender.send(sent.toString()), sender.error());
        assertTrue(receiving.get(60, TimeUnit.SECONDS), receiver.error());
        assertNull(sender.error());
        // The count includes framing, so it exceeds the 300 data bytes.
        assertTrue(progress.contains("Bytes sent: 399"), progress.toString());

        // Sending 300 bytes needs ceil(300/128) = 3 blocks of 128, so the file holds 384 bytes,
        // and copyOf supplies the zero tail.
        byte[] expected = Arrays.copyOf(data, 384); // padded with zeros to 3 blocks
        assertArrayEquals(expected, Files.readAllBytes(Paths.get(received)));
        pair[0].quit();
        pair[1].quit();
    }

    @Test
    void xmodemNeedsAConnectionAndAFile() throws Exception {
        ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        XModem unconnected = new XModem(new SimpleSocket(ss));
        // Before any connection, send and receive fail with different messages.
        assertFalse(unconnected.send(dir.resolve("x").toString()));
        assertEquals("No longer connected", unconnected.error());
        assertFalse(unconnected.receive(dir.resolve("x").toString()));
        assertEquals("No data connection defined", unconnected.error());

        SimpleSocket[] pair = SocketTest.connectedPair(new SimpleSocket(ss),
                new SimpleSocket("127.0.0.1", ss.getLocalPort()));
        XModem sender = new XModem(pair[1]);
        // A missing source file makes send return false, and error() then starts with the open
        // failure.
        assertFalse(sender.send(dir.resolve("missing.bin").toString()));
        assertTrue(sender.error().startsWith("Sender unable to open file"), sender.error());
        pair[0].quit();
        pair[1].quit();
    }

    /** @return true while this process holds the file open (Linux) */
    static boolean isOpen(Path file) throws IOException {
        // toRealPath resolves links in the temp path so it matches descriptor targets, which are
        // absolute real paths; it throws if the file no longer exists.
        String path = file.toRealPath().toString();
        // Each entry is a symbolic link from a descriptor number to whatever that descriptor has
        // open.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    if (Files.readSymbolicLink(fd).toString().equals(path)) {
                        return true;
                    }
                } catch (IOException e) {
                    // closed meanwhile
                }
            }
        }
        return false;
    }

    @Test
    void xmodemClosesItsFileWhenATransferFails() throws Exception {
        Path sent = Files.write(dir.resolve("sent.bin"), new byte[300]);
        Path received = dir.resolve("received.bin");
        ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        SimpleSocket[] pair = SocketTest.connectedPair(new SimpleSocket(ss),
                new SimpleSocket("127.0.0.1", ss.getLocalPort()));
        // The cancel byte is queued before send starts, so the sender's first read from the
        // receiving end sees it.
        pair[0].getOutputStream().write(0x18); // CAN
        XModem sender = new XModem(pair[1]);
        assertFalse(sender.send(sent.toString()));
        assertEquals("Transfer cancelled by receiver", sender.error());
        // After the cancelled send, no descriptor of this process still points at the source file.
        assertFalse(isOpen(sent));

        XModem receiver = new XModem(pair[0]);
        Future<Boolean> receiving = Executors.newSingleThreadExecutor().submit(() -> receiver.receive(received.toString()));
        // A block start makes the receiver create its output file; the loop then waits up to 100 ×
        // 50 ms = 5 s for the file to appear.
        pair[1].getOutputStream().write(0x01); // SOH: the receiver opens its file
        for (int i = 0; i < 100 && !Files.exists(received); i++) {
            Thread.sleep(50);
        }
        // Cutting the receiver's own connection mid-block must make receive return false and
        // release the partial file.
        pair[0].disconnect();
        assertFalse(receiving.get(60, TimeUnit.SECONDS));
        assertFalse(isOpen(received));
        pair[0].quit();
        pair[1].quit();
    }

    static FtpServer startFtpServer(File home) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("kmi");
        user.setPassword("secret");
        user.setHomeDirectory(home.getPath());
        // WritePermission lets the user store, rename and delete files.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    @Test
    void ftpPutsGetsAndDeletesFiles() throws Exception {
        File home = Files.createDirectory(dir.resolve("home")).toFile();
        FtpServer server = startFtpServer(home);
        try {
            byte[] binary = new byte[5000];
            for (int i = 0; i < binary.length; i++) {
                // The cast wraps i through all 256 byte values again and again, so the round trip
                // checks that binary mode keeps every byte value.
                binary[i] = (byte) i;
            }
            String local = Files.write(dir.resolve("local.bin"), binary).toString();
            FTPCom ftp = new FTPCom("127.0.0.1");
            // After the local and remote names come a null, the user, the password and the number
            // of attempts.
            assertTrue(ftp.putBinaryFile(local, "remote.bin", null, "kmi", "secret", 1));
            assertArrayEquals(binary, Files.readAllBytes(home.toPath().resolve("remote.bin")));
            String back = dir.resolve("back.bin").toString();
            // getBinaryFile reports 1 on success, 0 when the remote file is missing and -1 when
            // login fails, as the later checks show.
            assertEquals(1, ftp.getBinaryFile("remote.bin", back, null, "kmi", "secret", 1));
            assertArrayEquals(binary, Files.readAllBytes(Paths.get(back)));

            String text = Files.write(dir.resolve("local.txt"), "line 1\nline 2\n".getBytes()).toString();
            assertTrue(ftp.putAsciiFile(text, "remote.txt", null, "kmi", "secret", 1));
            String textBack = dir.resolve("back.txt").toString();
            assertEquals(1, ftp.getAsciiFile("remote.txt", textBack, null, "kmi", "secret", 1));
            assertEquals("line 1\nline 2\n", new String(Files.readAllBytes(Paths.get(textBack))));

            assertEquals(0, ftp.getBinaryFile("missing.bin", back, null, "kmi", "secret", 1));
            assertEquals(0, ftp.getAsciiFile("missing.txt", back, null, "kmi", "secret", 1));
            assertTrue(ftp.deleteFile("remote.bin", null, "kmi", "secret", 1));
            assertFalse(home.toPath().resolve("remote.bin").toFile().exists());
            assertTrue(ftp.deleteFile("remote.bin", null, "kmi", "secret", 1));

            // Turning forced logout off keeps the session from login open across the later calls.
            ftp.logoutAtEndOfSessionForced(false);
            ftp.login("kmi", "secret");
            assertEquals(0, ftp.getAsciiFile("missing.txt", back, null, "kmi", "secret", 1)); // stays logged in
            ftp.mkdir("sub");
            ftp.cd("sub");
            // pwd reports paths with the user's home as root, so the new directory shows as /sub.
            assertEquals("/sub", ftp.pwd());
            ftp.put(text, "a.txt");
            assertTrue(ftp.rename("a.txt", "b.txt"));
            // After the rename, b.txt is the only name the directory lists.
            assertArrayEquals(new String[] {"b.txt"}, ftp.listNames());
            ftp.delete("b.txt");
            ftp.quit();
        } finally {
            server.stop();
        }
    }

    @Test
    void ftpWrongPasswordFailsAfterItsRetries() throws Exception {
        FtpServer server = startFtpServer(Files.createDirectory(dir.resolve("home")).toFile());
        try {
            String local = Files.write(dir.resolve("local.bin"), new byte[] {1}).toString();
            long start = System.currentTimeMillis();
            // Both attempts with a bad password fail, and the single wait between them takes at
            // least 5 s.
            assertFalse(new FTPCom("127.0.0.1").putBinaryFile(local, "r.bin", null, "kmi", "wrong", 2));
            assertTrue(System.currentTimeMillis() - start >= 5000); // one retry delay
            // A result of -1 marks a failed login, which sets it apart from the 0 for a missing
            // file.
            assertEquals(-1, new FTPCom("127.0.0.1").getBinaryFile("r.bin", local, null, "kmi", "wrong", 1));
            // The pause lets the server register the closed connections before it is asked to
            // count zero open ones.
            Misc.sleep(500);
            assertEquals(0, ((DefaultFtpServer) server).getServerContext().getFtpStatistics().getCurrentConnectionNumber());
        } finally {
            server.stop();
        }
    }
}
