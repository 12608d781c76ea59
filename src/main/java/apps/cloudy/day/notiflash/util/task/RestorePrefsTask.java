/*
 * Reads a settings map written by BackupPrefsTask and puts each supported entry back into the
 * default shared preferences. resolveClass limits deserialization to the classes in PREFS_CLASSES,
 * so a file that names any other class fails before such an object is built. Any failure, from a
 * missing file to a bad cast, ends in the error message. As in the other tasks, the result id is
 * shown and logged on the main thread.
 */
package apps.cloudy.day.notiflash.util.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import apps.cloudy.day.notiflash.R;

import util.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Restoring settings from a binary file.
 */
public class RestorePrefsTask extends AsyncTask<File, Void, Integer> {
    // The classes that a map of settings, as BackupPrefsTask writes it, is made of.
    private static final List<String> PREFS_CLASSES = Arrays.asList(HashMap.class.getName(),
            HashSet.class.getName(), Number.class.getName(), Boolean.class.getName(),
            Float.class.getName(), Integer.class.getName(), Long.class.getName(), String.class.getName());

    private final Context context;

    public RestorePrefsTask(Context context) {
        this.context = context;
    }

    @Override
    protected Integer doInBackground(File[] params) {
        return readPrefs(params);
    }

    @Override
    protected void onPostExecute(Integer resId) {
        showResult(resId);
    }

    protected Integer readPrefs(File... params) {
        FileInputStream fileStream = null;
        ObjectInputStream inStream = null;
        int resId;
        try {
            fileStream = new FileInputStream(params[0]);
            // resolveClass runs for every class descriptor in the stream, superclasses included,
            // which is why Number is listed next to the boxed types.
            inStream = new ObjectInputStream(fileStream) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // A replaced file may name any class; only those of a settings map are built.
                    if (!PREFS_CLASSES.contains(desc.getName())) {
                        // InvalidClassException is an IOException, so it reaches the catch below
                        // and gives the error message.
                        throw new InvalidClassException(desc.getName(), "not a settings class");
                    }
                    return super.resolveClass(desc);
                }
            };
            @SuppressWarnings("unchecked")
            Map<String, ?> entries = (Map<String, ?>) inStream.readObject();
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // All entries go into one editor and are applied together, so a failure before apply
            // leaves the stored settings unchanged.
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                String key = entry.getKey();
                Object v = entry.getValue();
                // Values of any other type, string sets included, are skipped without notice. Keys
                // that are missing from the file keep their current values.
                if (v instanceof Boolean) {
                    edit.putBoolean(key, (Boolean) v);
                } else if (v instanceof Float) {
                    edit.putFloat(key, (Float) v);
                } else if (v instanceof Integer) {
                    edit.putInt(key, (Integer) v);
                } else if (v instanceof Long) {
                    edit.putLong(key, (Long) v);
                } else if (v instanceof String) {
                    edit.putString(key, (String) v);
                }
            }
            // apply changes the values in memory at once and writes to disk in the background.
            edit.apply();
            resId = R.string.toast_settings_restored_from_sdcard;
        } catch (Exception e) {
            Logger.error("Error writing prefs to file", e);
            resId = R.string.toast_error_restoring_settings;
        } finally {
            // Closing the object stream also closes the file underneath, and closing the file a
            // second time below does nothing more.
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    // nop
                }
            }
            // Closes the file also when the stream's header was unreadable.
            if (fileStream != null) {
                try {
                    fileStream.close();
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
            //Log Event for the settings restore result
            FirebaseAnalytics.getInstance(context).logEvent(context.getResources().getResourceEntryName(resId), null);
        }
    }

}
