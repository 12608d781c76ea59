/*
 * For each posted notification, looks up the posting package's rule in the provider and, if one
 * exists, starts FlashNotificationService with its on, off and repetition values.
 */
package apps.cloudy.day.notiflash;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import apps.cloudy.day.notiflash.provider.rule.RuleCursor;
import apps.cloudy.day.notiflash.provider.rule.RuleQuery;

/**
 * Hears every posted notification and, when the posting package has a rule, flashes it.
 */
public class NotificationListener extends NotificationListenerService {

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        RuleCursor cursor = new RuleQuery().packageName(sbn.getPackageName())
                .query(getContentResolver(), null);
        // package_name is unique, so at most one row matches; no row means no flash.
        if (cursor.moveToNext()) {
            FlashNotificationService.start(this, cursor.getFlashOn(), cursor.getFlashOff(),
                    cursor.getFlashReps());
        }
        cursor.close();
    }
}
