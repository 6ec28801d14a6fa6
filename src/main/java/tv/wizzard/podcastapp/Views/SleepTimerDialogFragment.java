/*
 * Shows a single-choice dialog of sleep timer options and returns the chosen index to its target
 * fragment. The starting choice arrives in the arguments. Tapping an option only changes
 * mSelection, and the OK button sends it back through the target's onActivityResult with
 * RESULT_OK.
 */
package tv.wizzard.podcastapp.Views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import tv.wizzard.podcastapp.R;

public class SleepTimerDialogFragment extends DialogFragment {
    public static final String EXTRA_SLEEP_TIME = "tv.wizzard.podcastapp.sleepTime";
    private int mSelection;

    public static SleepTimerDialogFragment newInstance(int sleepTime) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_SLEEP_TIME, sleepTime);

        SleepTimerDialogFragment fragment = new SleepTimerDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The value is an index into sleep_timer_options and marks which option starts checked.
        mSelection = getArguments().getInt(EXTRA_SLEEP_TIME);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sleep_title)
                .setSingleChoiceItems(R.array.sleep_timer_options,
                        mSelection,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mSelection = which;
                            }
                        })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendResult(Activity.RESULT_OK);
                    }
                })
                .create();

    }

    private void sendResult(int resultCode) {
        // With no target fragment set, the choice is dropped.
        if(getTargetFragment() == null)
            return;

        Intent i = new Intent();
        i.putExtra(EXTRA_SLEEP_TIME, mSelection);

        // The result is delivered by a direct call, using the request code given when the target
        // was set, and the chosen index goes in the EXTRA_SLEEP_TIME extra.
        getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, i);
    }
}
