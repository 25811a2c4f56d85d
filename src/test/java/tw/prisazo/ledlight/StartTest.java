/*
 * Robolectric tests of the first start, the options menu and leaving with Back. With no saved user
 * the app opens three input dialogs, and the test answers them in reverse order to check that each
 * writes its own preference. With a saved user the options menu reopens the same three, shows an
 * about box with the licence state, and finishes the activity.
 */
package tw.prisazo.ledlight;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tw.prisazo.ledlight.App.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

// Jobs 1 (start), 13 (options menu) and 14 (exit).
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        phone();
    }

    @Test
    public void startWithNoSavedUserShowsMainScreenAndSavesTheAnswers() {
        ledlight a = start();
        assertTrue(a.getTitle().toString().startsWith("施工日誌 - 1.0.0<"));
        // With no fix, the default position and its pole number B6733BA4401 are shown.
        assertEquals("緯度:25.004042", text(a, R.id.TextView1));
        assertEquals(" / 經度:121.540611", text(a, R.id.TextView2));
        assertEquals("B6733BA4401", text(a, R.id.TextViewSN));
        assertEquals("地圖", text(a, R.id.btn01));
        assertEquals("上傳(0)", text(a, R.id.btn02));
        assertEquals("電桿號", text(a, R.id.btn03));
        WebView web = a.findViewById(R.id.mybrowser);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("android_res/raw/ledlight.png"));

        List<Dialog> shown = ShadowAlertDialog.getShownDialogs();
        // The three dialogs are stacked phone, region, name, so the name dialog is on top.
        assertEquals(3, shown.size());
        AlertDialog phone = (AlertDialog) shown.get(0), region = (AlertDialog) shown.get(1),
                name = (AlertDialog) shown.get(2);
        assertEquals("請輸入手機號碼", title(phone));
        assertEquals("請輸入工程地區", title(region));
        assertEquals("請輸入上傳者名稱：", title(name));
        // Answered out of the order shown, each dialog must still save to its own key.
        answer(name, "王小明", DialogInterface.BUTTON_POSITIVE);
        answer(region, "台中市", DialogInterface.BUTTON_POSITIVE);
        answer(phone, "0912345678", DialogInterface.BUTTON_POSITIVE);
        assertEquals("王小明", prefs().getString("User", ""));
        assertEquals("台中市", prefs().getString("Engr", ""));
        assertEquals("0912345678", prefs().getString("lineNumber", ""));
    }

    @Test
    public void optionsMenuModifiesShowsAboutAndLeaves() {
        licensed();
        prefs().edit().putString("Engr", "台中市").putString("lineNumber", "0987654321").commit();
        ledlight a = start();
        // Licensed, with region and phone saved, so the start opens no dialog.
        assertNull(dialog());
        // Menu.FIRST reopens the inputs, FIRST + 1 shows the about box and FIRST + 2 exits.
        shadowOf(a).clickMenuItem(Menu.FIRST);
        List<Dialog> shown = ShadowAlertDialog.getShownDialogs();
        assertEquals(3, shown.size());
        // Unlike the first start, this title has text before the prompt, hence endsWith.
        assertTrue(title(dialog()).endsWith("請輸入上傳者名稱："));
        // An answer left empty keeps what was saved.
        for (Dialog d : shown) answer((AlertDialog) d, "", DialogInterface.BUTTON_POSITIVE);
        assertEquals("王小明", prefs().getString("User", ""));
        assertEquals("台中市", prefs().getString("Engr", ""));
        assertEquals("0987654321", prefs().getString("lineNumber", ""));

        shadowOf(a).clickMenuItem(Menu.FIRST + 1);
        assertEquals("施工日誌 - 1.0.0", title(dialog()));
        assertTrue(message(dialog()).startsWith("<已授權>"));
        assertTrue(message(dialog()).contains("姓名=王小明"));

        assertFalse(a.isFinishing());
        shadowOf(a).clickMenuItem(Menu.FIRST + 2);
        assertTrue(a.isFinishing());
    }

    @Test
    public void backKeyAsksBeforeClosing() {
        licensed();
        ledlight a = start();
        // onKeyDown is called directly; the negative answer must keep the activity and the
        // positive one finish it.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("離開系統", title(dialog()));
        answer(dialog(), null, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        answer(dialog(), null, DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }
}
