// Stand-in for the company's server www.ledlight.example, which can't be had here: it answers the licence
// check (always refused), the two lamp-number look-ups from stubs/tags.properties, and runs a real FTP
// server (Apache FtpServer) for the uploads, all on 127.0.0.1. stubs/hosts points the host names here.
package ledserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class LedServer {
    public static final File FTP_HOME = new File("target/ftphome");
    static final String FTP_USER = "YOUR_FTP_USER";
    static final String FTP_PASS = "YOUR_FTP_PASSWORD";

    // Starts both servers once per JVM.
    public static synchronized void start() throws Exception {
        if (System.getProperty("ledserver.started") != null) return;
        Properties tags = new Properties();
        try (FileReader in = new FileReader("stubs/tags.properties")) {
            tags.load(in);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        // Licence server: this stand-in never licenses, so Phone never holds "@".
        http.createContext("/MxWeb/MxRegID.ashx", ex -> answer(ex, "{\"Phone\":\"\"}"));
        // Tag URL with ?SID=...: rtn is "SLSN=<number>", or empty for an unknown tag.
        http.createContext("/ledweb/ledNumber.ashx", ex -> {
            String n = tags.getProperty(param(ex, "SID="));
            answer(ex, "{\"rtn\":\"" + (n == null ? "" : "SLSN=" + n) + "\"}");
        });
        // Tag URL with ?slsn=...: rtn is the number, or "xxx" for an unknown tag.
        http.createContext("/leotek/led_Number.ashx", ex -> {
            String n = tags.getProperty(param(ex, "slsn="));
            answer(ex, "{\"rtn\":\"" + (n == null ? "xxx" : n) + "\"}");
        });
        http.start();

        FTP_HOME.mkdirs();
        FtpServerFactory ftp = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        ftp.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName(FTP_USER);
        user.setPassword(FTP_PASS);
        user.setHomeDirectory(FTP_HOME.getAbsolutePath());
        List<Authority> write = Collections.singletonList(new WritePermission());
        user.setAuthorities(write);
        ftp.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        ftp.getUserManager().save(user);
        ftp.createServer().start();
        System.setProperty("ledserver.started", "true");
    }

    // The value of key in the raw query (the app sends the scanned URL unencoded after URL=).
    static String param(HttpExchange ex, String key) {
        String q = ex.getRequestURI().getRawQuery();
        int i = q == null ? -1 : q.indexOf(key);
        if (i < 0) return "";
        String v = q.substring(i + key.length());
        int j = v.indexOf('&');
        return j < 0 ? v : v.substring(0, j);
    }

    static void answer(HttpExchange ex, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
