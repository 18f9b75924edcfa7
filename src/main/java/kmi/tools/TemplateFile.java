package kmi.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * This class holds the contents of a template file. Simple text word processing can then be
 * performed on it before extracting the modified text.
 *
 */

public class TemplateFile {
    
    //-------------------------------------------------------------------------
    // Private variables
    //-------------------------------------------------------------------------
    
    private String        _filename      = null;
    private char          _tokenPrefix   = 0;
    private String        _original      = null;
    private StringBuffer  _modified      = null;
    
    //-------------------------------------------------------------------------
    // Constructors
    //-------------------------------------------------------------------------
    
    /**
     * Pass the name of the file containing the template to be opened for editing.
     * @param filename The name of the file
     * @param tokenPrefix The character that precedes tokens that merge() looks for
     * @throws IOException If there was a problem reading the file
     */
    public TemplateFile (String filename, char tokenPrefix) throws IOException {
        _filename = filename;
        _tokenPrefix = tokenPrefix;
        FileInputStream fin = null;
        try  {
            File fd = new File (_filename);
            fin = new FileInputStream(fd);
            int len = (int)fd.length();
            byte[] data = new byte[len];
            if (fin.read(data)!=len) {
                throw new IOException("TemplateFile: Incomplete read.");
            }
            _original = new String(data);
        } finally {
            if (fin!=null) {
                fin.close();
            }
        }
    }
    
    //-------------------------------------------------------------------------
    // Public methods
    //-------------------------------------------------------------------------

    /**
     * Forget all edits and restore it back to the original.
     */
    public void reset () {
        _modified = new StringBuffer(_original);
    }

    /**
     * Searches the template for tokens and replaces them with values extracted
     * from the Parameters object.
     * @param params A Parameters object containing tokens and values
     * @param altTags Passed on to Parameters.getValue() for each token
     * @return The resulting text as a string buffer
     */
    public StringBuffer merge (Parameters params, String altTags) {
        if (_modified==null) reset();   // For first merge
        int tokenStart = 0;
        int tokenEnd = 0;
        String searchStart = ""+_tokenPrefix+"{";
        String searchEnd = "}";
        Object sub = null;
        Vector v = new Vector();        // SOmewhere to put all the tokens
        while (true) {
            // ...Look for a token
            tokenStart = StrUtil.stringBufferSearch(_modified, tokenEnd, searchStart);
            if (tokenStart ==-1 || tokenStart==_modified.length()-1) {
                break;  // No more tokens
            }
            // ...Find the end of the token
            tokenEnd = StrUtil.stringBufferSearch(_modified, tokenStart+1, searchEnd);
            if (tokenEnd==-1) {
                break; // Token not closed
            }
            // ...Store the token
            v.add( _modified.substring(tokenStart+2, tokenEnd) );
            tokenEnd++; // For subsequent searches
        }
        // ...Search through the tokens from the end
        for (int n=v.size(); n>0; n--) {
            String tok = (String)(v.elementAt(n-1));
            // ...Protect each token
            String protectedTok = searchStart+tok+searchEnd;
            // ...Retrieve the value referred to by the token
            String newVal = params.getValue(tok,altTags);
            // ...Replace if required
            if (newVal!=null) {
                StrUtil.stringBufferReplace(_modified, 0, protectedTok, newVal);
            }
        }
        return _modified;
    }
    
    //-------------------------------------------------------------------------
    // Get accessors
    //-------------------------------------------------------------------------
    
    public String getFilename() {return _filename;}
    public char getTokenPrefix() {return _tokenPrefix;}
}
