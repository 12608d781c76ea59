/*
 * A receiver for screen-on broadcasts that stops FlashNotificationService. register and unregister
 * must be called on the same Context, in that order, to bound when it listens.
 */
package apps.cloudy.day.notiflash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * While registered, stops FlashNotificationService when the screen turns on: the user is looking
 * at the phone.
 */
class ScreenStateReceiver extends BroadcastReceiver {

    void register(Context context) {
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_SCREEN_ON));
    }

    void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The filter admits only ACTION_SCREEN_ON; the check also holds if onReceive is called
        // directly with another intent.
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            context.stopService(new Intent(context, FlashNotificationService.class));
        }
    }
}
