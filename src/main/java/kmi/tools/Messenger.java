/*
 * Keeps a socket link alive and turns each length-prefixed frame read from it into a callback
 * call. connect starts two threads: ReadWorker first runs reConnect, then loops on receive,
 * putting each frame into the shared circular queue and waking NotificationWorker, which drains
 * the queue into _rxCallback. A read failure sends the reader back to reConnect, which retries
 * after two-second pauses until it succeeds or _quit is set. Connects and disconnects are
 * published as named events when an event manager is given.
 */
package kmi.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class Messenger {

    protected EventMgr _evtMgr;
    protected SimpleSocket _simpleSocket;
    protected BufferedReader _reader;
    protected BufferedWriter _writer;
    protected CircularQueue _incomingQueue;
    protected ReadWorker _readWorker;
    protected NotificationWorker _notificationWorker;
    protected char[] _readBuf;
    protected boolean _connected;
    protected boolean _quit;
    protected Callback _rxCallback;
    protected String _connectEvent;
    protected String _disconnectEvent;



    public Messenger( SimpleSocket simpleSocket, Callback rxCallback, EventMgr evtMgr, String connectEvent, String disconnectEvent) {

        _evtMgr = evtMgr;
        _connectEvent = connectEvent;
        _disconnectEvent = disconnectEvent;

        _simpleSocket = simpleSocket;
        // Starting receive buffer; receive swaps in a larger one when a frame needs it, and it
        // never shrinks.
        _readBuf = new char[ 256];
        _incomingQueue = new CircularQueue( 100);
        _rxCallback = rxCallback;
    }

    public void connect() {
        // Each worker starts its thread in its constructor, and each clears its field only when
        // its loop ends, so these checks keep a repeated call from starting duplicate threads.
        if ( _notificationWorker == null) _notificationWorker = new NotificationWorker( this);
        if ( _readWorker == null) _readWorker = new ReadWorker(this);
    }

    protected synchronized void reConnect() {

        // Each pass first closes the old link so a half-open socket is torn down; connect errors
        // are swallowed and the loop retries after the pause.
        while (!_quit) {

            disconnect();
            try {
                Misc.sleep( 2000L);
                _simpleSocket.connect();
                _writer = new BufferedWriter( new OutputStreamWriter( _simpleSocket.getOutputStream()));
                _reader = new BufferedReader( new InputStreamReader( _simpleSocket.getInputStream()));
                _connected = true;

                // callback...
                if ( _evtMgr != null) {
                    _evtMgr.publish( new NamedEvent( _connectEvent, this, null));
                }
                break;

            } catch( Exception ex) {
            }
        }
    }

    public void quit() {
        _quit = true;
        _simpleSocket.quit();
        disconnect();
        // Copied to a local because the worker nulls the field when its loop exits, which could
        // happen between the check and the call.
        NotificationWorker notificationWorker = _notificationWorker;
        if ( notificationWorker != null) notificationWorker.wakeup();
    }

    public synchronized void disconnect() {

        boolean wasConnected = _connected;
        _connected = false;

        // The event fires only when there was something to close, so the disconnect at the top of
        // each reConnect pass does not republish it.
        if ( _simpleSocket != null && ( wasConnected || _simpleSocket.isConnected())) {

            try {
                _simpleSocket.disconnect();
                clearIncomingQueue();

            }
            catch( Exception ex) {}

            // callback...
            if ( _evtMgr != null) {
                _evtMgr.publish( new NamedEvent( _disconnectEvent, this, null));
            }
        }
    }


    /**
     * Write the data length on one line, then the data on the next.
     *
     * @param s data
     * @exception IOException network error. Disconnect.
     */
    public synchronized void send( String s) throws IOException {

        String lens;
        try {
            // This throw is inside the try, so it also runs disconnect before reaching the caller.
            if ( !_connected)
                throw new IOException( "Not connected.");

            if ( s.length() < 1)
                return;

            // For example send("abc") writes the line "3", then the line "abc"; receive reads
            // exactly that many chars.
            lens = String.valueOf( s.length());
            _writer.write( lens, 0, lens.length()); _writer.newLine();
            _writer.write( s, 0, s.length()); _writer.newLine();
            _writer.flush();
        } catch( IOException ex) {
            disconnect();
            throw ex;
        }
    }

    /**
     * Number of queued message pointers in the circular queue.
     * @return # queued
     */
    final public int nIncoming() {
        return _incomingQueue.nQueued();
    }

    /**
     * Remove any queued message pointers in the circular queue.
     */
    final public void clearIncomingQueue() {
        _incomingQueue.purge();
    }

    final public boolean isConnected() {
        return _connected;
    }

    protected void receive() throws MessengerException, IOException {

        String lens;
        String s;
        int n;

        lens = _reader.readLine();
        // A null line means the stream ended; the IOException makes ReadWorker reconnect.
        if ( lens == null || !_connected)
            throw new IOException( "Read Exception.");

        try {
            n = new Integer( lens).intValue();
        } catch( NumberFormatException ex) {
            throw new MessengerException( "Data Format Exception.");
        }
        if ( n < 1) {
            throw new MessengerException( "Data Size Exception.");
        }
        if ( _readBuf.length < n)
            _readBuf = new char[ n];

        // a single read may return fewer characters than requested
        int got = 0;
        while ( got < n) {
            int r = _reader.read( _readBuf, got, n - got);
            if ( r < 0)
                throw new IOException( "Read Exception.");
            got += r;
        }
        // Consumes the line break written after the data, so the next readLine returns the next
        // length.
        _reader.readLine();

        s = new String( _readBuf, 0, n);
        if ( s == null || !_connected)
            throw new IOException( "Read Exception.");

        addToQueue( s);
    }

    /**
     * Keep it fast.
     *
     * @param s
     */
    protected void addToQueue( String s) {
        try {
            _incomingQueue.put( s);
        }
        catch( Exception ex) {
            // A failed put is only logged and the frame is lost.
            UserMsg.error("Messenger: addToQueue - "+ex);
        }
    }

    static class ReadWorker extends Thread {

        private final Messenger messenger;
        ReadWorker ( Messenger messenger) {
            this.messenger = messenger;
            start();
        }

        @Override
        public void run() {

            messenger.reConnect();
            while ( !messenger._quit) {
                try {
                    messenger.receive(); messenger._notificationWorker.wakeup();
                } catch( MessengerException ex) {
                    UserMsg.error(ex);
                } catch( IOException ex) {
                    messenger.reConnect();
                }
            }
            messenger._readWorker = null;
        }
    } // end class ReadWorker

    static class NotificationWorker extends Thread {

        private final Messenger messenger;
        protected boolean _working;

        NotificationWorker( Messenger messenger) {
            this.messenger = messenger;
            _working = false;
            start();
        }

        @Override
        public void run() {
            mainLoop();
        }

        public void wakeup() {
            // While _working is set the loop drains the queue anyway, so no notify is needed.
            if ( _working)
                return;
            synchronized( this) {
                // mainLoop holds this monitor except inside wait, so this block blocks until the
                // loop is parked.
                this.notify();
            }
        }

        public synchronized void mainLoop() {
            while ( !messenger._quit) {
                try {
                    _working = false;
                    // Waiting only on an empty queue keeps frames that arrived while the loop was
                    // busy from sitting until the next wakeup.
                    if ( !messenger._quit && messenger._incomingQueue.nQueued() < 1) this.wait();
                    _working = true;
                    while ( messenger._incomingQueue.nQueued() > 0) {
                        // A callback exception is logged below; the outer loop then skips the
                        // wait, since frames remain, and keeps draining.
                        messenger._rxCallback.invoke( null, messenger._incomingQueue.get());
                    }
                } catch( Exception ex) {
                    UserMsg.error( ex);
                }
            }
            messenger._notificationWorker = null;
        }
    } // end class NotificationWorker

}
