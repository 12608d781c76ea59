/*
 * Shows a cancelable dialog that lists the apps delivered by LoadAppsTask and reports the tapped
 * app's ResolveInfo to the host activity. The adapter is created in onCreate, before
 * onCreateDialog builds the content view that uses it. The apps load asynchronously; the adapter
 * receives them and is attached to the list only when loading finishes. The host is captured in
 * onAttach and cleared in onDetach, so a selection after detach is not delivered.
 */
package apps.cloudy.day.notiflash;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v7.widget.DividerItemDecoration;
import apps.cloudy.day.notiflash.ui.widget.ItemClickSupport;
import apps.cloudy.day.notiflash.util.task.LoadAppsTask;

import com.alertdialogpro.AlertDialogPro;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.util.List;

public class InactivePackagesDialogFragment extends DialogFragment {

    public static InactivePackagesDialogFragment newInstance() {
        return new InactivePackagesDialogFragment();
    }

    private SuperRecyclerView recyclerView;
    /**
     * Created in onCreate and filled later by the load callback; setItems replaces its list.
     */
    private ResolveInfoAdapter adapter;

    /**
     * The host activity, valid only between onAttach and onDetach.
     */
    private OnPackageSelectedListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ResolveInfoAdapter(getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialogPro.Builder builder = new AlertDialogPro.Builder(getActivity());
        builder.setCancelable(true)
                .setCustomTitle(createTitleView())
                .setView(createContentView())
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        Dialog dialog = builder.create();
        // Besides the Cancel button and back press, a touch outside the dialog also closes it.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    private View createTitleView() {
        View titleView = View.inflate(getActivity(), R.layout.dialog_fragment_inactive_packages_title, null);
        ((ImageView) titleView.findViewById(R.id.adp_icon)).setImageResource(R.mipmap.ic_launcher);
        ((TextView) titleView.findViewById(R.id.adp_alertTitle)).setText(getString(R.string.select_application));
        return titleView;
    }

    private View createContentView() {
        View contentView = View.inflate(getActivity(), R.layout.dialog_fragment_inactive_packages, null);
        recyclerView = (SuperRecyclerView) contentView.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        ItemClickSupport.addTo(recyclerView.getRecyclerView()).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, View view, int position, long id) {
                // The tapped position indexes the adapter's list, which is the list from
                // LoadAppsTask; the dialog closes even when no listener is attached.
                if (listener != null) listener.onResolveInfoSelected(adapter.getItem(position));
                dismiss();
            }
        });
        new LoadAppsTask(getActivity(), new LoadAppsTask.AppsListener() {
            @Override
            public void onAppsLoaded(List<ResolveInfo> apps) {
                adapter.setItems(apps);
                // The adapter is set on the list only here, after the apps arrive, rather than
                // when the view is built.
                recyclerView.setAdapter(adapter);
            }
        }).execute();
        return contentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement OnPackageSelectedListener; otherwise the cast failure is
            // rethrown as IllegalArgumentException.
            listener = (OnPackageSelectedListener) context;
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("Activity must implement OnPackageSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference lets the null check in the click handler skip delivery once
        // detached.
        listener = null;
    }
}
