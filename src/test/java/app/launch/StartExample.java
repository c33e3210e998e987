/*
 * Runs the whole start sequence once against a live local backend on port 8765 and prints what a
 * user would see: the splash, the optional update download, the main screen's click id and loaded
 * URL, and any update dialog. Unlike AppTest it leaves AsyncTask execution as it is. So it waits
 * with real sleeps and idles the main looper between checks so that work posted from background
 * threads can run. It asserts nothing.
 */
package app.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.main.forabet.R;
import com.main.forabet.presentation.MainActivity;
import com.main.forabet.presentation.SplashActivity;
import com.main.forabet.service.CheckUpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

// The README's start: Robolectric hosts the app, as Android would, against the stand-in backend (stubs/backend.py 8765)
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Polls for up to 200 × 50 ms = 10 s. On timeout it returns without error, so later steps see
     * whatever state exists by then.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void start() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        System.out.println("On screen: SplashActivity");
        Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent out of the queue, so the lambda keeps it in the
        // one-element array.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            System.out.println("Started: CheckUpdateService");
            // Robolectric records a started service but does not run it, so the service is built
            // from the splash's intent and started here by hand.
            ServiceController<CheckUpdateService> controller = Robolectric.buildService(CheckUpdateService.class, service);
            controller.create().startCommand(0, 1);
            // The service calls stopSelf when its download thread ends, so this waits for that
            // call.
            waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
        }
        // Launching with the splash's own intent keeps any extras it carries.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        WebView webView = main.findViewById(R.id.web_view);
        waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
        System.out.println("On screen: MainActivity, click id " + main.clickId);
        System.out.println("WebView: " + shadowOf(webView).getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // In an AlertDialog, button1 is the positive button and button2 the negative one.
            System.out.println("Dialog: " + ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText()
                    + " - " + ((TextView) dialog.findViewById(android.R.id.message)).getText()
                    + " [" + ((Button) dialog.findViewById(android.R.id.button1)).getText()
                    + "] [" + ((Button) dialog.findViewById(android.R.id.button2)).getText() + "]");
        }
    }
}
