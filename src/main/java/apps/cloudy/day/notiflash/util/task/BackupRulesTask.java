/*
 * Reads every rule row from the rule provider and turns each row into a JSON object with the
 * package name and the three flash values. The resulting array is written as one text file on a
 * background thread. The returned string resource id is toasted on the main thread and logged as
 * an analytics event named after that resource. RestoreRulesTask reads the same field names back.
 */
package apps.cloudy.day.notiflash.util.task;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import apps.cloudy.day.notiflash.R;
import apps.cloudy.day.notiflash.provider.rule.RuleCursor;
import apps.cloudy.day.notiflash.provider.rule.RuleQuery;

import util.log.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backuping the rules to a JSON file.
 */
public class BackupRulesTask extends AsyncTask<File, Void, Integer> {
    private final Context context;

    public BackupRulesTask(Context context) {
        this.context = context;
    }

    @Override
    protected Integer doInBackground(File[] params) {
        return writeRules(params);
    }

    @Override
    protected void onPostExecute(Integer resId) {
        showResult(resId);
    }

    protected Integer writeRules(File... params) {
        RuleCursor cursor = new RuleQuery().query(context.getContentResolver(), null);
        // With no rules, no file is written and the no-rules message is returned.
        if (cursor.getCount() == 0) {
            cursor.close();
            return R.string.toast_no_rules_to_backup;
        }
        JSONArray json = new JSONArray();
        while (cursor.moveToNext()) {
            try {
                // A row that fails to convert is logged and left out, so the file can hold fewer
                // entries than the table has rows.
                JSONObject o = new JSONObject();
                o.put("packageName", cursor.getPackageName());
                o.put("flashOn", cursor.getFlashOn());
                o.put("flashOff", cursor.getFlashOff());
                o.put("flashReps", cursor.getFlashReps());
                // Each entry carries the keys packageName, flashOn, flashOff and flashReps, which
                // RestoreRulesTask reads back by name.
                json.put(o);
            } catch (JSONException e) {
                Logger.error("Error creating backup object", e);
            }
        }
        cursor.close();
        FileWriter writer = null;
        int resId;
        try {
            // FileWriter uses the platform default charset, and RestoreRulesTask decodes with that
            // same charset.
            writer = new FileWriter(params[0]);
            writer.write(json.toString());
            resId = R.string.toast_rules_backed_up_to_sdcard;
        } catch (IOException e) {
            Logger.error("Error writing backup to file", e);
            resId = R.string.toast_error_backing_up_rules;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    // nop
                }
            }
        }
        return resId;
    }

    protected void showResult(Integer resId) {
        // Every path returns a real resource id, so this check only keeps a zero id away from
        // getString.
        if (resId > 0) {
            String text = context.getString(resId);
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            //Log Event for the rule backup result
            FirebaseAnalytics.getInstance(context).logEvent(context.getResources().getResourceEntryName(resId), null);
        }
    }

}
