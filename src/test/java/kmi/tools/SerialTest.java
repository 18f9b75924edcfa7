/*
 * Tests SimpleSerialPort, ModemIO and SimpleModem against a socat pseudo-terminal pair, with the
 * test itself as the far end. peer starts a daemon thread that copies everything the port sends
 * into peerSaw and can answer once a given text shows up, and awaitPeerSaw polls that buffer with
 * a bound. BeforeEach builds a fresh pair and opens the peer streams; AfterEach closes them and
 * stops socat.
 */
package kmi.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Serial tests over a pseudo-terminal pair made by socat: the library opens ttyA, the test's peer ttyB. */
class SerialTest {

    @TempDir
    Path dir;

    Process socat;
    String ttyA;
    FileInputStream peerIn;
    FileOutputStream peerOut;
    /**
     * StringBuffer because the peer thread appends while the test thread searches, and its methods
     * are synchronized.
     */
    final StringBuffer peerSaw = new StringBuffer();

    @BeforeEach
    void startPtyPair() throws Exception {
        ttyA = dir.resolve("ttyA").toString();
        String ttyB = dir.resolve("ttyB").toString();
        // raw and echo=0 pass bytes unchanged and send nothing back; link= puts each pty at a
        // fixed path in the temp directory.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + ttyA, "pty,raw,echo=0,link=" + ttyB)
                .redirectErrorStream(true).start();
        // socat creates the links asynchronously, so wait up to 100 × 50 ms = 5 s for both.
        for (int i = 0; i < 100 && !(Files.exists(Paths.get(ttyA)) && Files.exists(Paths.get(ttyB))); i++) {
            Thread.sleep(50);
        }
        // The peer side of ttyB is opened once for reading and once for writing.
        peerIn = new FileInputStream(ttyB);
        peerOut = new FileOutputStream(ttyB);
    }

    @AfterEach
    void stopPtyPair() throws Exception {
        peerIn.close();
        peerOut.close();
        // Waiting for socat to exit after destroy lets the ptys go before the temp directory is
        // removed.
        socat.destroy();
        socat.waitFor();
    }

    /** Reads what the port sends into peerSaw; answers once it has seen the given text. */
    void peer(String waitFor, String answer) {
        Thread thread = new Thread(() -> {
            try {
                // A null answer means only record what arrives.
                boolean answered = answer == null;
                for (int c; (c = peerIn.read()) >= 0;) {
                    peerSaw.append((char) c);
                    // The whole buffer is searched after every byte, so the answer goes out as
                    // soon as the last character of waitFor arrives, and only once.
                    if (!answered && peerSaw.indexOf(waitFor) >= 0) {
                        peerOut.write(answer.getBytes());
                        peerOut.flush();
                        answered = true;
                    }
                }
            } catch (IOException e) {
                // the pty pair is gone
            }
        });
        // Daemon, so a thread still blocked in read cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    void awaitPeerSaw(String text) throws InterruptedException {
        // Polls for up to 5 s before the assertion shows what did arrive.
        for (int i = 0; i < 100 && peerSaw.indexOf(text) < 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(peerSaw.indexOf(text) >= 0, "peer saw: " + peerSaw);
    }

    static String read(InputStream in, int n) throws IOException {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < n) {
            sb.append((char) in.read());
        }
        return sb.toString();
    }

    @Test
    void serialPortExchangesBytesBothWays() throws Exception {
        // The settings string is accepted in lower case; toString shows it in upper case.
        SimpleSerialPort port = new SimpleSerialPort(ttyA, 9600, "8n1n");
        assertFalse(port.isConnected());
        port.connect();
        assertTrue(port.isConnected());
        assertTrue(port.isTxReady());
        // Recording starts before the write so no byte is missed.
        peer("", null);
        port.getOutputStream().write("hello".getBytes());
        port.getOutputStream().flush();
        awaitPeerSaw("hello");

        peerOut.write("world".getBytes());
        peerOut.flush();
        assertEquals("world", read(port.getInputStream(), 5));
        // Exactly five bytes were sent and read, so nothing is left buffered.
        assertEquals(0, port.getInputStream().available());
        port.sendBreak(10);
        port.disconnect();
        assertFalse(port.isConnected());
        assertEquals(ttyA + " 9600 8N1N 0 0", port.toString());
    }

    @Test
    void hardwareFlowControlWritesWhenClearToSend() throws Exception {
        // 7 data bits, even parity, 2 stop bits and, per the test name, hardware flow control.
        SimpleSerialPort port = new SimpleSerialPort(ttyA, 115200, "7E2H", false, 500, 500);
        port.connect();
        assertTrue(port.isTxReady());
        assertFalse(port.isRxReady());
        peer("", null);
        port.getOutputStream().write('x');
        port.getOutputStream().write("yz".getBytes(), 0, 2);
        port.getOutputStream().flush();
        awaitPeerSaw("xyz");
        port.setTimeouts(200, 200);
        // Nothing comes from the peer, so with the shorter timeouts a read is expected to throw
        // instead of blocking.
        assertThrows(IOException.class, () -> port.getInputStream().read());
        port.disconnect();
    }

    @Test
    void missingPortFailsToConnect() {
        // No device exists at this path, so connect fails and the port stays unconnected.
        SimpleSerialPort port = new SimpleSerialPort(dir.resolve("none").toString(), 9600, "8N1N");
        assertThrows(IOException.class, port::connect);
        assertFalse(port.isConnected());
        assertFalse(port.isTxReady());
    }

    @Test
    void modemIOReadsLinesTextAndTimesOut() throws Exception {
        SimpleSerialPort port = new SimpleSerialPort(ttyA, 9600, "8N1N");
        port.connect();
        ModemIO io = new ModemIO(port.getInputStream(), port.getOutputStream());
        // Everything is sent in one burst; the reads below consume it in order.
        peerOut.write("OK\r\nRING\r\nnoise RRING more\r\n1234".getBytes());
        peerOut.flush();
        assertEquals("OK", io.readLine(80, 2000));
        assertEquals("RING", io.readLine(80, 2000)); // CR LF ends one line
        // The search ignores case and consumes input up to the match, so "ring" matches inside
        // "RRING" and " more\r\n1234" remains.
        io.waitForText("ring", 2000);
        byte[] buf = new byte[8];
        // Six bytes are taken, leaving "\n1234".
        assertEquals(6, io.read(buf, 0, 6, 2000));
        assertEquals(" more\r", new String(buf, 0, 6));
        // Only five bytes remain, so asking for eight times out.
        assertThrows(IOTimeoutException.class, () -> io.read(buf, 0, 8, 300));
        assertEquals(5, io.nRead()); // "\n1234" arrived, not the 8 asked for
        assertThrows(IOTimeoutException.class, () -> io.readLine(80, 300));
        assertThrows(IOTimeoutException.class, () -> io.waitForText("CONNECT", 300));
        peer("", null);
        // The command is sent with a CR after it.
        io.writeCommand("AT", 10);
        awaitPeerSaw("AT\r");
        port.disconnect();
    }

    @Test
    void modemDialsAndHangsUp() throws Exception {
        SimpleModem modem = new SimpleModem(ttyA, 9600, "8N1N", 0, 0, 10000, "ATZ", "ATDT", "5551234");
        // The peer replies CONNECT only once the full dial string arrives, and connect must wait
        // for it.
        peer("ATDT5551234\r", "\r\nCONNECT 9600\r\n");
        modem.connect();
        assertTrue(modem.isConnected());
        // The init string goes out before the dial string, each ended by CR.
        assertTrue(peerSaw.toString().startsWith("ATZ\rATDT5551234\r"), peerSaw.toString());
        modem.disconnect();
        assertFalse(modem.isConnected());
        // Hanging up sends the +++ escape and then ATH0.
        awaitPeerSaw("ATDT5551234\r+++ATH0\r");
    }

    @Test
    void modemFailsWhenNobodyAnswers() throws Exception {
        SimpleModem modem = new SimpleModem(ttyA, 9600, "8N1N", 0, 0, 1000, "ATZ", "ATDT", "1");
        peer("", null);
        // The peer records but never answers, so connect times out and the modem stays
        // disconnected.
        assertThrows(IOTimeoutException.class, modem::connect);
        assertFalse(modem.isConnected());
    }
}
