// Stand-in for the ftp4j library, which no registry here serves: only what ledlight.java uses.
package it.sauronsoftware.ftp4j;

// The server answered a command with a failure code.
public class FTPException extends Exception {
    public FTPException(int code, String message) {
        super(code + " " + message);
    }
}
