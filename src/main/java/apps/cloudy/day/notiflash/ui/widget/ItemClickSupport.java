/*
 * Gives a RecyclerView item-level tap and long-press callbacks that report the adapter position
 * and item id. addTo creates at most one instance per RecyclerView, stored under
 * R.id.item_click_support. Its constructor listens for child attaches and hands every item view
 * the same two shared View listeners. Those listeners look up the view's holder and forward to
 * whichever item listener is currently set.
 */
package apps.cloudy.day.notiflash.ui.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import apps.cloudy.day.notiflash.R;

/**
 * Item tap and long-press listeners for a RecyclerView: one instance per RecyclerView, kept in its
 * tag, sets click listeners on each item view as it is attached.
 */
public class ItemClickSupport {

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onItemClickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION while adapter changes await
                // layout, and getItemId is RecyclerView.NO_ID unless the adapter has stable ids;
                // both are passed on as they are.
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                onItemClickListener.onItemClicked(recyclerView, v, holder.getAdapterPosition(),
                        holder.getItemId());
            }
        }
    };

    private final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (onItemLongClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                return onItemLongClickListener.onItemLongClicked(recyclerView, v,
                        holder.getAdapterPosition(), holder.getItemId());
            }
            // Returning false when no listener is set leaves the long press unconsumed, so the
            // view's normal handling goes on.
            return false;
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Runs on every attach, including recycled views coming back, so each visible item
                // carries the listeners.
                view.setOnClickListener(onClickListener);
                view.setOnLongClickListener(onLongClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        // Reuses the tagged instance, so calling addTo twice neither adds a second attach listener
        // nor loses the item listeners already set.
        return support != null ? support : new ItemClickSupport(view);
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, View view, int position, long id);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, View view, int position, long id);
    }
}
