/*
 * Shows the adapter's package list in a swipeable recycler and reloads it whenever anything under
 * the package table URI changes, through a content observer registered in onCreate and removed in
 * onDestroy. The actionMode field switches the fragment between two modes. With no action mode, a
 * tap or a swipe passes the row's ResolveInfo to the host activity, and the swipe also removes the
 * row. A long-press opens the action mode, after which taps toggle selection and the trash item
 * removes every selected row. Ending the action mode clears the selection and returns to normal
 * mode.
 */
package apps.cloudy.day.notiflash;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.malinskiy.superrecyclerview.swipe.SparseItemRemoveAnimator;
import com.malinskiy.superrecyclerview.swipe.SwipeDismissRecyclerViewTouchListener;

import java.util.List;

import util.log.Logger;
import android.support.v7.widget.DividerItemDecoration;
import apps.cloudy.day.notiflash.ui.widget.ItemClickSupport;
import apps.cloudy.day.notiflash.provider.PackageContract;

public class ActivePackagesFragment extends Fragment
        implements SwipeDismissRecyclerViewTouchListener.DismissCallbacks {

    /**
     * The host context cast in onAttach; it is null again after onDetach.
     */
    private OnPackageSelectedListener selectedListener;
    private ActivePackagesAdapter adapter;
    /**
     * Non-null only between a long-press and onDestroyActionMode; tap handling and canDismiss
     * branch on it.
     */
    private ActionMode actionMode;
    /**
     * Built with the fragment, so the observer's onChange runs on that same thread.
     */
    private Handler handler = new Handler();
    private ContentChangeObserver observer = new ContentChangeObserver(handler);
    /**
     * Created in onCreateView; setSkipNext(true) is called on it once before each removal.
     */
    private SparseItemRemoveAnimator removeAnimator;

    public ActivePackagesFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passing true also delivers changes for URIs below the table URI, so a change to a single
        // row still triggers a reload.
        getActivity().getContentResolver()
                .registerContentObserver(PackageContract.PackageTable.CONTENT_URI, true, observer);

        // The adapter belongs to the fragment rather than to its view, so a rebuilt view
        // reattaches the same adapter and its items.
        adapter = new ActivePackagesAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_active_packages,
                container, false);

        SuperRecyclerView recycler = (SuperRecyclerView) view.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Set up swipe to dismiss
        recycler.setupSwipeToDismiss(this);
        // The animator is kept in a field so that later removals can call setSkipNext on it.
        recycler.getRecyclerView().setItemAnimator(removeAnimator = new SparseItemRemoveAnimator());
        recycler.getRecyclerView().addItemDecoration(new DividerItemDecoration(getActivity(),
                DividerItemDecoration.VERTICAL));

        ItemClickSupport itemClickSupport = ItemClickSupport.addTo(recycler.getRecyclerView());
        itemClickSupport.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, View view, int position, long id) {
                // In selection mode a tap toggles the row. Dropping the last selected row ends the
                // mode, and invalidate reruns onPrepareActionMode so the title count updates.
                if (actionMode != null) {
                    adapter.toggleSelection(position);
                    if (adapter.getSelectedCount() == 0) {
                        actionMode.finish();
                    } else {
                        actionMode.invalidate();
                    }
                } else {
                    if (selectedListener != null) {
                        ResolveInfo info = adapter.getItem(position).resolveInfo;
                        selectedListener.onResolveInfoSelected(info);
                    }
                }
            }
        });

        itemClickSupport.setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClicked(RecyclerView recyclerView, View view, int position, long id) {
                // The host must be a MainActivity, or the cast throws ClassCastException.
                if (actionMode == null) {
                    // Initialize action mode and its callbacks
                    actionMode = ((MainActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
                }

                // A long-press also toggles, so long-pressing the only selected row takes the
                // count from 1 to 0 and the new mode finishes at once.
                adapter.toggleSelection(position);
                if (adapter.getSelectedCount() == 0) {
                    actionMode.finish();
                } else {
                    actionMode.invalidate();
                }

                return true;
            }
        });

        recycler.setAdapter(adapter);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().getContentResolver().unregisterContentObserver(observer);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement the interface fails at attach time, not on the first tap.
        try {
            selectedListener = (OnPackageSelectedListener) context;
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("Activity must implement OnPackageSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        selectedListener = null;
    }

    @Override
    public boolean canDismiss(int position) {
        // Disable swipe to dismiss when in action mode
        return actionMode == null;
    }

    @Override
    public void onDismiss(RecyclerView recyclerView, int[] reverseSortedPositions) {
        Logger.debug("onDismiss");
        // The positions arrive in descending order, so removing a higher index never shifts a
        // lower one. With [5, 2], row 5 goes first and row 2 keeps its index.
        for (int position : reverseSortedPositions) {
            removeAnimator.setSkipNext(true);
            ResolveInfo info = adapter.removeItem(position).resolveInfo;
            // The dismissed row's ResolveInfo goes to the same host callback that a normal tap
            // uses.
            selectedListener.onResolveInfoSelected(info);
        }
    }

    /**
     * Both onChange overloads end in loadPackages; the one-argument form forwards a null URI.
     */
    private class ContentChangeObserver extends ContentObserver {

        ContentChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Logger.debug("onChange, " + uri);
            adapter.loadPackages();
        }
    }

    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            Logger.debug("onCreateActionMode");
            mode.getMenuInflater().inflate(R.menu.menu_trash, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            Logger.debug("onPrepareActionMode");
            // The title shows the number of selected rows and is refreshed on every invalidate.
            mode.setTitle(String.valueOf(adapter.getSelectedCount()));
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            Logger.debug("onActionItemClicked");

            switch (item.getItemId()) {
                case R.id.action_trash:
                    // Each removal shifts the rows after it, so this loop relies on the order in
                    // which getSelectedPositions returns positions.
                    final List<Integer> positions = adapter.getSelectedPositions();
                    if (positions != null && positions.size() > 0) {
                        // Remove selected items
                        for (int position : positions) {
                            removeAnimator.setSkipNext(true);
                            adapter.removeItem(position);
                        }
                    }

                    // Finishing runs onDestroyActionMode, which clears the selection and nulls
                    // actionMode.
                    actionMode.finish();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            Logger.debug("onDestroyActionMode");
            // Clearing here means the next mode starts with no selection, and nulling the field
            // turns swipes and plain taps back on.
            adapter.clearSelection();
            actionMode = null;
        }
    }
}
