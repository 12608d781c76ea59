/*
 * Adapter that shows a ResolveInfo list as rows of icon and label. setItems installs the list and
 * rebinds every row, and getItem serves both binding and callers that map a clicked position to
 * its app. Until setItems is called the list is null and the adapter reports zero rows.
 */
package apps.cloudy.day.notiflash;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

class ResolveInfoAdapter extends RecyclerView.Adapter<ResolveInfoAdapter.ResolveInfoViewHolder> {

    private Context context;
    private PackageManager packageManager;

    /**
     * The caller's list itself, stored as given by setItems, not a copy.
     */
    private List<ResolveInfo> items;

    ResolveInfoAdapter(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
    }

    @Override
    public ResolveInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ResolveInfoViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.list_item_resolve_info, parent, false));
    }

    @Override
    public void onBindViewHolder(ResolveInfoViewHolder holder, int position) {
        holder.bind(getItem(position));
    }

    @Override
    public int getItemCount() {
        // Zero while no list has been set, so the adapter can be attached before data arrives.
        return items != null ? items.size() : 0;
    }

    ResolveInfo getItem(int position) {
        return items.get(position);
    }

    /**
     * Replaces the whole list and rebinds every row; later changes the caller makes to that list
     * show only after another notify.
     */
    void setItems(List<ResolveInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    class ResolveInfoViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView label;

        ResolveInfoViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(android.R.id.icon);
            label = (TextView) itemView.findViewById(android.R.id.text1);
        }

        /**
         * Icon and label are loaded from the PackageManager on every bind, not cached.
         */
        void bind(ResolveInfo resolveInfo) {
            icon.setImageDrawable(resolveInfo.loadIcon(packageManager));
            label.setText(resolveInfo.loadLabel(packageManager));
        }
    }
}
