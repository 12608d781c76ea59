/*
 * Pairs a resolved launcher activity with the three flash values stored for it, so a list can show
 * each app's label next to its flash settings.
 */
package apps.cloudy.day.notiflash.model;

import android.content.pm.ResolveInfo;

/**
 * Wrapper for {@link ResolveInfo} that also holds the flashing frequency of the app.
 */
public class AppItem {
    public ResolveInfo resolveInfo;
    public int flashOn;
    public int flashOff;
    public int flashReps;

    public AppItem(ResolveInfo resolveInfo, int flashOn, int flashOff, int flashReps) {
        this.resolveInfo = resolveInfo;
        this.flashOn = flashOn;
        this.flashOff = flashOff;
        this.flashReps = flashReps;
    }
}
