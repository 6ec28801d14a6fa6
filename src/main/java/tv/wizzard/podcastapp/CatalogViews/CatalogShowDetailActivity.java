/*
 * Shows a single show-detail fragment for the show id in the intent. On back, when no app_dest_id
 * is configured, it offers to add the show to My Shows if the show is found by an id below -1 and
 * is not installed (negative install position). Choosing Yes installs the show, and both answers
 * close the screen.
 */
package tv.wizzard.podcastapp.CatalogViews;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.SingleFragmentActivity;

public class CatalogShowDetailActivity extends SingleFragmentActivity {

    @Override
    public void onBackPressed() {
        boolean local = Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id));
        final Show show;

        // Only ids below -1 are looked up, so any other id goes straight back.
        if (mShowId < -1)
            show = ShowManager.get().getShow(mShowId);
        else
            show = null;

        if (local && show != null && show.getInstallPosition() < 0) {
            new AlertDialog.Builder(this)
                    .setTitle("Add Custom Show")
                    .setMessage("Did you want to add custom show \"" + show.getTitle() + "\" to My Shows?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            show.installShow(CatalogShowDetailActivity.this);
                            finish();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        } else
            super.onBackPressed();
    }

    /**
     * Set by createFragment and read by onBackPressed. It is 0 when the intent has no show id.
     */
    private long mShowId;

    protected Fragment createFragment() {
        mShowId = 0;

        if (getIntent().hasExtra("tv.wizzard.podcastapp.show_destid"))
            mShowId = (Long)getIntent().getSerializableExtra("tv.wizzard.podcastapp.show_destid");

        return CatalogShowDetailFragment.newInstance(mShowId);
    }
}
