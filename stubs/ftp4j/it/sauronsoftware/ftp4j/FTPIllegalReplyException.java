// Stand-in for the ftp4j library, which no registry here serves: only what ledlight.java uses.
package it.sauronsoftware.ftp4j;

// The server sent a reply that is not FTP.
public class FTPIllegalReplyException extends Exception {
    public FTPIllegalReplyException(Throwable cause) {
        super(cause);
    }
}
