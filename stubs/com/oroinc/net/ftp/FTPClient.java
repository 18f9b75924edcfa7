// Stand-in for ORO's NetComponents (com.oroinc.net.ftp), which is not served by any registry:
// it became Apache Commons Net, whose FTPClient has the same methods.
package com.oroinc.net.ftp;

public class FTPClient extends org.apache.commons.net.ftp.FTPClient {
}
