/*
 * Host callbacks for a chosen app, passed either as a ResolveInfo or as an AppItem.
 */
package apps.cloudy.day.notiflash;

import android.content.pm.ResolveInfo;

import apps.cloudy.day.notiflash.model.AppItem;

interface OnPackageSelectedListener {
    void onResolveInfoSelected(ResolveInfo resolveInfo);
    void onPackageSelected(AppItem item);
}
