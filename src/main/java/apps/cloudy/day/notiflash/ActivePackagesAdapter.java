/*
 * Lists every app that has a stored flash rule, one row per app with its icon, label, on and off
 * durations and repetition count. loadPackages reads all rules from the content provider. It
 * resolves each package's launcher activity, deletes the rules of packages that have none, and
 * sorts the rest by label. removeItem takes a row out of the list and deletes its rule from the
 * provider. Selection is kept apart from the items as position flags, which each bind shows as the
 * row's activated state.
 */
package apps.cloudy.day.notiflash;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import apps.cloudy.day.notiflash.model.AppItem;
import apps.cloudy.day.notiflash.provider.rule.RuleCursor;
import apps.cloudy.day.notiflash.provider.rule.RuleQuery;
import apps.cloudy.day.notiflash.ui.widget.RippleTouchListener;
import apps.cloudy.day.notiflash.util.AppSorter;
import apps.cloudy.day.notiflash.util.TimeFormatter;
import util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ActivePackagesAdapter extends RecyclerView.Adapter<ActivePackagesAdapter.ActiveViewHolder> {

    private Context context;
    private PackageManager packageManager;
    private ContentResolver contentResolver;

    private List<AppItem> packages;
    /**
     * Selection flags keyed by adapter position; a position that was never put reads as
     * unselected.
     */
    private SparseBooleanArray selectedItems;

    /**
     * A single listener instance is shared by every row bound on Lollipop or later.
     */
    private View.OnTouchListener touchListener = new RippleTouchListener(MotionEvent.ACTION_UP);

    ActivePackagesAdapter(Context context) {
        this.selectedItems = new SparseBooleanArray();
        this.context = context;
        this.contentResolver = context.getContentResolver();
        this.packageManager = context.getPackageManager();

        // The provider query runs synchronously inside the constructor, on whatever thread creates
        // the adapter.
        loadPackages();
    }

    @Override
    public ActiveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ActiveViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.list_item_active_package, parent, false));
    }

    @Override
    public void onBindViewHolder(ActiveViewHolder viewHolder, int position) {
        viewHolder.bind(getItem(position));
    }

    @Override
    public int getItemCount() {
        return packages != null ? packages.size() : 0;
    }

    void loadPackages() {
        final List<AppItem> appItems = new ArrayList<>();
        final List<String> missingPackages = new ArrayList<>();

        // A RuleQuery with no package condition, so the cursor covers every stored rule.
        RuleCursor cursor = new RuleQuery().query(contentResolver, null);
        while (cursor.moveToNext()) {
            String packageName = cursor.getPackageName();

            // Android gives a null launch intent for a package that is not installed or has no
            // launcher activity; such packages are queued for deletion instead of being shown.
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            if (intent != null) {
                ResolveInfo resolveInfo = packageManager.resolveActivity(intent, 0);
                // The row keeps the rule's on, off and repetition values alongside the resolved
                // launcher activity.
                appItems.add(new AppItem(resolveInfo, cursor.getFlashOn(), cursor.getFlashOff(), cursor.getFlashReps()));
            } else {
                missingPackages.add(packageName);
            }
        }

        // Deletions wait until the cursor is closed, so rows are not removed while they are being
        // iterated.
        cursor.close();

        // Delete packages without a launch intent from the database
        for (String packageName : missingPackages) {
            RuleQuery q = new RuleQuery();
            q.packageName(packageName);
            q.delete(contentResolver);
        }

        AppSorter.sortAppItemsByLabel(packageManager, appItems);
        // The whole list is replaced and every row rebound, rather than sending item-level change
        // events.
        packages = appItems;
        notifyDataSetChanged();
    }

    AppItem getItem(int position) {
        return packages.get(position);
    }

    AppItem removeItem(int position) {
        // The row leaves the list and the view is told before the provider delete runs; the
        // removed item is handed back to the caller.
        final AppItem removedItem = packages.remove(position);
        notifyItemRemoved(position);

        // Uses the same package name the rule was queried by in loadPackages, so the delete hits
        // that rule.
        final String packageName = removedItem.resolveInfo.activityInfo.packageName;
        RuleQuery q = new RuleQuery();
        q.packageName(packageName);
        q.delete(contentResolver);

        return removedItem;
    }

    void toggleSelection(int pos) {
        Logger.debug("toggleSelection");
        // Flips the flag; notifyDataSetChanged rebinds every row so the activated state in bind
        // picks up the change.
        selectedItems.put(pos, !isSelected(pos));
        notifyDataSetChanged();
    }

    void clearSelection() {
        Logger.debug("clearSelection");
        selectedItems.clear();
        notifyDataSetChanged();
    }

    int getSelectedCount() {
        int count = getSelectedPositions().size();
        Logger.debug("getSelectedCount:%d", count);
        return count;
    }

    List<Integer> getSelectedPositions() {
        List<Integer> selectedItemPositions = new ArrayList<>();
        // Only positions inside the current list are checked, so flags left at larger positions
        // are not counted.
        for (int i = 0; i < packages.size(); i++) {
            if (isSelected(i)) {
                selectedItemPositions.add(i);
            }
        }
        Collections.sort(selectedItemPositions);
        // Returns positions in descending order, e.g. selected 1 and 4 give [4, 1], so a caller
        // can removeItem each in turn without shifting positions still to be removed.
        Collections.reverse(selectedItemPositions);
        return selectedItemPositions;
    }

    private boolean isSelected(int i) {
        return selectedItems.get(i, false);
    }

    class ActiveViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        ImageView onIcon;
        ImageView offIcon;
        ImageView repsIcon;
        TextView label;
        TextView onText;
        TextView offText;
        TextView repsText;

        ActiveViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(android.R.id.icon);
            label = (TextView) itemView.findViewById(android.R.id.text1);
            onText = (TextView) itemView.findViewById(R.id.flash_on);
            offText = (TextView) itemView.findViewById(R.id.flash_off);
            repsText = (TextView) itemView.findViewById(R.id.flash_reps);
            onIcon = (ImageView) itemView.findViewById(R.id.flash_on_icon);
            offIcon = (ImageView) itemView.findViewById(R.id.flash_off_icon);
            repsIcon = (ImageView) itemView.findViewById(R.id.flash_reps_icon);
        }

        void bind(AppItem item) {
            ResolveInfo resolveInfo = item.resolveInfo;
            icon.setImageDrawable(resolveInfo.loadIcon(packageManager));
            label.setText(resolveInfo.loadLabel(packageManager));

            onText.setText(TimeFormatter.formatDuration(item.flashOn));
            offText.setText(TimeFormatter.formatDuration(item.flashOff));
            repsText.setText(String.valueOf(item.flashReps));

            // Tints the three small icons with the on-duration text's default color so they match
            // the row's text.
            int iconColor = onText.getTextColors().getDefaultColor();
            onIcon.setColorFilter(iconColor);
            offIcon.setColorFilter(iconColor);
            repsIcon.setColorFilter(iconColor);

            // Reads the selection by the holder's current adapter position, the same key
            // toggleSelection writes.
            itemView.setActivated(isSelected(getAdapterPosition()));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                itemView.setOnTouchListener(touchListener);
            }
        }
    }
}
