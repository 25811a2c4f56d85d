package tw.prisazo.ledlight;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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

    // Lets the AsyncTasks started so far finish their background work, then shows their results.
    static void finishBackground() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(30, TimeUnit.SECONDS);
        idle();
    }

    static String text(ledlight a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    static void click(ledlight a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    // The other app (camera, barcode scanner) that the activity started answers it; gives what was started.
    static Intent otherAppAnswers(ledlight a, Intent data) {
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, data);
        idle();
        return started.intent;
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
