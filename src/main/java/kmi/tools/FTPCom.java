package kmi.tools;

import com.oroinc.net.ftp.FTPClient;
import com.oroinc.net.ftp.FTPReply;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Simple wrapper class for com.oroinc.net.ftp.FTPClient -- provides a fairly generic 
    set of FTP commands, and provides a set of methods for sending/receiving/deleting 
    files via FTP that retry (through RetryMgr) after connection or transfer problems. 
    <br><br>
    Unless {@link #logoutAtEndOfSessionForced(boolean)} is set to false, the file 
    methods log out from the remote host after each successful operation. 
    Failed FTP commands throw an FTPComException. Logging in sets binary mode.
    <br><br>
    File methods: <br>
    <ul>
       <li>getAsciiFile(remoteFile, localFile, dir, uname, pwrd, tries) <br>
       <li>getBinaryFile(remoteFile, localFile, dir, uname, pwrd, tries) <br>
       <li>putAsciiFile(localFile, remoteFile, dir, uname, pwrd, tries) <br>
       <li>putBinaryFile(localFile, remoteFile, dir, uname, pwrd, tries) <br>
       <li>deleteFile(remoteFile, dir, uname, pwrd, tries) <br>
    </ul>
    and, at the lowest level:  <br>
    <ul>
       <li>login(uname, pwrd) <br>
       <li>cd(dir), quit(), pwd(), mkdir(dir), listNames() <br>
       <li>put(fromLocalFile, toRemoteFile) <br>
       <li>get(fromRemoteFile, toLocalFile) <br>
       <li>delete(dFile) <br>
       <li>rename(remoteOldFile,RemoteNewFile) <br>
   </ul>
*/
public class FTPCom {

// Retry delay limits, in seconds.
  private static final int _initialRetryDelaySec = 5;
  /**
   * Both bounds go to every RetryMgr as its initial and maximum retry delays.
   */
  private static final int _maxRetryDelaySec = 5 * 60;


  /** Constructs and initializes an instance of this class.
      @param host name or internet address of the remote host. */
  public FTPCom(String host) {
    _host = host;
    _loggedIn = false;
  }

  private String _host = null;
  /**
   * One FTPClient serves all calls; quit() disconnects it and login() connects it again.
   */
  private FTPClient _ftpClient = new FTPClient();
  /**
   * Decides whether the file methods log in first. quit() always clears it, so a failed attempt
   * leads to a fresh login on the next retry.
   */
  private boolean _loggedIn = false;
  /**
   * When false, the session stays open between file calls, and a relative sRemoteDir is then
   * resolved from the directory the previous call left.
   */
  private boolean _logoutAtEndOfSessionForced = true;
  /** Sets whether the file methods log out after each operation (defaults to true). */
  public void logoutAtEndOfSessionForced(boolean blnFlag) {
    _logoutAtEndOfSessionForced=blnFlag;
  }


  /**
   * Turns FTPClient's boolean results into exceptions, so the retry loops treat a refused command
   * like a lost connection.
   */
  private void verifyFTPCmd(boolean res, String msg) throws FTPComException {
    if(res==false){
      throw new FTPComException(msg);
    }
  }
                 

  /**
   * The reply code is checked so a refusing host fails with its own message. _loggedIn is set
   * before bin(), so a failure there still lets quit() log out. The session ends in binary mode.
   */
  public void login(String uname, String pass) throws IOException {
    _ftpClient.connect(_host);
    if(!FTPReply.isPositiveCompletion(_ftpClient.getReplyCode())) {
      throw new FTPComException(_host + " FTP connection refused.");
    }
    verifyFTPCmd(_ftpClient.login(uname,pass),"login "+uname);
    _loggedIn=true;
    bin();
  }
  public void activeMode() {
    _ftpClient.enterLocalActiveMode();
  }
  public void passiveMode() {
    _ftpClient.enterLocalPassiveMode();
  }
  public void bin()   throws IOException {verifyFTPCmd(_ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE),"bin"); }
  public void ascii() throws IOException {verifyFTPCmd(_ftpClient.setFileType(FTPClient.ASCII_FILE_TYPE),"ascii"); }
  public void cd(String dir) throws IOException {verifyFTPCmd(_ftpClient.changeWorkingDirectory(dir),"cd "+dir);}

  /**
   * Any IOException becomes an FTPComException carrying only the text pwd.
   */
  public String pwd() throws IOException {
      try {
          return _ftpClient.printWorkingDirectory();
      } catch(IOException ie) {
          throw new FTPComException("pwd");
      }
  }


  public void mkdir(String dir) throws IOException {verifyFTPCmd(_ftpClient.makeDirectory(dir),"mkdir "+dir);}


  public void put(String from, String remote) throws IOException {
      InputStream ins = null;
      try {
        // The local stream is closed in the finally block whether or not the store succeeds.
        ins = new FileInputStream(from);
        verifyFTPCmd(_ftpClient.storeFile(remote,ins),"put "+remote);
      } finally {
          if(ins!=null) {
              ins.close();
          }
      }
  }


  public void get(String remote, String local) throws IOException {
      OutputStream ous=null;
      try {
          // Opening the FileOutputStream creates or truncates the local file before the transfer,
          // so a failed get can leave an empty or partial local file.
          ous=new FileOutputStream(local);
          verifyFTPCmd(_ftpClient.retrieveFile(remote,ous),"get "+remote);
      }
      finally {
          if(ous!=null) {
              ous.close();
          }
      }
  }


  public void delete(String del) throws IOException {verifyFTPCmd(_ftpClient.deleteFile(del),"delete "+del);}


  /**
   * Callers treat a null result as an empty listing.
   */
  public String[] listNames() throws IOException {
      try {
          return _ftpClient.listNames();
      } catch(IOException ie) {
          throw new FTPComException(ie.getMessage());
      }
  }


  /**
   * A refused rename returns false rather than throwing; only IOExceptions become FTPComException.
   */
  public boolean rename(String p_srcOld, String p_dstNew) throws IOException{
      try {
          return _ftpClient.rename(p_srcOld,p_dstNew);
      } catch(IOException ie) {
          throw new FTPComException(ie.getMessage());
      }
  }

  /**
   * Errors from logout and disconnect are ignored, so this can follow any failure or a closed
   * connection; _loggedIn is cleared in every case.
   */
  public void quit() {
    if(_ftpClient.isConnected()) {
        if(_loggedIn) try {_ftpClient.logout();} catch(IOException ie) {}
        try {_ftpClient.disconnect();} catch(IOException ie) {}
    }
    _loggedIn = false;
  }
  // ----------------------------------------------------------------------------------------------------------

  /** Deletes the specified file from the remote host and directory.
    *
    * @param sRemoteFile the name of the file on the remote host, 
    * @param sRemoteDir  the remote directory of the file, or 
    *                    null if the current directory should be used, 
    * @param sUser       the user login name required to access the remote host, 
    * @param sPass       the user password required to access the remote host, 
    * @param nTries      maximum number of connection attempts (passed to RetryMgr) 
    *                                                                    <br>
    * @return boolean    true if delete succeeded or the file does not exist, 
    *                    false  if there has been an IO problem 
    */
    public boolean deleteFile(String sRemoteFile, String sRemoteDir, 
                              String sUser, String sPass, int nTries) 
    {
        // Each pass logs in if needed and repeats every step. Any IOException ends the session, so
        // the next pass starts from a new connection.
        RetryMgr rtryMgr = new RetryMgr(nTries,_initialRetryDelaySec,_maxRetryDelaySec);
        while (rtryMgr.hasRetries()) {
            try  {
                if(!_loggedIn) {
                    login(sUser,sPass);
                }
                if (sRemoteDir != null) {
                    cd(sRemoteDir);
                }
                // The name is matched ignoring case, but delete uses sRemoteFile as given. A
                // missing file counts as success and is not retried.
                int fileIndex = -1;
                String[] fileArray = listNames();
                if (fileArray != null) {
                    for(int i = 0; i < fileArray.length; i++)
                    {
                        if(sRemoteFile.equalsIgnoreCase(fileArray[i])){
                            fileIndex = i;
                            break;
                        }
                    }
                }
                if(fileIndex<0){
                    if(_logoutAtEndOfSessionForced==true) {
                        quit();
                    }
                    return true;  // file doesn't exist                  
                }else{
                    delete(sRemoteFile);
                    if(_logoutAtEndOfSessionForced==true) {
                        Misc.sleep(200);
                        quit();
                    }
                    return true;  // file delete successful
                }
            }
            catch (IOException e) {
                quit();
            }
        }
        // Reached only after the retries run out.
        quit();
        return false;
    }


    /** Sends the specified ASCII file from the local host to the remote host and directory.
      *
      * @param sASCIIFile  the name of the local file to send (in this directory, 
      *                    or the full path if not in the default dir), 
      * @param sRemoteFile the file name that should be used by the remote host, 
      * @param sRemoteDir  the remote directory the file should be placed in, or 
      *                    null if the current directory should be used, 
      * @param sUser       the user login name required to access the remote host, 
      * @param sPass       the user password required to access the remote host, 
      * @param nTries      maximum number of connection attempts (passed to RetryMgr) 
      *                                                                    <br>
      * @return boolean    true if interaction with remote host succeeded, 
      *                    false  if there has been an IO problem, and retry executions have been exceeded 
      */
    public boolean putAsciiFile(
                               String sASCIIFile,
                               String sRemoteFile,
                               String sRemoteDir,
                               String sUser,
                               String sPass,
                               int nTries
                               ) 
    {
        RetryMgr rtryMgr = new RetryMgr(nTries,_initialRetryDelaySec,_maxRetryDelaySec);
        while (rtryMgr.hasRetries()) {
            try  {
                if(!_loggedIn) {
                    login(sUser,sPass); 
                }
                // Must follow login(), which leaves the session in binary mode.
                ascii();
                if (sRemoteDir != null) {
                    cd(sRemoteDir);
                }
                // put sends without listing the remote directory first.
                put(sASCIIFile, sRemoteFile);
                if(_logoutAtEndOfSessionForced==true) {
                    Misc.sleep(200);
                    quit();
                }
                return true;
            }
            catch (IOException e) {
                quit();
            }
        }
        quit();
        return false;
    }



    /** Gets the specifed ASCII file from the remote host and directory to the local host.
      *
      * @param sRemoteFile the name of the ASCII file on the remote host, 
      * @param sASCIIFile  the name of the local file to write, 
      * @param sRemoteDir  the remote directory to change to to get the file, or 
      *                    null if the current directory should be used, 
      * @param sUser       the user login name required to access the remote host, 
      * @param sPass       the user password required to access the remote host, 
      * @param nTries      maximum number of connection attempts (passed to RetryMgr) 
      *                                                                    <br>
      * @return int  1 if interaction with remote host succeeded, 
      *                    0 if the specified file does not exist, 
      *                   -1 if there has been an IO problem, and retry executions have been exceeded 
      */
    public int getAsciiFile(
                            String sRemoteFile,
                            String sASCIIFile,
                            String sRemoteDir,
                            String sUser,
                            String sPass,
                            int nTries
                            ) 
    {
        RetryMgr rtryMgr = new RetryMgr(nTries,_initialRetryDelaySec,_maxRetryDelaySec);
        while (rtryMgr.hasRetries()) {
            try  {
                if(!_loggedIn) {
                    login(sUser,sPass);
                }
                // Must follow login(), which leaves the session in binary mode.
                ascii();
                if (sRemoteDir != null) {
                    cd(sRemoteDir);
                }
                // Listing first lets a missing file return 0 without retrying; the match ignores
                // case.
                int fileIndex = -1;
                String[] fileArray = listNames();
                if (fileArray != null) {
                    for(int i = 0; i < fileArray.length; i++)
                    {
                        if(sRemoteFile.equalsIgnoreCase(fileArray[i])){
                            fileIndex = i;
                            break;
                        }
                    }
                }
                if(fileIndex<0){
                    if(_logoutAtEndOfSessionForced==true) {
                        quit();
                    }
                    return 0;  // file doesn't exist                  
                }else{
                    get(sRemoteFile, sASCIIFile);
                    if(_logoutAtEndOfSessionForced==true) {
                        Misc.sleep(200);
                        quit();
                    }
                    return 1;  // file get successful
                }
            }
            catch (IOException e) {
              quit();
            }
        }
        // -1 only after the retries run out.
        quit();
        return -1;
    }

  
    /** Sends the specified BINARY file from the local host to the remote host and directory.
      *
      * @param sBinaryFile the name of the local file to send (in this directory, 
      *                    or the full path if not in the default dir), 
      * @param sRemoteFile the file name that should be used by the remote host, 
      * @param sRemoteDir  the remote directory the file should be placed in, or 
      *                    null if the current directory should be used, 
      * @param sUser       the user login name required to access the remote host, 
      * @param sPass       the user password required to access the remote host, 
      * @param nTries      maximum number of connection attempts (passed to RetryMgr) 
      *                                                                    <br>
      * @return boolean    true  if interaction with remote host succeeded, 
      *                    false  if there has been an IO problem, and retry executions have been exceeded 
      */
    public boolean putBinaryFile(
                               String sBinaryFile,
                               String sRemoteFile,
                               String sRemoteDir,
                               String sUser,
                               String sPass,
                               int nTries
                               ) 
    {
        RetryMgr rtryMgr = new RetryMgr(nTries,_initialRetryDelaySec,_maxRetryDelaySec);
        while (rtryMgr.hasRetries()) {
            try  {
                if(!_loggedIn) {
                    login(sUser,sPass); 
                }
                // Repeated because a session kept open by an earlier call may have been left in
                // ASCII mode.
                bin();
                if (sRemoteDir != null) {
                    cd(sRemoteDir);
                }
                put(sBinaryFile, sRemoteFile);
                if(_logoutAtEndOfSessionForced==true) {
                    Misc.sleep(200);
                    quit();
                }
                return true;
            }
            catch (IOException e) {
                quit();
            }
        }
        quit();
        return false;
    }

  
    /** Gets the specifed BINARY file from the remote host and directory to the local host.
      *
      * @param sRemoteFile the name of the BINARY file on the remote host, 
      * @param sBinaryFile the name of the local file to write, 
      * @param sRemoteDir  the remote directory to change to to get the file, or 
      *                    null if the current directory should be used, 
      * @param sUser       the user login name required to access the remote host, 
      * @param sPass       the user password required to access the remote host, 
      * @param nTries      maximum number of connection attempts (passed to RetryMgr) 
      *                                                                    <br>
      * @return int  1 if interaction with remote host succeeded, 
      *                    0 if the specified file does not exist, 
      *                   -1 if there has been an IO problem, and retry executions have been exceeded 
      */
    public int getBinaryFile(
                           String sRemoteFile,
                           String sBinaryFile,
                           String sRemoteDir,
                           String sUser,
                           String sPass,
                           int nTries
                           ) 
    {
        RetryMgr rtryMgr = new RetryMgr(nTries,_initialRetryDelaySec,_maxRetryDelaySec);
        while (rtryMgr.hasRetries()) {
            try  {
                if(!_loggedIn) {
                    login(sUser,sPass);
                }
                // Repeated because a session kept open by an earlier call may have been left in
                // ASCII mode.
                bin();
                if (sRemoteDir != null) {
                    cd(sRemoteDir);
                }
                int fileIndex = -1;
                String[] fileArray = listNames();
                if (fileArray != null) {
                    for(int i = 0; i < fileArray.length; i++)
                    {
                        if(sRemoteFile.equalsIgnoreCase(fileArray[i])){
                            fileIndex = i;
                            break;
                        }
                    }
                }
                if(fileIndex<0){
                    if(_logoutAtEndOfSessionForced==true) {
                        quit();
                    }
                    return 0;  // file doesn't exist                  
                }else{
                    get(sRemoteFile, sBinaryFile);
                    if(_logoutAtEndOfSessionForced==true) {
                        Misc.sleep(200);
                        quit();
                    }
                    return 1;  // file get successful
                }
            }
            catch (IOException e) {
              quit();
            }
        }
        quit();
        return -1;
    }
}
