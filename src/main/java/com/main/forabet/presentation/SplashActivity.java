/*
 * Starts the app. It collects up to three configured domains, the app id and the token, then runs
 * StartupTask with the argument 1. The tests show that this task fetches /get-config and stores
 * the answer through saveConfig. It then starts CheckUpdateService if an update URL came back. It
 * always ends by opening MainActivity, even when the backend fails or answers with bad JSON.
 */
package com.main.forabet.presentation;

import android.app.ActivityManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.launch.StartupTask;

import com.main.forabet.R;
import com.main.forabet.data.Storage;

import java.util.Arrays;

import model.Config;

public class SplashActivity extends AppCompatActivity {
    public static int REQUEST_CODE = 1;
    public ActivityManager activityManager;
    public String[] domains;
    public String appId;
    public String token;
    /**
     * Starts as "", so the field is never null before a config arrives.
     */
    public String updateUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // copyOf fills the missing places with null when fewer than three domains are configured,
        // and drops any domain after the third.
        this.domains = Arrays.copyOf(getResources().getStringArray(R.array.domains), 3);
        this.appId = getString(R.string.app_id);
        this.token = getString(R.string.token);
        new StartupTask(this, 1).execute(new Void[0]);
    }

    // The fetched config's hand-on: its values go into the storage, its update URL to this activity
    public void saveConfig(Config config) {
        Storage storage = new Storage(this);
        storage.putString("default_link", config.default_link);
        storage.putString("tracking_url", config.tracking_url);
        storage.putString("sub_app_id", config.sub_app_id);
        storage.putString("subdomain", config.subdomain);
        storage.putString("file_name", config.file_name);
        storage.putString("update_url", config.update_url);
        // Putting a null value into SharedPreferences removes the key. So when the config has no
        // update_url, this reads back "" rather than null.
        this.updateUrl = storage.getString("update_url");
    }
}
