/*
 * Receives a package's chosen on and off durations and repetition count.
 */
package apps.cloudy.day.notiflash;

interface OnPackageRulesSelectedListener {
    void onPackageRulesSelected(String packageName, int onDuration, int offDuration, int repetitions);
}
