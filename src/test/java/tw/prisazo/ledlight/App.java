package tw.prisazo.ledlight;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

// Test helper: the phone as a user finds it, and the user's hand on the app's screens.
class App {
    static final File JPG = new File("/sdcard/_MuseJPG");
    static final File ZIP = new File("/sdcard/_MuseZIP");

    // A clean phone: photo and upload folders empty, permissions granted, the company's stand-in running.
    static void phone() throws Exception {
        delete(JPG);
        delete(ZIP);
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ledserver.LedServer.start();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences(ledlight.SETTING_PREF, Context.MODE_PRIVATE);
    }

    // As after a past registration: a saved user of project ledlight, licensed today.
    static void licensed() {
        prefs().edit().putString("User", "王小明").putString("XDB", "ledlight")
                .putString("ValidDate", new SimpleDateFormat("yyyyMMdd").format(new Date())).commit();
    }

    static ActivityController<ledlight> controller;

    static ledlight start() {
        controller = Robolectric.buildActivity(ledlight.class).setup();
        idle();
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Idles the main looper until the background work has shown its result.
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    static String text(ledlight a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    static void click(ledlight a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title(AlertDialog d) {
        return String.valueOf(shadowOf(d).getTitle());
    }

    static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    // Types into the dialog's field, if it has one, and presses one of its buttons.
    static void answer(AlertDialog d, String typed, int button) {
        if (typed != null) ((EditText) shadowOf(d).getView()).setText(typed);
        Button b = d.getButton(button);
        b.performClick();
        idle();
    }

    // Picks an entry of a list dialog.
    static void pick(AlertDialog d, int item) {
        shadowOf(d).clickOnItem(item);
        idle();
    }

    static void delete(File f) {
        File[] files = f.listFiles();
        if (files != null) for (File c : files) delete(c);
        f.delete();
    }
}
