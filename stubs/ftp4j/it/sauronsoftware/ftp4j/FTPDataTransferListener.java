// Stand-in for the ftp4j library, which no registry here serves: only what ledlight.java uses.
package it.sauronsoftware.ftp4j;

// Hears the progress of one upload.
public interface FTPDataTransferListener {
    void started();

    void transferred(int length);

    void completed();

    void aborted();

    void failed();
}
