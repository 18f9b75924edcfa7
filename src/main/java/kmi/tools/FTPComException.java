package kmi.tools;

import java.io.IOException;

/**
 * Thrown when an FTP command fails.
 */
public class FTPComException extends IOException
{

    /**
     * Extends IOException so the FTPCom retry loops catch it along with transport errors.
     */
    public FTPComException()
    {
        super();
    }

    public FTPComException(String message)
    {
        super(message);
    }

} // end FTPComException class
