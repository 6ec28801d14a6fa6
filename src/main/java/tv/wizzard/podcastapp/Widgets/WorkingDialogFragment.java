/*
 * Shows and dismisses an indeterminate spinner dialog titled "Working" through a fragment's
 * fragment manager, keyed by a tag the caller chooses. The two start methods add a dialog only
 * when none exists under that tag, and differ only in whether it can be cancelled.
 * stopWorkingFragment dismisses the one found under the tag. The dialog takes its cancelable flag
 * from the fragment's own, which is set before showing.
 */
package tv.wizzard.podcastapp.Widgets;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class WorkingDialogFragment extends DialogFragment
{

    /**
     * Shows the dialog only if none with this tag exists yet, so repeated calls do not stack
     * dialogs. Does nothing when the fragment is detached. The dialog is shown at once, so a
     * stopWorkingFragment right after finds it.
     */
    public static void startCancellableWorkingFragment(Fragment ctx, String mTag)
    {
        FragmentManager fm = ctx.getFragmentManager();
        if (fm == null)
            return;

        WorkingDialogFragment workingDialog =
                (WorkingDialogFragment) fm.findFragmentByTag(mTag);

        if (workingDialog == null)
        {
            WorkingDialogFragment mWorkingDialg = new WorkingDialogFragment();
            mWorkingDialg.setCancelable(true);
            mWorkingDialg.showNow(fm, mTag);
        }
    }

    public static void startWorkingFragment(Fragment ctx, String mTag)
    {
        FragmentManager fm = ctx.getFragmentManager();
        if (fm == null)
            return;

        WorkingDialogFragment workingDialog =
                (WorkingDialogFragment) fm.findFragmentByTag(mTag);

        if (workingDialog == null)
        {
            WorkingDialogFragment mWorkingDialg = new WorkingDialogFragment();
            mWorkingDialg.setCancelable(false);
            mWorkingDialg.showNow(fm, mTag);
        }
    }

    /**
     * Returns true only when a fragment under this tag is found and its dialog dismissed. A
     * detached fragment, an unknown tag or a fragment whose dialog is not yet created gives false.
     */
    public static boolean stopWorkingFragment(Fragment ctx, String mTag)
    {
        FragmentManager fm = ctx.getFragmentManager();
        if (fm == null)
            return false;

        WorkingDialogFragment workingDialog =
                (WorkingDialogFragment) fm.findFragmentByTag(mTag);

        if (workingDialog != null && workingDialog.getDialog() != null)
        {
            workingDialog.getDialog().dismiss();
            return true;
        }

        return false;
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment, for example
     * after a configuration change.
     */
    public WorkingDialogFragment()
    {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Built on the hosting activity. Its cancelable setting mirrors the flag set by the start
        // method that showed it.
        ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setTitle("Working");
        mProgressDialog.setMessage("Please Wait...");
        mProgressDialog.setCancelable(isCancelable());
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return mProgressDialog;
    }
}
