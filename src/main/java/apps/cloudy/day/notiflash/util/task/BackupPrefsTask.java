/*
 * Writes every entry of the default shared preferences to the given file as a single
 * Java-serialized map, working on a background thread. The outcome is a string resource id chosen
 * in writePrefs. On the main thread that id is shown as a toast, and its resource entry name is
 * used as the analytics event name. RestorePrefsTask reads this format back.
 */
package apps.cloudy.day.notiflash.util.task;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import apps.cloudy.day.notiflash.R;

import util.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Backuping the settings to a binary file.
 */
public class BackupPrefsTask extends AsyncTask<File, Void, Integer> {
    private final Context context;

    public BackupPrefsTask(Context context) {
        this.context = context;
    }

    @Override
    protected Integer doInBackground(File[] params) {
        return writePrefs(params);
    }

    @Override
    protected void onPostExecute(Integer resId) {
        showResult(resId);
    }

    protected Integer writePrefs(File... params) {
        ObjectOutputStream outStream = null;
        int resId;
        try {
            // Only the first file is used; FileOutputStream creates the file or truncates an
            // existing one.
            outStream = new ObjectOutputStream(new FileOutputStream(params[0]));
            // getAll gives a map of the stored Boolean, Integer, Long, Float, String or string-set
            // values under their keys.
            outStream.writeObject(PreferenceManager.getDefaultSharedPreferences(context).getAll());
            resId = R.string.toast_settings_backed_up_to_sdcard;
        } catch (IOException e) {
            Logger.error("Error writing prefs to file", e);
            resId = R.string.toast_error_backing_up_settings;
        } finally {
            if (outStream != null) {
                try {
                    // Closing also closes the file stream underneath; a failed close does not
                    // change the success result.
                    outStream.close();
                } catch (IOException e) {
                    // nop
                }
            }
        }
        return resId;
    }

    protected void showResult(Integer resId) {
        // Every path sets a real resource id, so this check only keeps a zero id away from
        // getString.
        if (resId > 0) {
            String text = context.getString(resId);
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            //Log Event for the settings backup result
            FirebaseAnalytics.getInstance(context).logEvent(context.getResources().getResourceEntryName(resId), null);
        }
    }

}
