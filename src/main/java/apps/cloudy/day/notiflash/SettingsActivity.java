/*
 * Hosts SettingsFragment as the whole content view and offers donate, which opens the app's store
 * listing.
 */
package apps.cloudy.day.notiflash;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Shows SettingsFragment under the action bar.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment itself; adding one again
        // would replace it and drop its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    /**
     * Donating opens the app's own store page.
     */
    void donate() {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + getPackageName())));
    }
}
