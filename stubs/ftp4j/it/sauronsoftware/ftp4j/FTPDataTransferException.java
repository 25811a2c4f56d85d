// Stand-in for the ftp4j library, which no registry here serves: only what ledlight.java uses.
package it.sauronsoftware.ftp4j;

// The data connection of a transfer broke.
public class FTPDataTransferException extends Exception {
    public FTPDataTransferException(Throwable cause) {
        super(cause);
    }
}
