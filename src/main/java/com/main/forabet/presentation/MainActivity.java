/*
 * Hosts the app's WebView. On creation it collects the storage, cookie manager and app resources,
 * installs LinkWebViewClient and runs StartupTask with the argument 2. The tests show that this
 * task registers a click and then loads the tracking URL with a uid in it. The app.launch classes
 * read and fill the public fields. Each time the screen resumes, it offers to install an update
 * file if one is already on disk.
 */
package com.main.forabet.presentation;

import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.launch.DismissListener;
import app.launch.InstallApkListener;
import app.launch.LinkWebViewClient;
import app.launch.StartupTask;

import com.main.forabet.R;
import com.main.forabet.data.Storage;

import java.io.File;

public class MainActivity extends AppCompatActivity {
    public static int REQUEST_CODE = 1;
    public Storage storage;
    public CookieManager cookieManager;
    public String appId;
    public String apiUrl;
    public String clickId;
    public String uid;
    public String trackingUrl;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.storage = new Storage(this);
        this.cookieManager = CookieManager.getInstance();
        this.appId = getString(R.string.app_id);
        this.apiUrl = getString(R.string.api_url);
        this.webView = findViewById(R.id.web_view);
        this.webView.setWebViewClient(new LinkWebViewClient(this));
        new StartupTask(this, 2).execute(new Void[0]);
    }

    // Offers the update that CheckUpdateService downloaded
    @Override
    protected void onResume() {
        super.onResume();
        // If no file_name is stored, the empty child gives the files directory itself. A directory
        // is not a file, so isFile() is false and no dialog appears.
        if (new File(getExternalFilesDir(null), this.storage.getString("file_name")).isFile()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.update_title)
                    .setMessage(R.string.update_message)
                    .setPositiveButton(R.string.update_install, new InstallApkListener(this))
                    .setNegativeButton(R.string.update_later, new DismissListener())
                    .show();
        }
    }

    public void loadTrackingUrl() {
        // trackingUrl must be set before this call. The tests expect the uid to be in the URL
        // already, either in place of the {sub10} or {sub_10} placeholder or as a sub_id_10
        // parameter.
        this.webView.loadUrl(this.trackingUrl);
    }
}
