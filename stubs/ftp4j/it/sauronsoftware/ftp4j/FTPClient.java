// Stand-in for the ftp4j library, which no registry here serves: only what ledlight.java uses.
package it.sauronsoftware.ftp4j;

import org.apache.commons.net.MalformedServerReplyException;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// An FTP client in passive mode; commons-net does the protocol work.
public class FTPClient {
    public static final int TYPE_BINARY = 2;

    private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
    private boolean authenticated = false;

    public void connect(String host, int port) throws IOException, FTPIllegalReplyException, FTPException {
        try {
            ftp.connect(host, port);
        } catch (MalformedServerReplyException e) {
            throw new FTPIllegalReplyException(e);
        }
        check(true);
        ftp.enterLocalPassiveMode();
    }

    public boolean isConnected() {
        return ftp.isConnected();
    }

    public void login(String user, String password) throws IOException, FTPIllegalReplyException, FTPException {
        authenticated = false;
        ftp.login(user, password);
        check(true);
        authenticated = true;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setType(int type) throws IOException, FTPIllegalReplyException, FTPException {
        check(ftp.setFileType(type == TYPE_BINARY ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE));
    }

    public void createDirectory(String directory) throws IOException, FTPIllegalReplyException, FTPException {
        check(ftp.makeDirectory(directory));
    }

    public void changeDirectory(String path) throws IOException, FTPIllegalReplyException, FTPException {
        check(ftp.changeWorkingDirectory(path));
    }

    public void upload(File file) throws IOException, FTPIllegalReplyException, FTPException,
            FTPDataTransferException, FTPAbortedException {
        upload(file, null);
    }

    // Stores the file under its own name in the current directory.
    public void upload(File file, FTPDataTransferListener listener) throws IOException, FTPIllegalReplyException,
            FTPException, FTPDataTransferException, FTPAbortedException {
        InputStream in = new FileInputStream(file);
        try {
            OutputStream out = ftp.storeFileStream(file.getName());
            if (out == null) {
                if (listener != null) listener.failed();
                check(false);
            }
            if (listener != null) listener.started();
            try {
                byte[] buf = new byte[65536];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                    if (listener != null) listener.transferred(len);
                }
                out.close();
            } catch (IOException e) {
                if (listener != null) listener.failed();
                throw new FTPDataTransferException(e);
            }
            if (!ftp.completePendingCommand()) {
                if (listener != null) listener.failed();
                check(false);
            }
            if (listener != null) listener.completed();
        } finally {
            in.close();
        }
    }

    public void abortCurrentDataTransfer(boolean sendAborCommand) throws IOException, FTPIllegalReplyException {
        // With false this stub does nothing, unlike ftp4j, which then closes the open data
        // connection without sending ABOR.
        if (sendAborCommand) ftp.abort();
    }

    // Ends the session (REIN) and keeps the connection.
    public void logout() throws IOException, FTPIllegalReplyException, FTPException {
        check(FTPReply.isPositiveCompletion(ftp.rein()));
        authenticated = false;
    }

    public void disconnect(boolean sendQuitCommand) throws IOException, FTPIllegalReplyException, FTPException {
        try {
            if (sendQuitCommand && ftp.isConnected()) ftp.quit();
        } finally {
            ftp.disconnect();
            authenticated = false;
        }
    }

    private void check(boolean ok) throws FTPException {
        if (!ok || !FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            throw new FTPException(ftp.getReplyCode(), ftp.getReplyString());
        }
    }
}
