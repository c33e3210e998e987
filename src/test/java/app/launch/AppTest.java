/*
 * Robolectric tests that run the real activities and service against a MockWebServer. For each
 * backend call a test queues one answer, then checks the recorded request, the storage and the
 * intents or dialogs that were started. The tests use the same preferences file as the app, so
 * they both set up and inspect app state through Storage. AsyncTask work runs inline, and tests
 * idle the main looper wherever posted work must finish before they assert.
 */
package app.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.main.forabet.R;
import com.main.forabet.data.Storage;
import com.main.forabet.presentation.MainActivity;
import com.main.forabet.presentation.SplashActivity;
import com.main.forabet.service.CheckUpdateService;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    // The app's settings point at this port on this machine
    private final MockWebServer server = new MockWebServer();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Storage storage = new Storage(app);

    @Before
    public void setUp() throws Exception {
        // start throws if another process already holds the port.
        server.start(8765);
        // AsyncTask bodies run on the calling thread, so StartupTask finishes during the
        // activity's setup.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void answer(String body) {
        // Answers are served in queue order, one per request. A request with nothing queued waits
        // until something is.
        server.enqueue(new MockResponse().setBody(body));
    }

    private Intent startSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Idling runs the work StartupTask posted back, so the next started activity is the one it
        // launched.
        shadowOf(splash.getMainLooper()).idle();
        return shadowOf(splash).getNextStartedActivity();
    }

    /**
     * Stores the values MainActivity's StartupTask reads and queues its /get-click answer before
     * the activity is created.
     */
    private MainActivity startMain(String trackingUrl, String clickAnswer) {
        storage.putString("default_link", "https://site.example/");
        storage.putString("tracking_url", trackingUrl);
        storage.putString("sub_app_id", "sub");
        answer(clickAnswer);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String loadedUrl(MainActivity main) {
        return shadowOf((WebView) main.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    @Test
    public void splashSavesConfigAndOpensMain() throws Exception {
        answer("{\"default_link\":\"https://site.example/\",\"tracking_url\":\"https://t.example/c\",\"file_name\":\"u.apk\"}");
        Intent next = startSplash();
        RecordedRequest request = server.takeRequest();
        // The query carries the app_id and token resources, which are "demo" and "demo-token" in
        // the test build.
        assertEquals("/get-config?app_id=demo&token=demo-token", request.getPath());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://t.example/c", storage.getString("tracking_url"));
        assertEquals("u.apk", storage.getString("file_name"));
        // This answer has no update_url, so no update service is started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void splashStartsUpdateServiceWhenConfigHasUpdateUrl() {
        answer("{\"update_url\":\"http://localhost:8765/u.apk\",\"file_name\":\"u.apk\"}");
        Intent next = startSplash();
        assertEquals(CheckUpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void splashOpensMainWhenBackendFailsOrAnswersBadJson() {
        // Text after the closing brace counts as bad JSON: nothing is saved, and the splash still
        // moves on.
        answer("{\"default_link\": \"x\"} trailing");
        assertEquals(MainActivity.class.getName(), startSplash().getComponent().getClassName());
        assertEquals("", storage.getString("default_link"));
        // A 500 status leads to MainActivity in the same way.
        server.enqueue(new MockResponse().setResponseCode(500));
        assertEquals(MainActivity.class.getName(), startSplash().getComponent().getClassName());
    }

    @Test
    public void updateServiceSavesFileAndMainOffersInstall() throws Exception {
        server.enqueue(new MockResponse().setBody("APK"));
        // server.url gives the host and port the server actually bound.
        storage.putString("update_url", server.url("/u.apk").toString());
        storage.putString("file_name", "u.apk");
        Robolectric.buildService(CheckUpdateService.class).create().startCommand(0, 1);
        File file = new File(app.getExternalFilesDir(null), "u.apk");
        // The download runs on the service's own thread, so this polls for the renamed file up to
        // 100 × 50 ms = 5 s.
        for (int i = 0; i < 100 && !file.isFile(); i++) Thread.sleep(50);
        assertEquals("APK", new String(Files.readAllBytes(file.toPath())));

        // The file now exists, so onResume in the new MainActivity shows the update dialog.
        MainActivity main = startMain("https://t.example/c", "{}");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(main.getMainLooper()).idle();
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The file is exposed through the app's FileProvider under its "updates" path.
        assertEquals(Uri.parse("content://com.main.forabet.fileprovider/updates/u.apk"), install.getData());
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        assertFalse(dialog.isShowing());

        // The file is still on disk, so a second MainActivity offers the update again. The
        // negative button only dismisses the dialog and starts nothing.
        main = startMain("https://t.example/c", "{}");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(main.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void mainRegistersClickAndLoadsTrackingUrlWithUid() throws Exception {
        // The {sub10} placeholder is expected to be replaced by the uid.
        MainActivity main = startMain("https://t.example/c?a=1&s={sub10}", "{\"status\":\"ok\",\"response\":{\"click_id\":\"c1\"}}");
        RecordedRequest request = server.takeRequest();
        assertEquals("/get-click", request.getPath());
        JSONObject click = new JSONObject(request.getBody().readUtf8());
        assertEquals("demo", click.getString("app_id"));
        assertEquals("sub", click.getString("sub_id"));
        assertEquals("c1", storage.getString("click_id"));
        assertEquals("https://t.example/c?a=1&s=" + main.uid, loadedUrl(main));
    }

    @Test
    public void clickErrorLeavesNoClickIdAndUidIsAppendedWithoutPlaceholder() {
        MainActivity main = startMain("https://t.example/c", "{\"status\":\"error\"}");
        assertNull(main.clickId);
        // An error status leaves clickId null. With no query the uid is added as "?sub_id_10=",
        // after an existing query as "&sub_id_10=", and a {sub_10} placeholder in the path is
        // replaced in place.
        assertEquals("https://t.example/c?sub_id_10=" + main.uid, loadedUrl(main));
        main = startMain("https://t.example/c?a=1", "{}");
        assertEquals("https://t.example/c?a=1&sub_id_10=" + main.uid, loadedUrl(main));
        main = startMain("https://t.example/c/{sub_10}", "{}");
        assertEquals("https://t.example/c/" + main.uid, loadedUrl(main));
    }

    @Test
    public void linksOutsideTheWebViewGoToOtherApps() {
        MainActivity main = startMain("https://t.example/c", "{}");
        WebView view = main.findViewById(R.id.web_view);
        LinkWebViewClient client = (LinkWebViewClient) shadowOf(view).getWebViewClient();
        // Ordinary links stay in the WebView (false). A link with "_o=b" or a non-web scheme such
        // as tel: goes to another app through ACTION_VIEW (true).
        assertFalse(client.handleUrl(view, Uri.parse("https://site.example/page")));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(client.handleUrl(view, Uri.parse("https://site.example/page?_o=b")));
        assertEquals(Uri.parse("https://site.example/page?_o=b"), shadowOf(main).getNextStartedActivity().getData());
        assertTrue(client.handleUrl(view, Uri.parse("tel:123")));
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void cookiesOfDefaultHostAreSavedWhenPageFinishesWithoutError() {
        MainActivity main = startMain("https://t.example/c", "{}");
        WebView view = main.findViewById(R.id.web_view);
        LinkWebViewClient client = (LinkWebViewClient) shadowOf(view).getWebViewClient();
        main.cookieManager.setCookie("https://site.example/", "session=1");
        main.cookieManager.setCookie("https://t.example/", "other=2");
        // Cookies are saved only for default_link's host, and only when one of its pages finishes
        // with no error since it started. A t.example page saves nothing, and a flagged error
        // blocks saving. onPageStarted is expected to clear that flag.
        client.onPageFinished(view, "https://t.example/c");
        assertEquals("", storage.getString("cookies"));
        client.pageError = true;
        client.onPageFinished(view, "https://site.example/a");
        assertEquals("", storage.getString("cookies"));
        client.onPageStarted(view, "https://site.example/a", null);
        client.onPageFinished(view, "https://site.example/a");
        assertEquals("session=1", storage.getString("cookies"));
    }
}
