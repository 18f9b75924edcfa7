// Stand-in for ORO's NetComponents (com.oroinc.net.ftp), which is not served by any registry:
// hands on to Apache Commons Net, which it became.
package com.oroinc.net.ftp;

public class FTPReply {

    public static boolean isPositiveCompletion(int reply) {
        return org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(reply);
    }
}
