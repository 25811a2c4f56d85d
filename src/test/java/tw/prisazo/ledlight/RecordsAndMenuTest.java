/*
 * Robolectric tests of the records page and the function menu opened from imageView1, run with a
 * licensed user against the local server. menu() opens the list, checks its title, picks an entry
 * and returns whatever dialog that opens.
 */
package tw.prisazo.ledlight;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tw.prisazo.ledlight.App.*;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

// Jobs 11 (view records) and 12 (function menu).
@RunWith(RobolectricTestRunner.class)
public class RecordsAndMenuTest {
    @Before
    public void setUp() throws Exception {
        phone();
        licensed();
    }

    @Test
    public void poleButtonLoadsTheRecordsOfUserAndPosition() {
        ledlight a = start();
        click(a, R.id.btnSN);
        // With no fix yet, the app uses the same default position that the start screen shows.
        assertEquals("http://www.ledlight.example/ledweb/ledlight.asp?User=王小明&saddr=25.00404171,121.54061094",
                shadowOf((WebView) a.findViewById(R.id.mybrowser)).getLastLoadedUrl());
    }

    static AlertDialog menu(ledlight a, int item) {
        click(a, R.id.imageView1);
        assertEquals("功能選項：", title(dialog()));
        pick(dialog(), item);
        return dialog();
    }

    @Test
    public void functionMenuModifiesUserCopiesImeiAndReRegisters() {
        ledlight a = start();
        menu(a, 0);
        assertEquals("請輸入手機號碼", title((AlertDialog) ShadowAlertDialog.getShownDialogs().get(2)));
        assertTrue(title(dialog()).endsWith("請輸入上傳者名稱："));
        answer(dialog(), "李大同", DialogInterface.BUTTON_POSITIVE);
        assertEquals("李大同", prefs().getString("User", ""));

        menu(a, 1);
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clip.getText().toString().startsWith("imei="));

        AlertDialog reg = menu(a, 2);
        assertEquals("重新取得授權:", title(reg));
        answer(reg, null, DialogInterface.BUTTON_POSITIVE);
        // The re-register entry blanks ValidDate and finishes the activity.
        assertEquals("", prefs().getString("ValidDate", "x"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void backupZipIsCopiedBackForUpload() throws Exception {
        ledlight a = start();
        menu(a, 3);
        // Item 2 of this seven-item list reads folder ledlight/3; picking its first zip copies it
        // to the upload folder, where the button counts it.
        assertEquals(7, dialog().getListView().getCount());
        pick(dialog(), 2);
        assertEquals("備份目錄下無檔案 !", message(dialog()));

        new File(ZIP, "ledlight/3").mkdirs();
        new FileOutputStream(new File(ZIP, "ledlight/3/20261214_090000-imei-3.zip")).close();
        menu(a, 3);
        pick(dialog(), 2);
        pick(dialog(), 0);
        assertTrue(new File(ZIP, "ledlight/20261214_090000-imei-3.zip").exists());
        assertEquals("上傳(1)", text(a, R.id.btn02));
    }
}
