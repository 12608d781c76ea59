/*
 * Dialog for editing one app's flash rule: on duration, off duration and repetition count, each on
 * a discrete seek bar. newInstance stores the app's ResolveInfo in the arguments, which onCreate
 * reads back together with a PackageManager used by the title. The content view starts the bars at
 * the stored rule for that package, if any, and OK reports the values to the host through
 * OnPackageRulesSelectedListener. Both durations pass through a rounding transformer. The Defaults
 * button resets the bars and leaves the dialog open.
 */
package apps.cloudy.day.notiflash;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import apps.cloudy.day.notiflash.provider.rule.RuleCursor;
import apps.cloudy.day.notiflash.provider.rule.RuleQuery;

import com.alertdialogpro.AlertDialogPro;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class NotificationOptionsDialogFragment extends DialogFragment {

    /**
     * The fragment has to be built here, because onCreate reads the "info" argument this method
     * sets.
     */
    public static NotificationOptionsDialogFragment newInstance(ResolveInfo resolveInfo) {
        NotificationOptionsDialogFragment dialogFragment = new NotificationOptionsDialogFragment();

        Bundle args = new Bundle();
        args.putParcelable("info", resolveInfo);
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    private OnPackageRulesSelectedListener listener;

    private ResolveInfo resolveInfo;
    private PackageManager packageManager;

    private DiscreteSeekBar onSeekBar;
    private DiscreteSeekBar offSeekBar;
    private DiscreteSeekBar repsSeekBar;

    // Rounds durations up to the next multiple of 50
    private DiscreteSeekBar.NumericTransformer transformer = new DiscreteSeekBar.NumericTransformer() {
        @Override
        public int transform(int value) {
            return (value + 49) / 50 * 50;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resolveInfo = getArguments().getParcelable("info");
        // Held for createTitleView, which runs during onCreateDialog, after this.
        packageManager = getActivity().getPackageManager();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialogPro.Builder builder = new AlertDialogPro.Builder(getActivity());
        builder.setCancelable(true)
                .setCustomTitle(createTitleView())
                .setView(createContentView())
                .setNeutralButton(R.string.defaults, null)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            // The bars hold raw progress, so the rounding applied for display is
                            // applied again here; repetitions go out untransformed.
                            int onDuration = transformer.transform(onSeekBar.getProgress());
                            int offDuration = transformer.transform(offSeekBar.getProgress());
                            int repetitions = repsSeekBar.getProgress();
                            listener.onPackageRulesSelected(packageName, onDuration, offDuration, repetitions);
                        }
                        dialog.dismiss();
                    }
                });
        final AlertDialogPro dialog = builder.create();
        // Unlike the app picker, a touch outside does not close this dialog, so edits are not lost
        // by accident.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The neutral button was built with a null handler; this view listener, attached
                // once the dialog is shown and its button exists, sets the bars to the resource
                // defaults instead.
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int defaultDuration = getResources().getInteger(R.integer.default_flash_duration_interval);
                        int defaultRepetitions = getResources().getInteger(R.integer.default_flash_repetitions);
                        // On and off both get the same default interval value; the transformer
                        // rounds it when shown and read.
                        onSeekBar.setProgress(defaultDuration);
                        offSeekBar.setProgress(defaultDuration);
                        repsSeekBar.setProgress(defaultRepetitions);
                    }
                });
            }
        });
        return dialog;
    }

    private View createTitleView() {
        View titleView = View.inflate(getActivity(), R.layout.dialog_fragment_notification_options_title, null);
        ((ImageView) titleView.findViewById(R.id.adp_icon)).setImageDrawable(resolveInfo.loadIcon(packageManager));
        ((TextView) titleView.findViewById(R.id.adp_alertTitle)).setText(resolveInfo.loadLabel(packageManager));
        return titleView;
    }

    private View createContentView() {
        View contentView = View.inflate(getActivity(), R.layout.dialog_fragment_notification_options, null);
        onSeekBar = (DiscreteSeekBar) contentView.findViewById(R.id.flash_on);
        offSeekBar = (DiscreteSeekBar) contentView.findViewById(R.id.flash_off);
        repsSeekBar = (DiscreteSeekBar) contentView.findViewById(R.id.flash_reps);
        onSeekBar.setNumericTransformer(transformer);
        offSeekBar.setNumericTransformer(transformer);

        RuleQuery ruleQuery = new RuleQuery();
        ruleQuery.packageName(resolveInfo.activityInfo.packageName);
        RuleCursor ruleCursor = ruleQuery.query(getActivity().getContentResolver(), null);
        // Only the first matching rule row is used; with none, the bars keep the values they were
        // inflated with.
        if (ruleCursor.moveToNext()) {
            onSeekBar.setProgress(ruleCursor.getFlashOn());
            offSeekBar.setProgress(ruleCursor.getFlashOff());
            repsSeekBar.setProgress(ruleCursor.getFlashReps());
        }
        ruleCursor.close();

        return contentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement OnPackageRulesSelectedListener, or attaching fails with
            // IllegalArgumentException.
            listener = (OnPackageRulesSelectedListener) context;
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("Activity must implement OnPackageRulesSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, OK still closes the dialog but reports nothing, because of the null check.
        listener = null;
    }
}
