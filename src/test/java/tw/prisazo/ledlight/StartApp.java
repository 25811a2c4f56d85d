/*
 * Starts the app against the local server and prints what a user would see: the title, every
 * visible text in the main table, the browser content and each dialog shown. print walks the view
 * tree depth-first and skips a hidden view together with its children.
 */
package tw.prisazo.ledlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

// The README's start command: the launcher activity in its host here (Robolectric), beside the
// company's stand-in server, printing the first screen and the dialogs that it opens.
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        App.phone();
        ledlight a = App.start();
        App.finishBackground();
        System.out.println("== " + a.getTitle());
        print(a.getWindow().getDecorView().findViewById(R.id.tableLayout1));
        WebView web = a.findViewById(R.id.mybrowser);
        // Bundled pages arrive through loadDataWithBaseURL, so that data is printed when present,
        // otherwise the last URL loaded.
        System.out.println("[browser] " + (shadowOf(web).getLastLoadDataWithBaseURL() != null
                ? shadowOf(web).getLastLoadDataWithBaseURL().data : shadowOf(web).getLastLoadedUrl()));
        for (Dialog d : ShadowAlertDialog.getShownDialogs()) {
            System.out.println("[dialog] " + shadowOf((AlertDialog) d).getTitle() + " | "
                    + shadowOf((AlertDialog) d).getMessage());
        }
    }

    static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) System.out.println("[" + v.getClass().getSimpleName() + "] " + ((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
