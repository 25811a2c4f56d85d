// Stand-in for the ftp4j library, which no registry here serves: only what ledlight.java uses.
package it.sauronsoftware.ftp4j;

// A data transfer was aborted by abortCurrentDataTransfer.
public class FTPAbortedException extends Exception {
}
