package app.launch;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;

import androidx.core.content.FileProvider;

import com.main.forabet.presentation.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import w.e_2;

import x.j_2;

public final class InstallApkListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public InstallApkListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (Build.VERSION.SDK_INT >= 23) {
            int requestCode = MainActivity.REQUEST_CODE;
            MainActivity mainActivity = this.activity;
            mainActivity.getClass();
            if (e_2.a(mainActivity, "android.permission.REQUEST_INSTALL_PACKAGES") != 0) {
                e_2.d(mainActivity, new String[]{"android.permission.REQUEST_INSTALL_PACKAGES"}, 1);
            }
        }
        MainActivity activity = this.activity;
        String fileName = activity.storage.getString("file_name");
        StrictMode.VmPolicy old = null;
        File file = new File(activity.getExternalFilesDir(null), fileName);
        Intent intentInstall;
        if (Build.VERSION.SDK_INT >= 24) {
            String authority = activity.getPackageName() + ".fileprovider";
            j_2 strategy = FileProvider.a(activity, authority);

            String path;
            try {
                path = file.getCanonicalPath();
            } catch (IOException e) {
                throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
            }
            // Pick the most specific configured root that contains the file
            Map.Entry<String, File> mostSpecific = null;

            for (Map.Entry<String, File> entry : strategy.b.entrySet()) {
                String pathRoot = entry.getValue().getPath();
                if (path.startsWith(pathRoot) && (mostSpecific == null
                        || pathRoot.length() > mostSpecific.getValue().getPath().length())) {
                    mostSpecific = entry;
                }
            }

            if (mostSpecific == null) {
                throw new IllegalArgumentException("Failed to find configured root that contains " + path);
            }

            String root = mostSpecific.getValue().getPath();
            String subPath = path.substring(root.endsWith("/") ? root.length() : root.length() + 1);
            subPath = Uri.encode(mostSpecific.getKey()) + '/' + Uri.encode(subPath, "/");
            Uri uri = new Uri.Builder().scheme("content").authority(strategy.a).encodedPath(subPath).build();
            intentInstall = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intentInstall.setData(uri);
            intentInstall.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            intentInstall.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            Uri apkUri = Uri.fromFile(file);
            intentInstall = new Intent(Intent.ACTION_VIEW);
            intentInstall.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intentInstall.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            intentInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Only log VM policy violations while the installer is started
        if (Build.VERSION.SDK_INT >= 24) {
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
