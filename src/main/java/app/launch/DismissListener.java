/*
 * Dialog click handler that cancels the dialog it belongs to, whichever button was pressed.
 */
package app.launch;

import android.content.DialogInterface;

import com.main.forabet.presentation.MainActivity;

public final class DismissListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int requestCode = MainActivity.REQUEST_CODE;
        dialog.cancel();
    }
}
