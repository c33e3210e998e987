/*
 * Dialog click handler that starts the system package installer for the file named under
 * "file_name" in the activity's storage, looked up in the app-specific external files directory.
 * On Android M and later it first asks for the install-packages permission if that is not granted.
 * From Android N on, the file is handed over as a FileProvider content URI. Before N it is a plain
 * file URI with the package-archive MIME type. The dialog is cancelled once the installer has been
 * started.
 */
package app.launch;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.main.forabet.presentation.MainActivity;

import java.io.File;

public final class InstallApkListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public InstallApkListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int requestCode = MainActivity.REQUEST_CODE;
            MainActivity mainActivity = this.activity;
            mainActivity.getClass();
            if (ActivityCompat.checkSelfPermission(mainActivity, "android.permission.REQUEST_INSTALL_PACKAGES") != PackageManager.PERMISSION_GRANTED) {
                // The permission request is asynchronous, so the installer intent below is sent
                // without waiting for the user's answer.
                ActivityCompat.requestPermissions(mainActivity, new String[]{"android.permission.REQUEST_INSTALL_PACKAGES"}, requestCode);
            }
        }
        MainActivity activity = this.activity;
        String fileName = activity.storage.getString("file_name");
        StrictMode.VmPolicy old = null;
        File file = new File(activity.getExternalFilesDir(null), fileName);
        Intent intentInstall;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match a FileProvider declared as the package name plus
            // ".fileprovider", or getUriForFile throws IllegalArgumentException.
            String authority = activity.getPackageName() + ".fileprovider";
            Uri uri = FileProvider.getUriForFile(activity, authority, file);
            intentInstall = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intentInstall.setData(uri);
            intentInstall.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            // Read permission lets the installer open the content URI; setFlags replaces any flags
            // set earlier on the intent.
            intentInstall.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            // Before Android N a file URI can be passed to another app, so no provider is
            // involved.
            Uri apkUri = Uri.fromFile(file);
            intentInstall = new Intent(Intent.ACTION_VIEW);
            intentInstall.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intentInstall.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            intentInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Only log VM policy violations while the installer is started
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The previous policy is kept so it can be put back right after startActivity returns.
            old = StrictMode.getVmPolicy();
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().penaltyLog().build());
        }
        this.activity.startActivity(intentInstall);
        if (old != null) {
            StrictMode.setVmPolicy(old);
        }
        dialog.cancel();
    }
}
