package kmi.tools;

import java.util.StringTokenizer;

/**
 * A Message is what gets sent back and forth between components.
 *
 */
public class Message {
    /**
     * Neither the header fields nor any argument may contain this character, or the message reads
     * back split in the wrong places.
     */
    static protected final char _separatorChar = '|'; // field separator
    static protected final String _separatorStr = String.valueOf(_separatorChar);
    static protected final String _blank = "";

    protected String _from = _blank; // sender id string
    protected String _to = _blank; // recipient id string
    protected String _special = _blank; // unparsed field (depends on type)
    protected String _command = _blank; // the message type

    /**
     * Argument data; always starts with a field separator.
     */
    protected StringBuffer _argData = null;



    /*======================================================================
     * constructors
     *----------------------------------------------------------------------
    */
    public Message() {
        // The leading separator sits between the command and the first argument in toString(), and
        // getArg() starts scanning at index 1 because of it.
        _argData = new StringBuffer( 32);
        _argData.append( _separatorStr);
    }
    public Message( String command) {
        _argData = new StringBuffer( 32);
        _argData.append( _separatorStr);
        _command = command;
    }
    public Message( String command, String arg) {
        _argData = new StringBuffer( 32);
        _argData.append( _separatorStr);
        _command = command;
        appendArg( arg);
    }
    /**
     * Static factory parsing the string form produced by toString().
     * On a format error the fields parsed so far are kept.
     * @param s message as String.
     * @return instance
     */
    static public Message toMessage( String s) {
        int start, end, stop;
        Message rv = new Message();

        try {
            // Expects from|to|special|command| and then the arguments. Each of the four header
            // fields must end with a separator, or parsing stops and the later fields stay blank.
            start = 0; end = nextSeparatorIndex( s, start);
            rv.setFrom( s.substring( start, end));
            start = end + 1; end = nextSeparatorIndex( s, start);
            rv.setTo( s.substring( start, end));
            start = end + 1; end = nextSeparatorIndex( s, start);
            rv.setSpecial( s.substring( start, end));
            start = end + 1; end = nextSeparatorIndex( s, start);
            rv.setCommand( s.substring( start, end));
            start = end + 1;
            // Everything after the command, minus its trailing separator, is appended as one
            // chunk, and its inner separators split it back into arguments. For example,
            // "a|b|c|cmd|x|y|" gives argData "|x|y|".
            if (s.length() > start)
                rv.appendArg( s.substring( start, s.length() - 1));
        } catch( Exception e) {
            UserMsg.error( "Message.toMessage: Invalid format, " + s);
        }
        return rv;
    }



    /*======================================================================
     * init methods
     *----------------------------------------------------------------------
    */
    // mutator, for factories

    /**
     * Set the sender id field.
     * @param sender
     */
    final public void setFrom( String sender) { _from = sender; }
    /**
     * Set the receiver id field.
     * @param receiver
     */
    final public void setTo( String receiver) { _to = receiver; }
    /**
     * Poor man's polymorphism. Meaning depends on command.
     * @param unparsed
     */
    final public void setSpecial( String unparsed) { _special = unparsed; }
    /**
     * @param command
     */
    final public void setCommand( String command) { _command = command; }
    /**
     * For reuse, bypass new.
     */
    final public void clearArgs() {
        // getArg() and toString() rely on that separator, so it is never removed.
        _argData.setLength( 1); // keep the leading separator
    }
    // mutators, to prolong string until after construction
    final public void appendArg( String s) {
        _argData.append( s); _argData.append( '|');
    }
    final public void appendArg( int i) {
        _argData.append( i); _argData.append( '|');
    }
    final public void appendArg( long l) {
        _argData.append( l); _argData.append( '|');
    }
    final public void appendArg( float f) {
        _argData.append( f); _argData.append( '|');
    }
    final public void appendArg( double d) {
        _argData.append( d); _argData.append( '|');
    }
    final public void appendArg( char c) {
        _argData.append( c); _argData.append( '|');
    }
    final public void appendArg( char[] ca) {
        _argData.append( ca); _argData.append( '|');
    }
    final public void appendArg( boolean b) {
        _argData.append( b); _argData.append( '|');
    }
    /**
     * Append each string in the array.
     * @param args strings array.
     */
    final public void appendArgs( String[] args) {
        // An empty array throws ArrayIndexOutOfBoundsException here, before anything is appended.
        _argData.append( args[ 0]); _argData.append( '|');
        for( int i = 1; i < args.length; i++) {
            _argData.append( args[ i]); _argData.append( '|');
        }
    }



    /*======================================================================
     * access methods
     *----------------------------------------------------------------------
    */


    final public String getFrom() { return _from; }
    final public String getTo() { return _to; }
    final public String getCommand() { return _command; }
    final public String getSpecial() { return _special; }
    final public String getData() { return _argData.toString(); }
    /**
     * Zero-based: skips n separators from index 1, then takes characters up to the next one. With
     * argData "|x|yz|", n=1 gives "yz". An empty or out-of-range argument logs an error and
     * returns null.
     */
    final public String getArg( int n) {
        int i = _argData.length();
        int j = 0, k = 0;
        for( j = 1; n > 0 && j < i; j++)
            if ( _argData.charAt( j) == '|') n--;
        for ( k = j; k < i && _argData.charAt( k) != '|'; k++);
        if ( 0 < (i = k - j) ) {
            char[] c = new char[ i];
            _argData.getChars( j, k, c, 0);
            return new String( c);
        }
        UserMsg.error("Message.getArg: " + toString());
        return null;
    }
    final public int countArgs() {
        // StringTokenizer merges adjacent separators, so empty arguments are not counted, while
        // getArg() still counts their positions.
        return (new StringTokenizer( getData(), _separatorStr)).countTokens();
    }
    static final public char getSeparatorChar() { return _separatorChar; }

    //  as known to the outside world
    public String toString() {
        // optimize String concatenation
        int capacity = _from.length() + _to.length() + _special.length()
                + _command.length() + _argData.length() + 5;
        // Sized from all parts plus room for the three header separators, so the buffer does not
        // have to grow.
        StringBuffer sb = new StringBuffer( capacity);
        sb.append( _from); sb.append( '|'); sb.append( _to); sb.append( '|');
        sb.append( _special); sb.append( '|');
        sb.append( _command);
        // No separator is added before the arguments, because argData already begins with one.
        sb.append( _argData);
        return sb.toString();
    }
    ///////////////////
    // functionality //
    ///////////////////

    static protected int nextSeparatorIndex( String s, int start) throws Exception {
        // A missing separator throws, so toMessage() stops at the first bad field.
        int end = s.indexOf( getSeparatorChar(), start);
        if ( end == -1)
            throw new Exception();
        return end;
    }
} // end class Message
