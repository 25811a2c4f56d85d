/*
 * Robolectric tests of the screens that reach the company server, run against the local LedServer
 * that phone() starts before each test. Each test seeds SharedPreferences or the ZIP folder,
 * starts the ledlight activity and drives its buttons and dialogs through App's helpers. It waits
 * for the AsyncTasks with finishBackground, then checks the title, texts, the clipboard, toasts
 * and the files that reach the FTP side.
 */
package tw.prisazo.ledlight;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tw.prisazo.ledlight.App.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import ledserver.LedServer;

// Jobs that talk to the company's server (its stand-in): 2 (licence check), 15 (licence info),
// 9 (scan a pole tag) and 10 (upload).
@RunWith(RobolectricTestRunner.class)
public class CompanyServerTest {
    @Before
    public void setUp() throws Exception {
        phone();
    }

    @Test
    public void licenceIsTodaysRegistrationOrTheServersAnswer() throws Exception {
        // A ValidDate from an earlier day makes the app ask the server; the assertions expect that
        // answer to mark it unlicensed and to blank the saved date.
        prefs().edit().putString("User", "王小明").putString("XDB", "ledlight").putString("ValidDate", "20200101").commit();
        ledlight a = start();
        finishBackground();
        assertEquals("施工日誌 - 1.0.0<未授權>", a.getTitle().toString());
        assertEquals("", prefs().getString("ValidDate", "x"));

        // licensed() writes today's date, so the next start shows licensed without waiting on any
        // background work.
        licensed();
        assertEquals("施工日誌 - 1.0.0<已授權>", start().getTitle().toString());
    }

    @Test
    public void noNetworkShowsTheErrorPage() {
        licensed();
        ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app load the bundled error page, which shows up as data
        // passed to loadDataWithBaseURL rather than as a loaded URL.
        shadowOf(cm).setActiveNetworkInfo(null);
        WebView web = start().findViewById(R.id.mybrowser);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("android_res/raw/errpage.png"));
    }

    @Test
    public void unlicensedActionsShowLicenceInfoThatCopiesToTheClipboard() throws Exception {
        // No XDB or ValidDate is saved, so the app is unlicensed; the upload and pole buttons both
        // open the licence dialog, and its positive button copies name, region, phone and IMEI
        // lines to the clipboard.
        prefs().edit().putString("User", "王小明").putString("Engr", "台中市").putString("lineNumber", "0912345678").commit();
        ledlight a = start();
        finishBackground();
        click(a, R.id.btn02);
        assertEquals("請取得授權：", title(dialog()));
        click(a, R.id.btnSN);
        assertEquals("請取得授權：", title(dialog()));
        answer(dialog(), null, DialogInterface.BUTTON_POSITIVE);
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clip.getText().toString().startsWith("姓名=王小明\n地區=台中市\n手機=0912345678\nimei="));
    }

    @Test
    public void poleTagGivesTheLampNumber() throws Exception {
        licensed();
        ledlight a = start();
        // Each pair is a scanned text and the lamp number expected after it; rows run in order on
        // one activity, so an unknown tag keeps A5678 left by the row before it.
        String[][] scans = {
                {"http://tag.example/t?SID=TC0012345", "00123"},      // asked of ledNumber.ashx
                {"http://tag.example/t?slsn=LT20160001", "A5678"},    // asked of led_Number.ashx
                {"http://tag.example/t?SID=UNKNOWN", "A5678"},        // unknown: left as it was
                {"http://tag.example/t?slsn=UNKNOWN", "A5678"},
                {"http://tag.example/t?a=1&id=12345678", "45678"},   // taken from &id=
                {"LAMP-7", "LAMP-7"}};                                // the text itself
        for (String[] scan : scans) {
            click(a, R.id.btnTAG);
            // The lamp-number lookup runs in the background after the scanner answers, so the
            // field is only read after finishBackground.
            Intent started = otherAppAnswers(a, new Intent().putExtra("SCAN_RESULT", scan[0]));
            assertEquals("com.google.zxing.client.android.SCAN", started.getAction());
            finishBackground();
            assertEquals(scan[0], text(a, R.id.etTAG));
            assertEquals(scan[0], scan[1], text(a, R.id.etNumber));
        }
    }

    @Test
    public void uploadSendsEachZipByFtp() throws Exception {
        licensed();
        // Clears the server's ledlight folder so a file from an earlier test cannot pass the size
        // check.
        delete(new File(LedServer.FTP_HOME, "ledlight"));
        new File(ZIP, "ledlight").mkdirs();
        File zip = new File(ZIP, "ledlight/20261216_101010-imei.zip");
        try (FileOutputStream out = new FileOutputStream(zip)) {
            // 100000 zero bytes give a known size to compare with the stored file after upload.
            out.write(new byte[100000]);
        }
        ledlight a = start();
        assertEquals("上傳(1)", text(a, R.id.btn02));
        // The server refuses the file (a folder stands under its name): the error is shown, the zip kept.
        File refused = new File(LedServer.FTP_HOME, "ledlight/" + zip.getName());
        // A directory under the zip's name makes the server's store fail; the app must then show a
        // toast starting "err=" and keep the zip for a later try.
        refused.mkdirs();
        click(a, R.id.btn02);
        answer(dialog(), null, DialogInterface.BUTTON_POSITIVE);
        finishBackground();
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("err="));
        assertTrue(zip.exists());
        click(a, R.id.btn02);
        assertEquals("上傳(1)", text(a, R.id.btn02));
        // With the directory gone the next upload succeeds, and the sent zip is deleted, so the
        // button's count drops from 1 to 0.
        refused.delete();

        click(a, R.id.btn02);
        assertEquals("檔案數=1", message(dialog()));
        answer(dialog(), null, DialogInterface.BUTTON_POSITIVE);
        finishBackground();
        assertEquals("傳送完成！\n(檔案數目=1)", message(dialog()));
        assertEquals(100000, new File(LedServer.FTP_HOME, "ledlight/" + zip.getName()).length());
        assertFalse(zip.exists());
        assertEquals("上傳(0)", text(a, R.id.btn02));

        click(a, R.id.btn02);
        assertEquals("檔案數=0", message(dialog()));
    }
}
