/*
 * Parses the JSON rule array written by BackupRulesTask and saves each entry as a rule through the
 * content resolver. The whole file is memory-mapped and decoded with the default charset on a
 * background thread. A file that cannot be read or parsed as an array gives the error message,
 * while a single bad entry is only logged and skipped. The result id is toasted and logged as an
 * analytics event on the main thread.
 */
package apps.cloudy.day.notiflash.util.task;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import apps.cloudy.day.notiflash.R;
import apps.cloudy.day.notiflash.provider.rule.RuleRecord;

import util.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Restoring rules from a JSON file.
 */
public class RestoreRulesTask extends AsyncTask<File, Void, Integer> {
    private final Context context;

    public RestoreRulesTask(Context context) {
        this.context = context;
    }

    @Override
    protected Integer doInBackground(File[] params) {
        return readRules(params);
    }

    @Override
    protected void onPostExecute(Integer resId) {
        showResult(resId);
    }

    protected Integer readRules(File... params) {
        FileInputStream inStream = null;
        JSONArray json = null;
        try {
            inStream = new FileInputStream(params[0]);
            FileChannel channel = inStream.getChannel();
            // The whole file is mapped into one buffer; an empty file decodes to an empty string,
            // which JSONArray rejects, so it takes the error path.
            MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
            json = new JSONArray(Charset.defaultCharset().decode(buffer).toString());
        } catch (Exception e) {
            Logger.error("Error reading from backup file", e);
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    // nop
                }
            }
        }
        int resId;
        // json stays null after any failure above, which is how that failure reaches this branch.
        if (json == null) {
            resId = R.string.toast_error_restoring_rules;
        } else {
            int len = json.length();
            for (int c = 0; c < len; c++) {
                try {
                    // An entry with a missing key or a non-numeric flash value throws
                    // JSONException and is skipped; getInt also accepts numeric strings such as
                    // "500".
                    JSONObject jsonObject = json.getJSONObject(c);
                    RuleRecord rule = new RuleRecord();
                    rule.setPackageName(jsonObject.getString("packageName"));
                    rule.setFlashOn(jsonObject.getInt("flashOn"));
                    rule.setFlashOff(jsonObject.getInt("flashOff"));
                    rule.setFlashReps(jsonObject.getInt("flashReps"));
                    // Entries are saved one at a time, so entries saved earlier stay saved even
                    // when later ones are skipped.
                    rule.save(context.getContentResolver());
                } catch (JSONException e) {
                    Logger.error("Error parsing json object", e);
                }
            }
            // Success is reported even when the array was empty or every entry was skipped.
            resId = R.string.toast_rules_restored_from_sdcard;
        }
        return resId;
    }

    protected void showResult(Integer resId) {
        // Every path sets a real resource id, so this check only keeps a zero id away from
        // getString.
        if (resId > 0) {
            String text = context.getString(resId);
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            //Log Event for the rules restore result
            FirebaseAnalytics.getInstance(context).logEvent(context.getResources().getResourceEntryName(resId), null);
        }
    }

}
