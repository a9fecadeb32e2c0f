package uz.merasoft.esale_deliver;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * A progress dialog shown from execute() until cancel(). It is no AsyncTask: a task that waits for
 * its own cancel would hold AsyncTask's one-at-a-time executor and block every PostRawData queued
 * behind it.
 */
public class BackgroundProgress {

    private ProgressDialog dialog = null;

    public BackgroundProgress(Activity activity) {
        dialog = new ProgressDialog(activity);
        dialog.setMessage("Загрузка...");
    }

    public void execute() {
        dialog.show();
    }

    public void cancel(boolean mayInterruptIfRunning) {
        if (dialog.isShowing()) dialog.dismiss();
    }
}
